/*
 * Each test changes a setting through the setup menu (main-menu entry 1, then an entry number) and
 * checks what the reader draws and what is kept. stored reopens the same setup form and reads the
 * selected index of its first group, which leaves the reader, so each test calls it last or
 * navigates again afterwards. Entries used are 0 zoom, 1 rotate, 2 colours, 3 auto-scroll, 4
 * align, 5 font, 6 language and 7 reset.
 */
package app.talrelix;

import static app.talrelix.Phone.words;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;

/** The setup jobs, each started from the setup menu. */
public class SetupTest {

    /** Opens setup entry, selects choice in its first group and fires command. */
    private static void setup(int entry, int choice, String command) {
        ((ChoiceGroup) open(entry).get(0)).setSelectedIndex(choice, true);
        Phone.press(command);
    }

    private static Form open(int entry) {
        Phone.toMainMenu();
        Phone.choose(1);
        Phone.choose(entry);
        return (Form) Phone.current();
    }

    private static int stored(int entry) {
        return ((ChoiceGroup) open(entry).get(0)).getSelectedIndex();
    }

    @Test
    public void zoomDrawsThePageLargerAndTheArrowsPanIt() {
        Phone.start();
        Phone.choose(0);
        Image page = Phone.drawn();
        // Zoom choice 3 draws a backdrop twice the unzoomed width; RIGHT then pans it, raising
        // offsetX above zero.
        setup(0, 3, "Zoom");
        assertEquals(2 * page.getWidth(), Phone.drawn().getWidth());
        Phone.key(Canvas.RIGHT);
        assertTrue(((Integer) Phone.field(Phone.current(), "offsetX")).intValue() > 0);
        assertEquals(3, stored(0));
    }

    @Test
    public void rotateTurnsThePage() {
        Phone.start();
        Phone.choose(0);
        String first = Phone.page()[0];
        int[] upright = Phone.ink(Phone.drawn());
        setup(1, 1, "Rotate");
        int[] turned = Phone.ink(Phone.drawn());
        // ink gives {left, top, right, bottom}, so the upright text's width must equal the turned
        // text's height, and the other way round.
        assertEquals(upright[2] - upright[0], turned[3] - turned[1]);
        assertEquals(upright[3] - upright[1], turned[2] - turned[0]);
        assertEquals(first, Phone.page()[0]);
        assertEquals(1, stored(1));
    }

    @Test
    public void coloursAreEditedAndApplied() {
        Phone.start();
        Phone.choose(1);
        Phone.choose(2);
        Phone.waitFor(ColorEditCanvas.class);
        // Arrow and fire keys edit levels on ColorEditCanvas; this sequence is tied to the
        // expected backdrop and ink values below.
        Phone.key(Canvas.LEFT);
        Phone.key(Canvas.DOWN);
        Phone.key(Canvas.LEFT);
        Phone.key(Canvas.LEFT);
        Phone.key(Canvas.FIRE);
        Phone.key(Canvas.RIGHT);
        Phone.key(Canvas.RIGHT);
        Phone.press("Apply");
        Image page = Phone.drawn();
        int[] pixel = new int[1];
        page.getRGB(pixel, 0, 1, 0, 0, 1, 1);
        // getRGB gives ARGB, so the mask drops the alpha byte before comparing.
        assertEquals(0xefdfff, pixel[0] & 0xffffff);
        int[] levels = (int[]) Phone.field(Phone.current(), "inkColor");
        assertEquals(32, levels[0]);
    }

    @Test
    public void autoScrollMovesThePageUntilPoundOrTheEnd() {
        Phone.start();
        Phone.choose(0);
        String[] page = Phone.page();
        setup(3, 1, "Auto-scroll");
        // After 1.5 s of scrolling, pound stops it: the top line is then two lines down, stays put
        // for a further 1.5 s, and the stored setting is 0 again.
        Phone.sleep(1500);
        Phone.key(Canvas.KEY_POUND);
        String[] moved = Phone.page();
        assertEquals(page[2], moved[0]);
        Phone.sleep(1500);
        assertEquals(moved[0], Phone.page()[0]);
        assertEquals(0, stored(3));
        Phone.openFile("second");
        // On the short second text, auto-scroll reaches the end at once and also resets the
        // setting to 0.
        setup(3, 1, "Auto-scroll");
        Phone.sleep(500);
        assertEquals(0, stored(3));
    }

