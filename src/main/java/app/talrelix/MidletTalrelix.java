/*
 * Runs a MIDP text viewer app: it loads stored settings and language texts, builds two menu lists
 * and a set of forms, and routes every command back into two commandAction methods that switch
 * screens or push choices into the editor canvas. Each settings form maps one ChoiceGroup to one
 * numbered setting (0 zoom, 1 rotate, 2 scroll, 3 language, 4 align, 5 font size, 6 font style).
 * After each command syncChoices copies settings 0 to 4 back into their groups. Search and
 * bookmark opening run on a separate thread through run(), with a splash canvas shown meanwhile.
 * The open-file form keeps up to five recent names as buttons, which go back to the store on exit
 * or when the language changes.
 */
package app.talrelix;

import java.io.IOException;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

public class MidletTalrelix
  extends MIDlet
  implements CommandListener, ItemCommandListener, Runnable
{
  private Display display;
  /**
   * Built during field initialisation, so the store object exists before the constructor opens and
   * loads it.
   */
  private SettingsStore settings = new SettingsStore("djkmicronew");
  /**
   * Supplies every visible string by numeric id, so all commands and screens must be rebuilt after
   * the selected language changes.
   */
  private MenuLoader language;
  private SplashCanvas splashCanvas;
  private TextCanvas editCanvas;
  private ColorEditCanvas colorCanvas;
  private SmsForm smsForm;
  private List mainList;
  private List setupList;
  private Form openFileForm;
  private TextField nameField;
  private StringItem nameItem;
  private Form findForm;
  private ChoiceGroup flagGroup;
  private ChoiceGroup modeGroup;
  private TextField findField;
  private Form fileListForm;
  private ChoiceGroup fileGroup;
  private Form textForm;
  private TextField textField;
  private Form infoForm;
  private String infoText;
  private Form zoomForm;
  private ChoiceGroup zoomGroup;
  private Form rotateForm;
  private ChoiceGroup rotateGroup;
  private Form scrollForm;
  private ChoiceGroup scrollGroup;
  private Form langForm;
  private ChoiceGroup langGroup;
  private Form alignForm;
  private ChoiceGroup alignGroup;
  private Form fontForm;
  private ChoiceGroup fontSizeGroup;
  private ChoiceGroup fontStyleGroup;
  private Command exitCommand;
  private Command selectCommand;
  private Command setupSelectCommand;
  private Command mainCommand;
  private Command setupCommand;
  private Command editTextCommand;
  private Command zoomCommand;
  private Command scrollCommand;
  private Command findCommand;
  private Command rotateCommand;
  private Command langCommand;
  private Command openBookmarkCommand;
  private Command deleteBookmarkCommand;
  private Command deleteAllCommand;
  private Command openFileCommand;
  private Command pickNameCommand;
  private Command alignCommand;
  private Command fontCommand;
  private String[] zoomLabels;
  private String[] scrollLabels;
  private String[] findFlagLabels;
  private String[] modeLabels;
  private String[] rotateLabels;
  private String[] fileNames;
  private String[] langLabels;
  private String[] alignLabels;
  private String[] fontSizeLabels;
  private String[] fontStyleLabels;
  private Image[] zoomIcons;
  private Image[] scrollIcons;
  private Image[] findIcons;
  private Image[] rotateIcons;
  private Image[] saveIcons;
  private Image[] langIcons;
  private Image[] alignIcons;
  private Image[] fontSizeIcons;
  private Image[] fontStyleIcons;
  private Image zoomIcon;
  private Image scrollIcon;
  private Image findIcon;
  private Image rotateIcon;
  private Image saveIcon;
  private Image langIcon;
  private Image alignIcon;
  private Image fontIcon;
  private String[] mainLabels;
  private String[] setupLabels;
  private Image[] mainIcons;
  private Image[] setupIcons;
  private Image mainIcon;
  private Image setupIcon;
  /**
   * findText, findWholeWords and findMatchCase are copied from the find form on the UI thread and
   * read later by run() on the worker thread.
   */
  private String findText;
  private boolean findWholeWords;
  private boolean findMatchCase;
  /**
   * Chooses what run() does: true opens a bookmark, false runs a search.
   */
  private boolean pendingLoad;
  /**
   * Holds either the search mode index or the selected bookmark index, depending on pendingLoad.
   */
  private int pendingMode;
  private Image okIcon;
  /**
   * textImage and openFileImage both show okIcon and act as buttons through their default
   * commands.
   */
  private ImageItem textImage;
  private ImageItem openFileImage;
  
  public MidletTalrelix()
  {
    // The store must be open and loaded before any getSetting call below, since the language
    // choice and every form's initial selection come from it.
    this.settings.openStore();
    this.settings.load();
    this.language = new MenuLoader();
    // Setting 3 holds the language index; texts are loaded only after selectLanguage accepts it.
    if (this.language.selectLanguage(this.settings.getSetting(3))) {
      this.language.loadTexts();
    } else {
      destroyApp(false);
      notifyDestroyed();
    }
    // The canvases are built before the screens, because syncChoices and the command handlers use
    // editCanvas and colorCanvas.
    this.splashCanvas = new SplashCanvas(this, this.language);
    this.editCanvas = new TextCanvas(this, this.settings, this.language);
    this.colorCanvas = new ColorEditCanvas(this, this.settings, this.language);
    try
    {
      // okIcon is shared by the open-file and text forms. If this load fails it stays null, and
      // the ImageItems are built with no image.
      this.okIcon = Image.createImage("/icons/ok.png");
    }
    catch (IOException e1)
    {
      System.out.println("Exception: ioe (no img)");
      System.out.println(e1.getMessage());
    }
    // Commands come before screens because every create method attaches these command objects to
    // its screen.
    createCommands();
    createScreens();
  }
  
  public void run()
  {
    // The find and open-bookmark commands set pendingMode and pendingLoad before starting the
    // thread that calls this method.
    if (!this.pendingLoad)
    {
      // pendingMode follows the order of modeLabels: 0 finds the first match, 1 the next, 2 the
      // previous. Any other value does nothing.
      if (this.pendingMode == 0) {
        this.editCanvas.searchFromStart(this.findText, this.findWholeWords, this.findMatchCase);
      } else if (this.pendingMode == 1) {
        this.editCanvas.searchForward(this.findText, this.findWholeWords, this.findMatchCase);
      } else if (this.pendingMode == 2) {
        this.editCanvas.searchBackward(this.findText, this.findWholeWords, this.findMatchCase);
      }
    }
    else {
      // Here pendingMode is the index chosen in the file list, so it counts bookmarks in the order
      // getMessageList returned them.
      this.editCanvas.openBookmark(this.pendingMode);
    }
    // Runs after either branch, so the splash canvas is told to stop once the work is over.
    this.splashCanvas.setRunning(false);
  }
  
  /**
   * Also called from changeLanguage, so each call replaces every command with one labelled in the
   * current language; screens built earlier still hold the old command objects until they are
   * rebuilt too.
   */
  private void createCommands()
  {
    // The last argument is the priority, so load, delete and add sort after the priority-1 entries.
    this.exitCommand = new Command(this.language.getText(17), Command.EXIT, 1);
    
    // selectCommand is typed OK and becomes the main list's select command, while
    // setupSelectCommand is a separate SCREEN command, so commandAction can tell the two lists
    // apart by command as well as by screen.
    this.selectCommand = new Command(this.language.getText(18), Command.OK, 1);
    
    this.setupSelectCommand = new Command(this.language.getText(18), Command.SCREEN, 1);
    
    // mainCommand and setupCommand get priorities 5 and 6, so they sort after the screen-specific
    // action on every form.
    this.mainCommand = new Command(this.language.getText(15), Command.SCREEN, 5);
    
    this.setupCommand = new Command(this.language.getText(16), Command.SCREEN, 6);
    
    this.editTextCommand = new Command(this.language.getText(39), Command.SCREEN, 1);
    
    this.langCommand = new Command(this.language.getText(70), Command.SCREEN, 1);
    
    this.zoomCommand = new Command(this.language.getText(41), Command.SCREEN, 1);
    
    this.scrollCommand = new Command(this.language.getText(58), Command.SCREEN, 1);
    
    this.findCommand = new Command(this.language.getText(22), Command.SCREEN, 1);
    
    this.rotateCommand = new Command(this.language.getText(48), Command.SCREEN, 1);
    
    this.openBookmarkCommand = new Command(this.language.getText(33), Command.SCREEN, 1);
    
    this.deleteBookmarkCommand = new Command(this.language.getText(34), Command.SCREEN, 2);
    
    this.deleteAllCommand = new Command(this.language.getText(35), Command.SCREEN, 3);
    
    this.openFileCommand = new Command(this.language.getText(84), Command.SCREEN, 2);
    
    this.pickNameCommand = new Command(this.language.getText(85), Command.SCREEN, 1);
    
    this.alignCommand = new Command(this.language.getText(88), Command.SCREEN, 1);
    
    this.fontCommand = new Command(this.language.getText(103), Command.SCREEN, 1);
  }
  
  /**
   * The order does not matter between these calls, but all of them read this.language, so texts
   * must be loaded first; the file list form is built later, on demand, in showFileList.
   */
  private void createScreens()
  {
    createMainList();
    createSetupList();
    createOpenFileForm();
    createFindForm();
    createTextForm();
    createInfoForm();
    createZoomForm();
    createRotateForm();
    createScrollForm();
    createLangForm();
    createAlignForm();
    createFontForm();
  }
  
  private void createMainList()
  {
    try
    {
      this.mainIcon = Image.createImage("/icons/main.png");
      // List requires the image array to match the label array in length, so the one icon is
      // repeated seven times.
      this.mainIcons = new Image[] { this.mainIcon, this.mainIcon, this.mainIcon, this.mainIcon, this.mainIcon, this.mainIcon, this.mainIcon };
      // The label order fixes the indices handleMainSelection switches on.
      this.mainLabels = new String[7];
      this.mainLabels[0] = this.language.getText(4);
      this.mainLabels[1] = this.language.getText(5);
      this.mainLabels[2] = this.language.getText(81);
      this.mainLabels[3] = this.language.getText(6);
      this.mainLabels[4] = this.language.getText(7);
      this.mainLabels[5] = this.language.getText(8);
      this.mainLabels[6] = this.language.getText(9);
    }
    catch (IOException e1)
    {
      System.out.println("Exception: ioe (no img)");
      System.out.println(e1.getMessage());
    }
    // An IMPLICIT list fires the select command at once.
    this.mainList = new List(this.language.getText(72), List.IMPLICIT, this.mainLabels, this.mainIcons);
    
    this.mainList.addCommand(this.exitCommand);
    this.mainList.addCommand(this.selectCommand);
    // Selecting a row on this IMPLICIT list therefore reaches commandAction with selectCommand and
    // this list as the screen.
    this.mainList.setSelectCommand(this.selectCommand);
    this.mainList.setCommandListener(this);
  }
  
  private void createSetupList()
  {
    try
    {
      this.setupIcon = Image.createImage("/icons/setup.png");
      this.setupIcons = new Image[] { this.setupIcon, this.setupIcon, this.setupIcon, this.setupIcon, this.setupIcon, this.setupIcon, this.setupIcon, this.setupIcon };
      // These eight labels line up with the eight branches of handleSetupSelection; index 7 resets
      // all settings.
      this.setupLabels = new String[8];
      this.setupLabels[0] = this.language.getText(10);
      this.setupLabels[1] = this.language.getText(11);
      this.setupLabels[2] = this.language.getText(12);
      this.setupLabels[3] = this.language.getText(13);
      this.setupLabels[4] = this.language.getText(92);
      this.setupLabels[5] = this.language.getText(104);
      this.setupLabels[6] = this.language.getText(14);
      this.setupLabels[7] = this.language.getText(86);
    }
    catch (IOException e1)
    {
      System.out.println("Exception: ioe (no img)");
      System.out.println(e1.getMessage());
    }
    this.setupList = new List(this.language.getText(73), List.IMPLICIT, this.setupLabels, this.setupIcons);
    
    this.setupList.addCommand(this.exitCommand);
    this.setupList.addCommand(this.setupSelectCommand);
    this.setupList.addCommand(this.mainCommand);
    this.setupList.setSelectCommand(this.setupSelectCommand);
    this.setupList.setCommandListener(this);
  }
  
  private void createOpenFileForm()
  {
    // The name field allows at most 25 characters.
    this.nameField = new TextField(this.language.getText(83), "", 25, TextField.ANY);
    
    // The open-file form depends on this image staying at index 1.
    this.openFileImage = new ImageItem(null, this.okIcon, Item.LAYOUT_CENTER | Item.LAYOUT_NEWLINE_BEFORE | Item.LAYOUT_NEWLINE_AFTER, null);
    
    this.openFileForm = new Form(this.language.getText(82));
    
    this.openFileForm.append(this.nameField);
    this.openFileForm.append(this.openFileImage);
    this.openFileForm.append("\n");
    // Reads the five stored recent slots from settings, so a rebuild after a language change shows
    // whatever storeRecentNames last wrote.
    for (int i = 0; i < 5; i++) {
      // "." marks an empty recent-name slot
      if (this.settings.getRecentName(i).compareTo(".") != 0)
      {
        // The new line before each name gives it its own row.
        this.nameItem = new StringItem("", this.settings.getRecentName(i), Item.BUTTON);
        
        this.nameItem.setLayout(Item.LAYOUT_LEFT | Item.LAYOUT_NEWLINE_BEFORE);
        this.nameItem.setDefaultCommand(this.pickNameCommand);
        this.nameItem.setItemCommandListener(this);
        // Every item from index 3 onward is such a StringItem, which addRecentName and
        // storeRecentNames rely on when they cast.
        this.openFileForm.append(this.nameItem);
      }
    }
    this.openFileForm.addCommand(this.exitCommand);
    this.openFileForm.addCommand(this.mainCommand);
    this.openFileForm.addCommand(this.setupCommand);
    this.openFileForm.setCommandListener(this);
    
    // The image acts as the open button: activating it sends openFileCommand to the item listener.
    this.openFileImage.setDefaultCommand(this.openFileCommand);
    this.openFileImage.setItemCommandListener(this);
  }
  
  private void createFindForm()
  {
    try
    {
      // The flag order matters: index 0 is read as whole words and index 1 as match case in
      // commandAction.
      this.findFlagLabels = new String[] { this.language.getText(24), this.language.getText(25) };
      
      // The three mode labels are in the order run() dispatches on pendingMode.
      this.modeLabels = new String[] { this.language.getText(27), this.language.getText(28), this.language.getText(29) };
      
      this.findIcon = Image.createImage("/icons/find.png");
      this.findIcons = new Image[] { this.findIcon, this.findIcon, this.findIcon };
    }
    catch (IOException e1)
    {
      System.out.println("Exception: ioe (no img)");
      System.out.println(e1.getMessage());
    }
    // Both flags can be on at once. Only the first flag starts selected.
    this.flagGroup = new ChoiceGroup(this.language.getText(23), Choice.MULTIPLE, this.findFlagLabels, null);
    
    this.flagGroup.setSelectedIndex(0, true);
    this.flagGroup.setFitPolicy(Choice.TEXT_WRAP_ON);
    
    // Exactly one search mode is selected; its index becomes pendingMode.
    this.modeGroup = new ChoiceGroup(this.language.getText(26), Choice.EXCLUSIVE, this.modeLabels, this.findIcons);
    
    this.modeGroup.setFitPolicy(Choice.TEXT_WRAP_ON);
    
    this.findField = new TextField(this.language.getText(30), "", 20, TextField.ANY);
    
    this.findForm = new Form(this.language.getText(21));
    this.findForm.append(this.flagGroup);
    this.findForm.append(this.modeGroup);
    this.findForm.append(this.findField);
    
    this.findForm.addCommand(this.exitCommand);
    this.findForm.addCommand(this.findCommand);
    this.findForm.addCommand(this.mainCommand);
    this.findForm.addCommand(this.setupCommand);
    this.findForm.setCommandListener(this);
  }
  
  /**
   * Rebuilt from scratch on every showFileList call, so after a delete the list reflects the
   * store's current bookmarks.
   */
  private void createFileListForm(String[] files)
  {
    try
    {
      // fileNames keeps the array passed in, and its indices are the ones later handed to
      // removeMessage and openBookmark.
      this.fileNames = files;
      
      this.saveIcon = Image.createImage("/icons/save.png");
      
      // The icon array is sized to the file count, so for an empty list both arrays have length
      // zero and the group is empty.
      this.saveIcons = new Image[files.length];
      for (int i = 0; i < files.length; i++) {
        this.saveIcons[i] = this.saveIcon;
      }
    }
    catch (IOException e1)
    {
      System.out.println("Exception: ioe (no img)");
      System.out.println(e1.getMessage());
    }
    this.fileGroup = new ChoiceGroup(this.language.getText(32), Choice.EXCLUSIVE, this.fileNames, this.saveIcons);
    
    this.fileGroup.setFitPolicy(Choice.TEXT_WRAP_ON);
    
    this.fileListForm = new Form(this.language.getText(31));
    this.fileListForm.append(this.fileGroup);
    // With no bookmarks the group stays empty and a hint text is added; the open and delete
    // commands then return early.
    if (files.length == 0) {
      this.fileListForm.append(this.language.getText(77));
    }
    this.fileListForm.addCommand(this.exitCommand);
    this.fileListForm.addCommand(this.openBookmarkCommand);
    this.fileListForm.addCommand(this.deleteBookmarkCommand);
    this.fileListForm.addCommand(this.deleteAllCommand);
    this.fileListForm.addCommand(this.mainCommand);
    this.fileListForm.addCommand(this.setupCommand);
    this.fileListForm.setCommandListener(this);
  }
  
  private void createTextForm()
  {
    // The text field takes up to 100 characters, which are passed to the editor when the image
    // button is activated.
    this.textField = new TextField(this.language.getText(38), "", 100, TextField.ANY);
    
    // This is the same image and layout as the open button. Activating it copies the text field
    // into the editor.
    this.textImage = new ImageItem(null, this.okIcon, Item.LAYOUT_CENTER | Item.LAYOUT_NEWLINE_BEFORE | Item.LAYOUT_NEWLINE_AFTER, null);
    
    this.textForm = new Form(this.language.getText(37));
    
    this.textForm.append(this.textField);
    this.textForm.append(this.textImage);
    
    this.textForm.addCommand(this.exitCommand);
    this.textForm.addCommand(this.mainCommand);
    this.textForm.addCommand(this.setupCommand);
    this.textForm.setCommandListener(this);
    
    this.textImage.setDefaultCommand(this.editTextCommand);
    this.textImage.setItemCommandListener(this);
  }
  
  private void createInfoForm()
  {
    // The info screen is a single text block from the language table, rebuilt with the other
    // screens on a language change.
    this.infoText = this.language.getText(105);
    
    this.infoForm = new Form(this.language.getText(71));
    this.infoForm.append(this.infoText);
    
    this.infoForm.addCommand(this.exitCommand);
    this.infoForm.addCommand(this.mainCommand);
    this.infoForm.addCommand(this.setupCommand);
    this.infoForm.setCommandListener(this);
  }
  
  private void createZoomForm()
  {
    try
    {
      // If the icon fails to load, zoomLabels is also never filled, since the labels are assigned
      // after the image inside the same try.
      this.zoomIcon = Image.createImage("/icons/zoom.png");
      this.zoomIcons = new Image[] { this.zoomIcon, this.zoomIcon, this.zoomIcon, this.zoomIcon, this.zoomIcon };
      
      this.zoomLabels = new String[5];
      this.zoomLabels[0] = this.language.getText(42);
      this.zoomLabels[1] = this.language.getText(43);
      this.zoomLabels[2] = this.language.getText(44);
      this.zoomLabels[3] = this.language.getText(45);
      this.zoomLabels[4] = this.language.getText(46);
    }
    catch (IOException e1)
    {
      System.out.println("Exception: ioe (no img)");
      System.out.println(e1.getMessage());
    }
    this.zoomGroup = new ChoiceGroup(this.language.getText(40), Choice.EXCLUSIVE, this.zoomLabels, this.zoomIcons);
    
    // The stored value must lie between 0 and 4, or setSelectedIndex throws. Rotate allows 0 to 3,
    // scroll 0 to 5, language and align 0 to 2, font size 0 to 2, and font style 0 to 3.
    this.zoomGroup.setSelectedIndex(this.settings.getSetting(0), true);
    
    this.zoomForm = new Form(this.language.getText(41));
    this.zoomForm.append(this.zoomGroup);
    
    this.zoomForm.addCommand(this.exitCommand);
    this.zoomForm.addCommand(this.zoomCommand);
    this.zoomForm.addCommand(this.mainCommand);
    this.zoomForm.addCommand(this.setupCommand);
    this.zoomForm.setCommandListener(this);
  }
  
  private void createRotateForm()
  {
    try
    {
      this.rotateIcon = Image.createImage("/icons/rotate.png");
      this.rotateIcons = new Image[] { this.rotateIcon, this.rotateIcon, this.rotateIcon, this.rotateIcon };
      
      this.rotateLabels = new String[4];
      this.rotateLabels[0] = this.language.getText(49);
      this.rotateLabels[1] = this.language.getText(50);
      this.rotateLabels[2] = this.language.getText(51);
      this.rotateLabels[3] = this.language.getText(52);
    }
    catch (IOException e1)
    {
      System.out.println("Exception: ioe (no img)");
      System.out.println(e1.getMessage());
    }
    this.rotateGroup = new ChoiceGroup(this.language.getText(47), Choice.EXCLUSIVE, this.rotateLabels, this.rotateIcons);
    
    // Setting 1 is the rotate index and must lie in 0 to 3.
    this.rotateGroup.setSelectedIndex(this.settings.getSetting(1), true);
    
    this.rotateForm = new Form(this.language.getText(48));
    this.rotateForm.append(this.rotateGroup);
    
    this.rotateForm.addCommand(this.exitCommand);
    this.rotateForm.addCommand(this.rotateCommand);
    this.rotateForm.addCommand(this.mainCommand);
    this.rotateForm.addCommand(this.setupCommand);
    this.rotateForm.setCommandListener(this);
  }
  
  private void createScrollForm()
  {
    try
    {
      this.scrollIcon = Image.createImage("/icons/scroll.png");
      this.scrollIcons = new Image[] { this.scrollIcon, this.scrollIcon, this.scrollIcon, this.scrollIcon, this.scrollIcon, this.scrollIcon };
      
      this.scrollLabels = new String[6];
      this.scrollLabels[0] = this.language.getText(59);
      this.scrollLabels[1] = this.language.getText(60);
      this.scrollLabels[2] = this.language.getText(61);
      this.scrollLabels[3] = this.language.getText(62);
      this.scrollLabels[4] = this.language.getText(63);
      this.scrollLabels[5] = this.language.getText(64);
    }
    catch (IOException e1)
    {
      System.out.println("Exception: ioe (no img)");
      System.out.println(e1.getMessage());
    }
    this.scrollGroup = new ChoiceGroup(this.language.getText(57), Choice.EXCLUSIVE, this.scrollLabels, this.scrollIcons);
    
    // Setting 2 is the scroll index and must lie in 0 to 5.
    this.scrollGroup.setSelectedIndex(this.settings.getSetting(2), true);
    
    this.scrollForm = new Form(this.language.getText(58));
    this.scrollForm.append(this.scrollGroup);
    
    this.scrollForm.addCommand(this.exitCommand);
    this.scrollForm.addCommand(this.scrollCommand);
    this.scrollForm.addCommand(this.mainCommand);
    this.scrollForm.addCommand(this.setupCommand);
    this.scrollForm.setCommandListener(this);
  }
  
  private void createLangForm()
  {
    try
    {
      this.langIcon = Image.createImage("/icons/lng.png");
      this.langIcons = new Image[] { this.langIcon, this.langIcon, this.langIcon };
      
      this.langLabels = new String[3];
      this.langLabels[0] = this.language.getText(67);
      this.langLabels[1] = this.language.getText(68);
      this.langLabels[2] = this.language.getText(69);
    }
    catch (IOException e1)
    {
      System.out.println("Exception: ioe (no img)");
      System.out.println(e1.getMessage());
    }
    this.langGroup = new ChoiceGroup(this.language.getText(66), Choice.EXCLUSIVE, this.langLabels, this.langIcons);
    
    // Setting 3 is the language index, the same value the constructor passed to selectLanguage.
    this.langGroup.setSelectedIndex(this.settings.getSetting(3), true);
    
    this.langForm = new Form(this.language.getText(65));
    this.langForm.append(this.langGroup);
    
    this.langForm.addCommand(this.exitCommand);
    this.langForm.addCommand(this.langCommand);
    this.langForm.addCommand(this.mainCommand);
    this.langForm.addCommand(this.setupCommand);
    this.langForm.setCommandListener(this);
  }
  
  private void createAlignForm()
  {
    try
    {
      // Unlike the other forms, each align choice gets its own image, loaded into alignIcon in
      // turn and stored by position.
      this.alignIcons = new Image[3];
      this.alignIcon = Image.createImage("/icons/alignleft.png");
      this.alignIcons[0] = this.alignIcon;
      this.alignIcon = Image.createImage("/icons/aligncenter.png");
      this.alignIcons[1] = this.alignIcon;
      this.alignIcon = Image.createImage("/icons/alignright.png");
      this.alignIcons[2] = this.alignIcon;
      
      this.alignLabels = new String[3];
      this.alignLabels[0] = this.language.getText(89);
      this.alignLabels[1] = this.language.getText(90);
      this.alignLabels[2] = this.language.getText(91);
    }
    catch (IOException e1)
    {
      System.out.println("Exception: ioe (no img)");
      System.out.println(e1.getMessage());
    }
    this.alignGroup = new ChoiceGroup(this.language.getText(88), Choice.EXCLUSIVE, this.alignLabels, this.alignIcons);
    
    // Setting 4 is the align index.
    this.alignGroup.setSelectedIndex(this.settings.getSetting(4), true);
    
    this.alignForm = new Form(this.language.getText(87));
    this.alignForm.append(this.alignGroup);
    
    this.alignForm.addCommand(this.exitCommand);
    this.alignForm.addCommand(this.alignCommand);
    this.alignForm.addCommand(this.mainCommand);
    this.alignForm.addCommand(this.setupCommand);
    this.alignForm.setCommandListener(this);
  }
  
  private void createFontForm()
  {
    try
    {
      // Three separate images are loaded from the same file, one for each font size.
      this.fontSizeIcons = new Image[3];
      this.fontIcon = Image.createImage("/icons/font.png");
      this.fontSizeIcons[0] = this.fontIcon;
      this.fontIcon = Image.createImage("/icons/font.png");
      this.fontSizeIcons[1] = this.fontIcon;
      this.fontIcon = Image.createImage("/icons/font.png");
      this.fontSizeIcons[2] = this.fontIcon;
      
      this.fontSizeLabels = new String[3];
      this.fontSizeLabels[0] = this.language.getText(95);
      this.fontSizeLabels[1] = this.language.getText(96);
      this.fontSizeLabels[2] = this.language.getText(97);
      
      // The four style images are stored by position, and the style index read later comes from
      // this order.
      this.fontStyleIcons = new Image[4];
      this.fontIcon = Image.createImage("/icons/fontn.png");
      this.fontStyleIcons[0] = this.fontIcon;
      this.fontIcon = Image.createImage("/icons/fontb.png");
      this.fontStyleIcons[1] = this.fontIcon;
      this.fontIcon = Image.createImage("/icons/fonti.png");
      this.fontStyleIcons[2] = this.fontIcon;
      this.fontIcon = Image.createImage("/icons/fontu.png");
      this.fontStyleIcons[3] = this.fontIcon;
      
      this.fontStyleLabels = new String[4];
      this.fontStyleLabels[0] = this.language.getText(99);
      this.fontStyleLabels[1] = this.language.getText(100);
      this.fontStyleLabels[2] = this.language.getText(101);
      this.fontStyleLabels[3] = this.language.getText(102);
    }
    catch (IOException e1)
    {
      System.out.println("Exception: ioe (no img)");
      System.out.println(e1.getMessage());
    }
    this.fontSizeGroup = new ChoiceGroup(this.language.getText(94), Choice.EXCLUSIVE, this.fontSizeLabels, this.fontSizeIcons);
    
    // Setting 5 is the font size index and setting 6 the font style index; syncChoices does not
    // touch these two groups.
    this.fontSizeGroup.setSelectedIndex(this.settings.getSetting(5), true);
    
    this.fontStyleGroup = new ChoiceGroup(this.language.getText(98), Choice.EXCLUSIVE, this.fontStyleLabels, this.fontStyleIcons);
    
    this.fontStyleGroup.setSelectedIndex(this.settings.getSetting(6), true);
    
    this.fontForm = new Form(this.language.getText(93));
    this.fontForm.append(this.fontSizeGroup);
    this.fontForm.append(this.fontStyleGroup);
    
    this.fontForm.addCommand(this.exitCommand);
    this.fontForm.addCommand(this.fontCommand);
    this.fontForm.addCommand(this.mainCommand);
    this.fontForm.addCommand(this.setupCommand);
    this.fontForm.setCommandListener(this);
  }
  
  /**
   * All show methods use display, which is set only in startApp, so none of them may run before
   * it.
   */
  protected final void showMainMenu()
  {
    this.display.setCurrent(this.mainList);
  }
  
  protected final void showSetupMenu()
  {
    this.display.setCurrent(this.setupList);
  }
  
  /**
   * listItem is the main list's selected index; the branches follow the order of mainLabels, and
   * any other value, such as -1, does nothing.
   */
  protected final void handleMainSelection(int listItem)
  {
    if (listItem == 0)
    {
      showEditor();
    }
    else if (listItem == 1)
    {
      showSetupMenu();
    }
    else if (listItem == 2)
    {
      showOpenFileForm();
    }
    else if (listItem == 3)
    {
      showFindForm();
    }
    else if (listItem == 4)
    {
      showFileList();
    }
    else if (listItem == 5)
    {
      showTextForm();
    }
    else if (listItem == 6)
    {
      showInfoForm();
    }
  }
  
  /**
   * Indices follow setupLabels; anything outside 0 to 7 is ignored.
   */
  protected final void handleSetupSelection(int listItem)
  {
    if (listItem == 0)
    {
      showZoomForm();
    }
    else if (listItem == 1)
    {
      showRotateForm();
    }
    else if (listItem == 2)
    {
      showColorCanvas();
    }
    else if (listItem == 3)
    {
      showScrollForm();
    }
    else if (listItem == 4)
    {
      showAlignForm();
    }
    else if (listItem == 5)
    {
      showFontForm();
    }
    else if (listItem == 6)
    {
      showLangForm();
    }
    else if (listItem == 7)
    {
      // Resets the store first, then has both canvases reread from it, so their state matches the
      // defaults before the screens are rebuilt.
      this.settings.initDefaults();
      this.editCanvas.loadSettings();
      this.colorCanvas.loadColors();
      // Switches to language index 1 and rebuilds every screen; the open-file form then re-reads
      // the recent names from the freshly reset store.
      changeLanguage(1);
      // Pushes the reset settings 0 to 4 into the newly built groups before the main menu appears.
      syncChoices();
      
      showMainMenu();
    }
  }
  
  protected final void showEditor()
  {
    this.display.setCurrent(this.editCanvas);
    // Repaints after switching so the canvas draws with any setting changed by the command that
    // led here.
    this.editCanvas.repaint();
  }
  
  protected final void showZoomForm()
  {
    this.display.setCurrent(this.zoomForm);
  }
  
  protected final void showRotateForm()
  {
    this.display.setCurrent(this.rotateForm);
  }
  
  protected final void showScrollForm()
  {
    this.display.setCurrent(this.scrollForm);
  }
  
  protected final void showFileList()
  {
    // Always rebuilds the form from getMessageList, so the file list screen never shows a stale
    // group.
    createFileListForm(this.settings.getMessageList());
    this.display.setCurrent(this.fileListForm);
  }
  
  protected final void showFindForm()
  {
    this.display.setCurrent(this.findForm);
  }
  
  protected final void showColorCanvas()
  {
    this.display.setCurrent(this.colorCanvas);
    this.colorCanvas.repaint();
  }
  
  protected final void showTextForm()
  {
    this.display.setCurrent(this.textForm);
  }
  
  protected final void showOpenFileForm()
  {
    this.display.setCurrent(this.openFileForm);
  }
  
  protected final void showLangForm()
  {
    this.display.setCurrent(this.langForm);
  }
  
  protected final void showAlignForm()
  {
    this.display.setCurrent(this.alignForm);
  }
  
  protected final void showFontForm()
  {
    this.display.setCurrent(this.fontForm);
  }
  
  protected final void showInfoForm()
  {
    this.display.setCurrent(this.infoForm);
  }
  
  /**
   * A new SmsForm is built for each call, carrying the given text.
   */
  protected final void showSmsForm(String text)
  {
    this.smsForm = new SmsForm(this, this.language, text);
    this.display.setCurrent(this.smsForm);
  }
  
  /**
   * Only forwards the three colour arrays to the editor canvas.
   */
  protected final void setColors(int[] clrScheme, int[] txtScheme, int[] menuScheme)
  {
    this.editCanvas.setColors(clrScheme, txtScheme, menuScheme);
  }
  
  /**
   * Handles every screen command: exit first, then the two menu lists by screen, then the form
   * commands by identity of the command object.
   */
  public void commandAction(Command command, Displayable screen)
  {
    if (command == this.exitCommand)
    {
      destroyApp(false);
      notifyDestroyed();
      return;
    }
    // Any non-exit command on the main list, whether the select command or mainCommand, runs the
    // row that is selected.
    if (screen.equals(this.mainList))
    {
      handleMainSelection(this.mainList.getSelectedIndex());
    }
    else if (screen.equals(this.setupList))
    {
      // On the setup list mainCommand goes back; every other non-exit command, including the
      // select command, runs the selected setup row.
      if (command == this.mainCommand) {
        showMainMenu();
      } else {
        handleSetupSelection(this.setupList.getSelectedIndex());
      }
    }
    else
    {
      int selection;
      if (command == this.selectCommand) {
        handleMainSelection(this.mainList.getSelectedIndex());
      }
      if (command == this.setupSelectCommand)
      {
        handleSetupSelection(this.setupList.getSelectedIndex());
      }
      else if (command == this.mainCommand)
      {
        showMainMenu();
      }
      else if (command == this.setupCommand)
      {
        showSetupMenu();
      }
      else
      {
        // Each settings command reads its group and passes the index to the editor under the same
        // setting number the group was initialised from.
        if (command == this.zoomCommand)
        {
          selection = this.zoomGroup.getSelectedIndex();
          this.editCanvas.setSetting(0, selection);
          showEditor();
        }
        else if (command == this.rotateCommand)
        {
          selection = this.rotateGroup.getSelectedIndex();
          this.editCanvas.setSetting(1, selection);
          showEditor();
        }
        else if (command == this.scrollCommand)
        {
          selection = this.scrollGroup.getSelectedIndex();
          this.editCanvas.setSetting(2, selection);
          showEditor();
        }
        else if (command == this.langCommand)
        {
          selection = this.langGroup.getSelectedIndex();
          this.editCanvas.setSetting(3, selection);
          // Recent names are written to the store before changeLanguage rebuilds the open-file
          // form from it, so names added this session are kept.
          storeRecentNames();
          // Rebuilds every screen, so showMainMenu below shows the newly built main list.
          changeLanguage(selection);
          showMainMenu();
        }
        else if (command == this.alignCommand)
        {
          selection = this.alignGroup.getSelectedIndex();
          this.editCanvas.setSetting(4, selection);
          showEditor();
        }
        else if (command == this.fontCommand)
        {
          // Font size and style are read together, since both groups sit on one form under one
          // command.
          selection = this.fontSizeGroup.getSelectedIndex();
          int fontStyle = this.fontStyleGroup.getSelectedIndex();
          this.editCanvas.setSetting(5, selection);
          this.editCanvas.setSetting(6, fontStyle);
          showEditor();
        }
        else if (command == this.findCommand)
        {
          this.findText = this.findField.getString();
          this.findWholeWords = this.flagGroup.isSelected(0);
          this.findMatchCase = this.flagGroup.isSelected(1);
          this.pendingMode = this.modeGroup.getSelectedIndex();
          // The splash is shown before the worker starts, so it is on screen while run() searches;
          // the callback then returns at once.
          showSplash(true, false);
          // pendingLoad is set before start(), so the new thread sees the search branch.
          this.pendingLoad = false;
          new Thread(this).start();
        }
        else if (command == this.openBookmarkCommand)
        {
          // Returns without reaching syncChoices when the list is empty, which also keeps
          // getSelectedIndex from being read on an empty group.
          if (this.fileGroup.size() == 0) {
            return;
          }
          // On this command the selected index is passed to run() with pendingLoad true, and run()
          // then calls editCanvas.openBookmark on it.
          this.pendingMode = this.fileGroup.getSelectedIndex();
          showSplash(true, true);
          this.pendingLoad = true;
          new Thread(this).start();
        }
        else if (command == this.deleteBookmarkCommand)
        {
          if (this.fileGroup.size() == 0) {
            return;
          }
          int fileIndex = this.fileGroup.getSelectedIndex();
          // Removes by the selected position, which matches the store's order because the group
          // was built from getMessageList.
          this.settings.removeMessage(fileIndex);
          showFileList();
        }
        else if (command == this.deleteAllCommand)
        {
          if (this.fileGroup.size() == 0) {
            return;
          }
          // Clears every bookmark; showFileList then rebuilds the form with an empty group and the
          // hint text.
          this.settings.clearMessages();
          showFileList();
        }
      }
    }
    // Re-selects the stored values in the five settings groups, so a form reopened later shows
    // what was applied rather than a choice left unconfirmed.
    syncChoices();
  }
  
  /**
   * Handles the image buttons and recent-name buttons, which send their default commands here
   * instead of to the screen listener.
   */
  public void commandAction(Command command, Item item)
  {
    if (command == this.editTextCommand)
    {
      // Passes the text form's current content to the editor before showing it.
      this.editCanvas.showSlashText(this.textField.getString());
      
      showEditor();
    }
    else if (command == this.openFileCommand)
    {
      // The name is added to the recent list only when openTextFile reports success.
      String fileName = this.nameField.getString();
      if (this.editCanvas.openTextFile(fileName)) {
        addRecentName(fileName);
      }
      showEditor();
    }
    else if (command == this.pickNameCommand)
    {
      // The cast holds because pickNameCommand is set only on recent-name StringItems; this just
      // fills the field and does not open the file.
      this.nameField.setString(((StringItem)item).getText());
    }
    syncChoices();
  }
  
  /**
   * startApp passes false for logoDone, while search passes true and false, and bookmark opening
   * passes true and true.
   */
  private void showSplash(boolean logoDone, boolean opening)
  {
    this.splashCanvas.setLogoDone(logoDone);
    this.splashCanvas.setOpening(opening);
    this.display.setCurrent(this.splashCanvas);
    this.splashCanvas.repaint();
    // The canvas flags and screen are set before its thread starts, so the thread begins with the
    // right mode.
    this.splashCanvas.startThread();
  }
  
  /**
   * Stores names with a .txt ending, so typing notes and notes.txt gives the same entry and the
   * duplicate check catches both.
   */
  private void addRecentName(String fileName)
  {
    if (!fileName.endsWith(".txt")) {
      fileName = fileName + ".txt";
    }
    // recent names start after the name field, the image and the line break
    int itemCount = this.openFileForm.size();
    // Compares with every existing recent name; a match leaves the list unchanged, so a reopened
    // file does not move to the top.
    for (int i = 3; i < itemCount; i++) {
      if (((StringItem)this.openFileForm.get(i)).getText().equals(fileName)) {
        return;
      }
    }
    this.nameItem = new StringItem("", fileName, Item.BUTTON);
    
    this.nameItem.setLayout(Item.LAYOUT_LEFT | Item.LAYOUT_NEWLINE_BEFORE);
    this.nameItem.setDefaultCommand(this.pickNameCommand);
    this.nameItem.setItemCommandListener(this);
    
    // Inserting at index 3 puts the newest name first, directly after the line break.
    this.openFileForm.insert(3, this.nameItem);
    // itemCount is the size before the insert: 3 fixed items plus 5 names gives 8, the insert
    // makes 9, and deleting index 8 drops the oldest name so at most five stay.
    if (itemCount == 8) {
      this.openFileForm.delete(itemCount);
    }
  }
  
  /**
   * Font size and style are not synced here. Their groups take the stored values only when
   * createFontForm runs.
   */
  private void syncChoices()
  {
    // Each group must accept its stored index; a value out of range makes setSelectedIndex throw.
    this.zoomGroup.setSelectedIndex(this.settings.getSetting(0), true);
    
    this.rotateGroup.setSelectedIndex(this.settings.getSetting(1), true);
    
    this.scrollGroup.setSelectedIndex(this.settings.getSetting(2), true);
    
    this.langGroup.setSelectedIndex(this.settings.getSetting(3), true);
    
    this.alignGroup.setSelectedIndex(this.settings.getSetting(4), true);
  }
  
  /**
   * Called by the platform after the constructor; it fetches the Display and opens with the splash
   * in its first mode.
   */
  protected void startApp()
  {
    this.display = Display.getDisplay(this);
    showSplash(false, false);
  }
  
  /**
   * Rebuilding creates new commands, lists and forms, so every screen built before this call is no
   * longer used; callers that need to keep recent names must store them first, as the language
   * command does.
   */
  protected final void changeLanguage(int languageCode)
  {
    this.language.selectLanguage(languageCode);
    this.language.loadTexts();
    createCommands();
    createScreens();
    // The canvases drop their old commands and add ones built from the new texts, so their menus
    // match the language too.
    this.colorCanvas.removeCommands();
    this.colorCanvas.initUi();
    this.editCanvas.removeCommands();
    this.editCanvas.addCommands();
  }
  
  protected void destroyApp(boolean unconditional)
  {
    // Names are read off the form before save, so they reach the store in the same write.
    storeRecentNames();
    this.settings.save();
    this.settings.closeStore();
  }
  
  /**
   * Writes only as many slots as the form shows names: with two names, slots 0 and 1 are set and
   * slots 2 to 4 keep their earlier values.
   */
  private void storeRecentNames()
  {
    // Recent names are read from the open-file form in display order, from index 3, into slots 0 to
    // 4. This must happen before save.
    for (int i = 3; i < this.openFileForm.size(); i++) {
      this.settings.setRecentName(i - 3, ((StringItem)this.openFileForm.get(i)).getText());
    }
  }
  
  /**
   * Nothing is released on pause; state stays in memory until destroyApp.
   */
  protected void pauseApp() {}
}