    @Test
    public void alignmentRedrawsTheSamePage() {
        Phone.start();
        Phone.choose(0);
        Phone.key(Canvas.KEY_NUM3);
        Phone.key(Canvas.KEY_NUM1);
        String[] page = Phone.page();
        int left = Phone.ink(firstLine())[0];
        // Align choice 2 keeps the same words but moves the first line's ink more than 10 pixels
        // right.
        setup(4, 2, "Align");
        assertEquals(words(page), words(Phone.page()));
        assertTrue(Phone.ink(firstLine())[0] > left + 10);
        assertEquals(2, stored(4));
    }

    /**
     * Crops the drawn page to its top line, of the reader's lineHeight, so ink measures that line
     * alone.
     */
    private static Image firstLine() {
        Image page = Phone.drawn();
        int height = ((Integer) Phone.field(Phone.current(), "lineHeight")).intValue();
        return Image.createImage(page, 0, 0, page.getWidth(), height, 0);
    }

    @Test
    public void fontSizeAndStyleRedrawThePage() {
        Phone.start();
        Phone.choose(0);
        String[] page = Phone.page();
        Form font = open(5);
        assertEquals("Font", font.getTitle());
        ((ChoiceGroup) font.get(0)).setSelectedIndex(2, true);
        ((ChoiceGroup) font.get(1)).setSelectedIndex(1, true);
        Phone.press("Apply");
        String[] large = Phone.page();
        assertTrue(large.length < page.length);
        assertTrue(words(page).startsWith(words(large).substring(0, 20)));
    }

    @Test
    public void languageChangesEveryScreenAndTheNextStartAndKeepsRecentNames() {
        Phone.start();
        Phone.openFile("second");
        // Language 0 retitles the main menu and the Menu command ("Meniu"); start(false) restarts
        // without deleting the store, so the choice and the recent name both survive.
        setup(6, 0, "Choose");
        assertEquals("Meniu principal", Phone.current().getTitle());
        assertEquals("second.txt", recentName());
        Phone.choose(0);
        Phone.press("Meniu");
        Phone.start(false);
        assertEquals("Meniu principal", Phone.current().getTitle());
        assertEquals("second.txt", recentName());
        Phone.choose(1);
        assertEquals("Setari", Phone.current().getTitle());
    }

    /** The newest recent name on the Open file form, read from the main menu and back to it. */
    private static String recentName() {
        Phone.choose(2);
        String name = ((StringItem) ((Form) Phone.current()).get(3)).getText();
        Phone.press("Meniu");
        return name;
    }

    @Test
    public void resetRestoresDefaultsAndClearsBookmarksAndNames() {
        Phone.start();
        Phone.choose(0);
        Phone.press("Bookmark");
        Phone.openFile("second");
        setup(0, 2, "Zoom");
        setup(6, 2, "Choose");
        Phone.choose(1);
        // Reset returns to the main menu titled "Main menu", with zoom 0, no bookmarks, and an
        // Open file form of only its three fixed items.
        Phone.choose(7);
        assertEquals("Main menu", Phone.current().getTitle());
        assertEquals(0, stored(0));
        assertEquals(0, bookmarks());
        Phone.toMainMenu();
        Phone.choose(2);
        assertEquals(3, ((Form) Phone.current()).size());
    }

    private static int bookmarks() {
        Phone.toMainMenu();
        Phone.choose(4);
        return ((ChoiceGroup) ((Form) Phone.current()).get(0)).size();
    }

    @Test
    public void exitStoresSettingsBookmarksAndNamesForTheNextStart() {
        Phone.start();
        Phone.choose(0);
        Phone.press("Bookmark");
        Phone.openFile("second");
        setup(0, 1, "Zoom");
        // Exit ends the MIDlet; the restart keeps the store, so zoom 1, the one bookmark and
        // second.txt as newest recent name must all come back.
        Phone.press("Exit");
        Phone.start(false);
        assertEquals(1, stored(0));
        assertEquals(1, bookmarks());
        Phone.toMainMenu();
        Phone.choose(2);
        assertEquals("second.txt", ((StringItem) ((Form) Phone.current()).get(3)).getText());
    }
}
