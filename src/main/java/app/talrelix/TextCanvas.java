package app.talrelix;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * The front end of the MIDP2 app: a display canvas that shows lines of text retrieved by a TextReader object.
 * The canvas can change font size and color and zoom in or out with pan function.
 * The TextCanvas renders lines of text on an image buffer and redraws it at the selected zoom level.
 * The class can also scroll the text with a timer thread.
 */
final class TextCanvas extends Canvas implements CommandListener, Runnable {
	private MidletTalrelix midlet;
	private SettingsStore history;
	private MenuLoader strings;
	private TextReader reader;
	private Command exitCommand;
	private Command menuCommand;
	private Command setupCommand;
	private Command markCommand;
	private Command sendCommand;
	private Image pageImage;
	private Image backdrop;
	private Image yesIcon;
	private Image noIcon;
	private int screenWidth;
	private int screenHeight;
	private int thumbWidth;
	private int thumbHeight;
	private int thumbX;
	private int thumbY;
	private int stepX;
	private int stepY;
	private int offsetX;
	private int offsetY;
	private int imageWidth;
	private int imageHeight;
	private int lineHeight;
	private int linesPerPage;
	private int lineIndex;
	private int[] backColor = {255,255,255};
	private int[] inkColor = {0,0,0};
	private int[] barColor = {0,128,255};
	private int[] transforms = {Sprite.TRANS_NONE,Sprite.TRANS_ROT90,Sprite.TRANS_ROT180,Sprite.TRANS_ROT270};
	private int[] zoomLevels = {100,125,150,200,300};
	private int[] scrollDelays = {0,1,5,10,15,20};
	private int[] anchors = {Graphics.LEFT,Graphics.HCENTER,Graphics.RIGHT};
	private int[] anchorPoint = {0,0,0};
	private int[] fontSizes = {Font.SIZE_SMALL,Font.SIZE_MEDIUM,Font.SIZE_LARGE};
	private int[] fontStyles = {Font.STYLE_PLAIN,Font.STYLE_BOLD,Font.STYLE_ITALIC,Font.STYLE_UNDERLINED};
	private int orientation;
	private int zoomIndex;
	private int scrollSpeed;
	private int languageIndex;
	private int alignment;
	private int fontSizeIndex;
	private int fontStyleIndex;
	private int fontFace = Font.FACE_SYSTEM;
	private String firstLine = new String();
	private String[] lines; //Wrapped lines of the current page
	private String[] slashLines;
	private boolean showingSlashLines;
	private boolean reversed;
	private int overlay = 0; //No overlay by default;

	/**
	 * Constructor for the TextCanvas class
	 * @param	midlet ref to the midlet that creates the canvas
	 * @param	history ref to read-write settings store
	 * @param	strings ref to localized text messages object
	 */
	TextCanvas(MidletTalrelix midlet, SettingsStore history, MenuLoader strings) {
		this.midlet = midlet;
		this.history = history;
		this.strings = strings;
		reader = new TextReader();
		// If no text can be read, the midlet ends at once, and the view and scroll thread are
		// never set up.
		if (!reader.isValid()) {
			midlet.destroyApp(false);
			midlet.notifyDestroyed();
		} else {
			initView();
			addCommands();
			setCommandListener(this);
			// The scroll thread loops forever. It only touches the page through shiftLinesUp,
			// which is synchronized with the other redraws.
			new Thread(this).start();
		}
	}

	/** Initialize the screen and canvas, scrollbars and text cursor. */
	private void initView() {
		screenWidth = getWidth();
		screenHeight = getHeight();
		updateAnchor();
		thumbWidth = 0;  //No scrollbar thumb
		thumbHeight = 0; //No scrollbar thumb
		thumbX = 0;
		thumbY = 0;
		stepX = 0;
		stepY = 0;
		offsetX = 0;
		offsetY = 0;
		imageWidth = 0;
		imageHeight = 0;
		showingSlashLines = false;
		reversed = false; //Print forwards by default;
		loadSettings();
		try {
			yesIcon = Image.createImage("/icons/yes.png");
			noIcon = Image.createImage("/icons/no.png");
		} catch (IOException ioe) {
			System.out.println("Exception: ioe (no img)");
			System.out.println(ioe.getMessage());
		}
	}

	protected final void removeCommands() {
		removeCommand(exitCommand);
		removeCommand(markCommand);
		removeCommand(sendCommand);
		removeCommand(menuCommand);
		removeCommand(setupCommand);
	}
	
	protected final void addCommands() {
		exitCommand = new Command(strings.getText(17),Command.EXIT,1);
		addCommand(exitCommand);
		menuCommand = new Command(strings.getText(15),Command.SCREEN,3);
		addCommand(menuCommand);
		setupCommand = new Command(strings.getText(16),Command.SCREEN,4);
		addCommand(setupCommand);
		markCommand = new Command(strings.getText(19),Command.SCREEN,1);
		addCommand(markCommand);
		sendCommand = new Command(strings.getText(20),Command.SCREEN,2);
		addCommand(sendCommand);
		setCommandListener(this);
	}
	
	/**
	 * CommandListener interface for the canvas
	 * @param	command A fired command (e.g. menu item)
	 * @param	displayable The screen which is the source of the command
	 */
	public final void commandAction(Command command, Displayable displayable) { //Screen parameter by interface
		if (command == exitCommand) {
			midlet.destroyApp(false);
			midlet.notifyDestroyed();
		} else if (command == menuCommand) {
			midlet.showMainMenu();
		} else if (command == setupCommand) {
			midlet.showSetupMenu();
		} else if (command == sendCommand) {
			//Pass up to 200 characters of the current page
			midlet.showSmsForm(buildHistoryText());
		} else if (command == markCommand) {
			overlay = 1;
			logPosition();
			repaint();
		}
	}

    /** Pan, page and scroll with the keypad. */
    protected final void keyPressed(int keyCode) {
		int userAction;
		if ((userAction = getGameAction(keyCode)) == Canvas.RIGHT) { //Pan right
			// The thumb moves between x = 10 and screenWidth - thumbWidth - 20. Once at the edge,
			// a further press turns into a line scroll when the page is rotated so that its lines
			// run along this axis.
			if (thumbX + thumbWidth < screenWidth - 30) {
				thumbX = thumbX + 10;
				offsetX = offsetX + stepX;
			} else if (thumbX + thumbWidth < screenWidth - 20) {
				thumbX = screenWidth - thumbWidth - 20;
				offsetX = imageWidth - screenWidth;
			} else if (orientation == 3) {
				shiftLinesUp();
				thumbX = screenWidth - thumbWidth - 20;
				offsetX = imageWidth - screenWidth;
			} else if (orientation == 1) {
				shiftLinesDown();
				thumbX = screenWidth - thumbWidth - 20;
				offsetX = imageWidth - screenWidth;
			}
		} else if (userAction == Canvas.LEFT) { //Pan left
			if (thumbX > 20) {
				thumbX = thumbX - 10;
				offsetX = offsetX - stepX;
			} else if (thumbX > 10) {
				thumbX = 10;
				offsetX = 0;
			} else if (orientation == 1) {
				shiftLinesUp();
				thumbX = 10;
				offsetX = 0;
			} else if (orientation == 3) {
				shiftLinesDown();
				thumbX = 10;
				offsetX = 0;
			}
		} else if (userAction == Canvas.UP) { //Pan up
			if (thumbY > 20) {
				thumbY = thumbY - 10;
				offsetY = offsetY - stepY;
			} else if (thumbY > 10) {
				thumbY = 10;
				offsetY = 0;
			} else if (orientation == 2) {
				shiftLinesUp();
				thumbY = 10;
				offsetY = 0;
			} else if (orientation == 0) {
				shiftLinesDown();
				thumbY = 10;
				offsetY = 0;
			}
		} else if (userAction == Canvas.DOWN) { //Pan down
			if (thumbY + thumbHeight < screenHeight - 30) {
				thumbY = thumbY + 10;
				offsetY = offsetY + stepY;
			} else if (thumbY + thumbHeight < screenHeight - 20) {
				thumbY = screenHeight - thumbHeight - 20;
				offsetY = imageHeight - screenHeight;
			} else if (orientation == 0) {
				shiftLinesUp();
				thumbY = screenHeight - thumbHeight - 20;
				offsetY = imageHeight - screenHeight;
			} else if (orientation == 2) {
				shiftLinesDown();
				thumbY = screenHeight - thumbHeight - 20;
				offsetY = imageHeight - screenHeight;
			}
		} else if (keyCode == Canvas.KEY_NUM1) {
			renderPageBackward(); //Previous page
		} else if (keyCode == Canvas.KEY_NUM3) {
			if (reversed) { //If it was traveling backwards
				// The reversed flag records which end of the page the reader sits at. After a
				// backward render, the reader is before the page, so it skips forward over the
				// lineIndex words shown to reach the page's end.
				skipWords(lineIndex);
			}
			renderPage(false); //Next page
		} else if (keyCode == Canvas.KEY_STAR) {
			showingSlashLines = false;
			redrawPage(); //Redraw the wrapped page
		} else if ((keyCode == Canvas.KEY_POUND)) {
			// Pressing # stops auto-scrolling and saves a speed of 0, so scrolling stays off next
			// time.
			history.setLayout(2,0);
			scrollSpeed = 0;
		}
		repaint();
    }
	
	/** Auto-scroll thread: shifts the text up one line at the selected delay. */
    public final void run() {
		while (true) {
			try {
				// Speed 0 means auto-scroll is off. Other values index scrollDelays in seconds.
				if (scrollSpeed != 0) {
					shiftLinesUp(); //Scroll up
					repaint();
					Thread.sleep(scrollDelays[scrollSpeed] * 1000L); //Scroll speed
				} //scrollDelays = {0,1,5,10,15,20}; //seconds, upsampled to millis
				// The loop waits 100 ms even when scrolling is off, so the thread does not spin.
				Thread.sleep(100L);
			} catch (InterruptedException ie) {
				System.out.println("Exception: ie (scroll thread)");
				System.out.println(ie.getMessage());
			}
		}
    }

	/** Erase screen and redraw. */
	protected final void paint(Graphics g) {
		g.setColor(0xffffff);
		g.fillRect(0, 0, screenWidth, screenHeight); //Clear screen
		g.drawRegion(backdrop,offsetX,offsetY,screenWidth,screenHeight,Sprite.TRANS_NONE,0,0,Graphics.LEFT | Graphics.TOP);
		if (zoomIndex > 0) { //Scroll thumbs:
			drawScrollBars(g);
			drawCorners(g);
		}
		if (overlay != 0) {
			// Overlay 1 shows the yes icon and 2 shows the no icon. Both are rotated to match the
			// page.
			if (overlay == 1) {
				g.drawRegion(yesIcon,0,0,yesIcon.getWidth(),yesIcon.getHeight(),transforms[orientation],screenWidth/2-yesIcon.getWidth()/2,screenHeight/2-yesIcon.getHeight()/2,Graphics.LEFT | Graphics.TOP);
			} else if (overlay == 2) {
				g.drawRegion(noIcon,0,0,noIcon.getWidth(),noIcon.getHeight(),transforms[orientation],screenWidth/2-noIcon.getWidth()/2,screenHeight/2-noIcon.getHeight()/2,Graphics.LEFT | Graphics.TOP);
			}
			// The icon appears for one paint only, because the next repaint clears it.
			overlay = 0;
		}
	}

	/** Draw the horizontal and vertical scroll-bar thumbs. */
	private void drawScrollBars(Graphics g) {
		g.setColor(barColor[0],barColor[1],barColor[2]);
		g.fillRect(thumbX,screenHeight - 10,thumbWidth,10); //Horizontal thumb
		g.fillRect(screenWidth - 10,thumbY,10,thumbHeight); //Vertical thumb
		g.setColor(inkColor[0],inkColor[1],inkColor[2]);
		g.drawRect(thumbX,screenHeight-10,thumbWidth-1,9); //Horizontal thumb box
		g.drawRect(screenWidth - 10,thumbY,9,thumbHeight-1); //Vertical thumb box
	}

	/** Draw four arrow boxes. */
	private void drawCorners(Graphics g) {
		g.setColor(barColor[0],barColor[1],barColor[2]);
		g.fillRect(0, screenHeight - 10, 10, 10); //Left arrow box
		g.fillRect(screenWidth - 20, screenHeight - 10, 10, 10); //Right arrow box
		g.fillRect(screenWidth - 10,  screenHeight - 20, 10, 10); //Down arrow box
		g.fillRect(screenWidth - 10, 0, 10, 10); //Up arrow box
		g.setColor(inkColor[0],inkColor[1],inkColor[2]);
		g.drawRect(0, screenHeight - 10, 9, 9); //Left arrow box
		g.drawRect(screenWidth - 20, screenHeight - 10, 9, 9); //Right arrow box
		g.drawRect(screenWidth - 10,  screenHeight - 20, 9, 9); //Down arrow box
		g.drawRect(screenWidth - 10, 0, 9, 9); //Up arrow box
		g.setColor(backColor[0],backColor[1],backColor[2]);
		g.fillTriangle(8,screenHeight-8,8,screenHeight-2,2,screenHeight-5); //Left
		g.fillTriangle(screenWidth-18,screenHeight-8,screenWidth-18,screenHeight-2,screenWidth-12,screenHeight-5); //Right
		g.fillTriangle(screenWidth-8,screenHeight-18,screenWidth-2,screenHeight-18,screenWidth-5,screenHeight-12); //Down
		g.fillTriangle(screenWidth-8,8,screenWidth-2,8,screenWidth-5,2); //Up
	}

	/** Examine the desired orientation to determine width and height dimensions.
	 * @return	An offscreen graphics context with the correct font and color.
	 */
	private Graphics beginPage() {
		Graphics g;
		// Odd orientations are rotated by 90 or 270 degrees. The page is drawn with width and
		// height swapped so that after rotation it fills the screen.
		if (orientation % 2 == 0) { //Page not turned sideways:
			pageImage = Image.createImage(screenWidth,screenHeight);
		} else { //Page turned sideways:
			pageImage = Image.createImage(screenHeight,screenWidth);
		}
		g = pageImage.getGraphics();
		g.setFont(Font.getFont(fontFace,fontStyles[fontStyleIndex],fontSizes[fontSizeIndex]));
		g.setColor(backColor[0],backColor[1],backColor[2]);
		if (orientation % 2 == 0) {
			g.fillRect(0, 0, screenWidth, screenHeight); //Clear in the first place
		} else {
			g.fillRect(0, 0, screenHeight, screenWidth); //Clear in the first place
		}
		g.setColor(inkColor[0],inkColor[1],inkColor[2]);
		lineHeight = g.getFont().getHeight();
		// Any remaining height too small for a full line is left empty.
		linesPerPage = pageImage.getHeight() / lineHeight;
		updateAnchor();
		return g;
	}	

	/** Set the x anchor points for left, centered and right aligned text on the page. */
	private void updateAnchor() {
		// The text is drawn with a 10-pixel margin on each side, which matches the maxLength of
		// page width minus 20.
		anchorPoint[0] = 10;
		if (orientation % 2 == 0) {
			anchorPoint[1] = screenWidth / 2;
			anchorPoint[2] = screenWidth - 10;
		} else {
			anchorPoint[1] = screenHeight / 2;
			anchorPoint[2] = screenHeight - 10;
		}
	}

	/**
	 * Wrap and draw a page of words, reading forward from the current position.
	 * @param	addUnderLine underline the first word, for search results
	 */
	private synchronized void renderPage(boolean addUnderLine) {
		Graphics g = beginPage();
		Font textFont = g.getFont();
		int maxLength = pageImage.getWidth()-20;
		String tempLine = new String();
		int i = 0;
		String word = new String();
		allocateLines();
		lineIndex = -1;
		while ((i < linesPerPage) && ((word = reader.readNextWord()) != null)) {
			lineIndex++;
			if (lineIndex == 0) { //Save the 1st word
				firstLine = word;
			}
			if (textFont.stringWidth(tempLine + word) > maxLength) {
				if (textFont.stringWidth(tempLine) > maxLength) { //String exceeds screen width: cut string down
					tempLine = truncateToWidth(textFont,tempLine,maxLength);
				}
				g.drawString(tempLine + " ", anchorPoint[alignment], i * lineHeight, Graphics.TOP | anchors[alignment]);
				if (addUnderLine && (i == 0)) {
					int firstWord = textFont.stringWidth(firstLine.substring(0,firstLine.length()-1));
					int fullLine = textFont.stringWidth(tempLine + " ");
					if (alignment == 0) {
						g.drawLine(anchorPoint[alignment],(i+1) * lineHeight,anchorPoint[alignment]+firstWord,(i+1)*lineHeight);
					} else if (alignment == 1) {
						g.drawLine(anchorPoint[alignment]-fullLine/2,(i+1) * lineHeight,anchorPoint[alignment]-fullLine/2+firstWord,(i+1)*lineHeight);
					} else if (alignment == 2) {
						g.drawLine(anchorPoint[alignment]-fullLine,(i+1) * lineHeight,anchorPoint[alignment]-(fullLine-firstWord),(i+1)*lineHeight);
					}
				}
				lines[i] = tempLine;
				tempLine = word;
				i++;
			} else {
				tempLine = tempLine + word;
			}
		} //while not enough lines printed
		// The text ended before the page filled, so the partial line is drawn and the word count
		// includes it.
		if (word == null) { //End of text: draw the last partial line
			g.drawString(tempLine + " ", anchorPoint[alignment], i * lineHeight, Graphics.TOP | anchors[alignment]);
			lines[i] = tempLine;
			lineIndex++;
		} else {
			// The words still held in tempLine were read but not drawn. Moving the reader back by
			// their length makes the next page start with them.
			reader.setPosition(reader.getPosition() - tempLine.length());
		}
		showingSlashLines = false;
		reversed = false; //Forward mode
		updateScrollLimits();
	}

	/**
	 * Wrap and draw a page of words, reading backwards from the current position.
	 */
	private synchronized void renderPageBackward() {
		Graphics g = beginPage();
		Font textFont = g.getFont();
		int maxLength = pageImage.getWidth()-20;
		allocateLines();
		String tempLine = new String();
		String word = new String();
		int i = linesPerPage - 1;
		if (!reversed) {
			// In forward mode the reader sits after the page. Stepping back over the lineIndex
			// words shown moves it to the page's top before reading earlier text.
			rewindWords(lineIndex);
		}
		lineIndex = -1;
		while ((i >= 0) && ((word = reader.readPreviousWord()) != null)) {
			lineIndex++;
			if (textFont.stringWidth(tempLine + word) > maxLength) { //Line full
				if (textFont.stringWidth(tempLine) > maxLength) { //String exceeds screen width: cut string down
					tempLine = truncateToWidth(textFont,tempLine,maxLength);
				}
				g.drawString(tempLine + " ", anchorPoint[alignment], i * lineHeight, Graphics.TOP | anchors[alignment]);
				lines[i] = tempLine;
				tempLine = word;
				i--;
			} else { //All fits:
				// Reading backwards, each word is put in front of the line, and lines fill from
				// the bottom row up.
				tempLine = word + tempLine;
			}
		} //while lines remain to fill
		if (word == null) { //Start of text: draw the last partial line
			g.drawString(tempLine + " ", anchorPoint[alignment], i * lineHeight, Graphics.TOP | anchors[alignment]);
			lines[i] = tempLine;
			lineIndex++;
		} else {
			// The words in tempLine were read backwards but not drawn, so the reader moves forward
			// past them. The next backward read then returns them again.
			reader.setPosition(reader.getPosition() + tempLine.length());
		}
		showingSlashLines = false;
		reversed = true; //Backwards mode
		updateScrollLimits();
	}

	/**
	 * Shift the lines up by one and fill the bottom line with the next words.
	 */
	private synchronized void shiftLinesUp() {
		Graphics g = beginPage();
		Font textFont = g.getFont();
		int maxLength = pageImage.getWidth()-20;
		String lastWord = null;
		String tempLine = new String();
		int i = 0;
		boolean addedAnyWord = false;
		if (reversed) { //If it was traveling backwards
			skipWords(lineIndex);
		}
		// The top line scrolls off, so its words are removed from the count. The count of spaces
		// equals the number of words there, because each word carries a trailing space.
		lineIndex = lineIndex - countSpaces(lines[0]) - 1;
		for (i = 0; i < lines.length - 1; i++) {
			lines[i] = lines[i + 1];
			g.drawString(lines[i] + " ", anchorPoint[alignment], i * lineHeight, Graphics.TOP | anchors[alignment]);
		} //for all in-between lines
		lines[i] = "";
		while ((lastWord = reader.readNextWord()) != null) {
			lineIndex++;
			addedAnyWord = true;
			if (textFont.stringWidth(tempLine + lastWord) > maxLength) { //Can't fit it. Stop filling up this line
				if (textFont.stringWidth(tempLine) > maxLength) { //String exceeds screen width: cut string down
					tempLine = truncateToWidth(textFont,tempLine,maxLength);
				} //line exceeds screen width
				g.drawString(tempLine + " ", anchorPoint[alignment], i * lineHeight, Graphics.TOP | anchors[alignment]);
				lines[i] = tempLine;
				tempLine = lastWord;
				break;
			} else { //Fits: keep adding
				tempLine = tempLine + lastWord;
			}
		} //while not up to current line
		if (lastWord == null) { //End of text: draw the last partial line
			g.drawString(tempLine + " ", anchorPoint[alignment], i * lineHeight, Graphics.TOP | anchors[alignment]);
			lines[i] = tempLine;
			lineIndex++;
		} else {
			reader.setPosition(reader.getPosition() - tempLine.length());
		}
		// Nothing could be read because the text has ended. Auto-scroll is stopped and the stored
		// speed is set to 0 so it stays off.
		if (!addedAnyWord) { //when scroll-up at the end of text
			history.setLayout(2,0);
			scrollSpeed = 0;
		}
		showingSlashLines = false;
		reversed = false; //Forward mode
		updateScrollLimits();
	}

	/**
	 * Shift the lines down by one and fill the top line with the previous words.
	 */
	private synchronized void shiftLinesDown() {
		Graphics g = beginPage();
		Font textFont = g.getFont();
		int maxLength = pageImage.getWidth()-20;
		String firstWord = null;
		String tempLine = new String();
		int i = lines.length - 1;
		if (!reversed) {
			rewindWords(lineIndex);
		}
		lineIndex = lineIndex - countSpaces(lines[lines.length - 1]) - 1;
		for (i = lines.length - 2; i >= 0; i--) {
			lines[i + 1] = lines[i];
			g.drawString(lines[i] + " ", anchorPoint[alignment], (i + 1) * lineHeight, Graphics.TOP | anchors[alignment]);
		} //for all in-between lines
		lines[i + 1] = "";
		while ((firstWord = reader.readPreviousWord()) != null) {
			lineIndex++;
			if (textFont.stringWidth(tempLine + firstWord) <= maxLength) { //Fits: keep adding
				tempLine = firstWord + tempLine;
			} else { //Can't fit it. Stop filling up this line
				if (textFont.stringWidth(tempLine) > maxLength) { //String exceeds screen width: cut string down
					tempLine = truncateToWidth(textFont,tempLine,maxLength);
				} //line exceeds screen width
				g.drawString(tempLine + " ", anchorPoint[alignment], (i + 1) * lineHeight, Graphics.TOP | anchors[alignment]);
				lines[i + 1] = tempLine;
				tempLine = firstWord;
				break;
			}
		} //while not up to current line
		if (firstWord == null) { //Start of text: draw the last partial line
			g.drawString(tempLine + " ", anchorPoint[alignment], (i + 1) * lineHeight, Graphics.TOP | anchors[alignment]);
			lines[i + 1] = tempLine;
			lineIndex++;
		} else {
			reader.setPosition(reader.getPosition() + tempLine.length());
		}
		showingSlashLines = false;
		reversed = true; //Backwards mode
		updateScrollLimits();
	}

	/**
	 * Draw text split into lines at each slash.
	 * @param	textBlob One big block of text
	 */
	protected final synchronized void showSlashText(String textBlob) {
		Graphics g = beginPage();
		Font textFont = g.getFont();
		int maxLength = pageImage.getWidth()-20;
		int start = 0;
		String line = new String();
		int linesCount = 0;
		slashLines = new String[linesPerPage];
		for (int i = 0; i < linesPerPage; i++) {
			slashLines[i] = new String();
		}
		int slash; //-1 if not found:
		// Each slash starts a new line. The text after the last slash, or the whole text if there
		// are no slashes, becomes the final line; on the page's last line, that is all that is left.
		while ((linesCount < linesPerPage - 1) && ((slash = textBlob.indexOf('/',start)) != -1)) { //Lines by slash
			line = textBlob.substring(start,slash); //line
			if (textFont.stringWidth(line) > maxLength) {
				line = truncateToWidth(textFont,line,maxLength);
			} //Past screen width
			slashLines[linesCount] = line;
			g.drawString(" " + line,anchorPoint[alignment],linesCount * lineHeight,Graphics.TOP | anchors[alignment]);
			start = slash + 1;
			linesCount++;
		} //while slashes remain
		line = textBlob.substring(start); //last line
		if (textFont.stringWidth(line) > maxLength) {
			line = truncateToWidth(textFont,line,maxLength);
		} //Past screen width
		slashLines[linesCount] = line;
		g.drawString(" " + line,anchorPoint[alignment],linesCount * lineHeight,Graphics.TOP | anchors[alignment]);
		showingSlashLines = true;
		updateScrollLimits();
	}
	
	private synchronized void redrawPage() { //Redraw the stored lines with the current settings
		Graphics g = beginPage();
		int i = 0;
		if (!showingSlashLines) {
			for (i = 0; i < lines.length; i++) {
				g.drawString(lines[i] + " ",anchorPoint[alignment],i * lineHeight,Graphics.TOP | anchors[alignment]);
			} //for all lines
		} else {
			for (i = 0; i < slashLines.length; i++) {
				g.drawString(slashLines[i] + " ",anchorPoint[alignment],i * lineHeight,Graphics.TOP | anchors[alignment]);
			} //for all lines
		}
		updateScrollLimits();
	}
	
	/**
	 * Rescale the page and reset the scrollbar thumbs and view offsets.
	 */
	private synchronized void updateScrollLimits() {
		scaleBackground(pageImage,zoomLevels[zoomIndex]); //Update backdrop
		// For example, with screenWidth 240 at zoom 125, the thumb is 210*100/125 = 168 pixels
		// wide. The 30 pixels left out are taken by the arrow boxes and the vertical bar.
		thumbWidth = (screenWidth - 30)*100/zoomLevels[zoomIndex]; //100/100 for 1x zoom, 100/125 for 1.25, 100/150 for 1.5, etc.
		thumbHeight = (screenHeight - 30)*100/zoomLevels[zoomIndex]; //100/100 for 1x zoom, 100/125 for 1.25, 100/150 for 1.5, etc.
		imageWidth = backdrop.getWidth();
		imageHeight = backdrop.getHeight();
		// Each 10-pixel move of the thumb shifts the view by stepX image pixels. For example, with
		// screenWidth 240 at zoom 200, thumbWidth is 105 and imageWidth is 480, so stepX =
		// 240/((240-105-30)/10+1) = 240/11 = 21.
		stepX = (imageWidth-screenWidth)/((screenWidth-thumbWidth-30)/10+1);
		stepY = (imageHeight-screenHeight)/((screenHeight-thumbHeight-30)/10+1);
		// The start corner follows the rotation, so reading always begins where the first line of
		// the rotated page lies.
		if (orientation == 0) {
			thumbX = 10; //Start at the left edge
			thumbY = 10; //Start at the top edge
			offsetX = 0;
			offsetY = 0;			
		} else if (orientation == 1) {
			thumbX = screenWidth - thumbWidth - 20; //Start at the right edge
			thumbY = 10; //Start at the top edge
			offsetX = imageWidth - screenWidth;
			offsetY = 0;
		} else if (orientation == 2) {
			thumbX = screenWidth - thumbWidth - 20; //Start at the right edge
			thumbY = screenHeight - thumbHeight - 20; //Start at the bottom edge
			offsetX = imageWidth - screenWidth;
			offsetY = imageHeight - screenHeight;
		} else if (orientation == 3) {
			thumbX = 10; //Start at the left edge
			thumbY = screenHeight - thumbHeight - 20; //Start at the bottom edge
			offsetX = 0;
			offsetY = imageHeight - screenHeight;
		}
		repaint();
	}

	/**
	 * Build an interim image stretched in width, then the final image stretched in height and rotated.
	 * @param	image Source page with text drawn on the background color
	 * @param	percent Zoom factor in percent
	 */
	private void scaleBackground(Image image, int percent) {
		int w = image.getWidth();
		int h = image.getHeight();
		int zoomWidth = w * percent / 100;
		int zoomHeight = h * percent / 100;
		// drawImage cannot scale, so the image is stretched in two passes by copying one-pixel
		// columns, then rows, each clipped to its target. For example, at w 240 and 150 percent,
		// target column 3 takes source column 3*240/360 = 2.
		Image interim = Image.createImage(zoomWidth,h);
		Image scaled = Image.createImage(zoomWidth,zoomHeight);
		Graphics temp = interim.getGraphics();
		Graphics g = scaled.getGraphics();
		for (int i = 0; i < zoomWidth; i++) {
			int origin = i * w / zoomWidth;
			temp.setClip(i,0,1,h);
			temp.drawImage(image,i-origin,0,Graphics.TOP | Graphics.LEFT);
		}
		for (int i = 0; i < zoomHeight; i++) {
			int origin = i * h / zoomHeight;
			g.setClip(0,i,zoomWidth,1);
			g.drawImage(interim,0,i-origin, Graphics.TOP | Graphics.LEFT);
		}
		// Rotation is applied last, so scaling always works on the unrotated page.
		backdrop = Image.createImage(scaled,0,0,scaled.getWidth(),scaled.getHeight(),transforms[orientation]);
	}

	/**
	 * Forward through word findings
	 * @param	count Number of word findings to skip over
	 */
	private void skipWords(int count) {
		for (int i = 0; i < count; i++) {
			if (reader.readNextWord() == null) {
				return;
			}
		}
	}

	/**
	 * Step back over words
	 * @param	count Number of word findings you'd like rewound
	 */
	private void rewindWords(int count) {
		for (int i = 0; i < count; i++) {
			if (reader.readPreviousWord() == null) {
				return;
			}
		}
	}

	/**
	 * Read text from a stored bookmark.
	 * @param	fromComboIndex Index of the selected bookmark
	 */
	protected final synchronized void openBookmark(int fromComboIndex) {
		String gotoText = history.getPath(fromComboIndex);
		String backupFile = reader.getPath(); //Save
		long backupPosition = reader.getPosition();
		// If the bookmark is in the file already open, the file is not reopened. If opening fails,
		// the old file and position are restored and the no icon is shown.
		if ((gotoText.compareTo(backupFile) == 0) || reader.open(gotoText)) {
			reader.setPosition(history.getPosition(fromComboIndex));
			// Forward bookmarks store the reader position after the page. Rewinding by the
			// stored word count moves it back to the top of that page.
			if (!history.isBackward(fromComboIndex)) { //Forward bookmark? Adjust read position:
				rewindWords(history.getWordCount(fromComboIndex));
			}
			overlay = 1;
			renderPage(false);
		} else {
			overlay = 2;
			reader.open(backupFile);
			reader.setPosition(backupPosition);
		}
	}

	/**
	 * Find word instances before the current location.
	 * @param	term Text the user is searching for
	 * @param	wordwise Select only whole-word occurrences
	 * @param	matchCase Case-sensitive search option
	 * @return	Success boolean for showing/hiding error symbol
	 */
	protected final synchronized boolean searchBackward(final String term, final boolean wordwise, final boolean matchCase) {
		boolean found = false; 
		String word = new String();
		String textString = null;
		long store_offset = reader.getPosition();
		String match = term;
		if (!matchCase) {
			match = match.toLowerCase();
		}		
		if (wordwise) {
			while ((found == false) && ((word = reader.readPreviousWord()) != null)) {
				if (!matchCase) {
					textString = word.toLowerCase();
				} else {
					textString = word;
				}
				// Words from the reader carry a trailing space, so a whole-word match compares
				// against the term plus a space.
				if (textString.equals(match + ' ')) {
					found = true;
				}
			}
		} else {
			while ((found == false) && ((word = reader.readPreviousWord()) != null)) {
				if (!matchCase) {
					textString = word.toLowerCase();
				} else {
					textString = word;
				}
				if (TextCanvas.containsPrefix(textString,match)) {
					found = true;
				}
			}
		}
		// Reading backwards leaves the reader in front of the matching word, so the new page
		// starts with it and underlines it.
		if (found) { //Yes
			reversed = false; //Forward mode
			renderPage(true);
		} else {
			overlay = 2;
			reader.setPosition(store_offset);
			redrawPage();
		}
		return found;
	}
	
	/**
	 * Search for word instances after the current location.
	 * @param	term Text the user is searching for
	 * @param	wordwise Select only whole-word occurrences
	 * @param	matchCase Case-sensitive search option
	 * @return	Success boolean for showing/hiding error symbol
	 */
	protected final synchronized boolean searchForward(final String term, final boolean wordwise, final boolean matchCase) {
		boolean found = false;
		String word = new String();
		String textString = null;
		long store_offset = reader.getPosition();
		String match = term;
		if (!matchCase) {
			match = match.toLowerCase();
		}		
		if (wordwise) {
			while ((found == false) && ((word = reader.readNextWord()) != null)) {
				if (!matchCase) {
					textString = word.toLowerCase();
				} else {
					textString = word;
				}
				if (textString.equals(match + ' ')) {
					found = true;
				}
			}
		} else {
			while ((found == false) && ((word = reader.readNextWord()) != null)) {
				if (!matchCase) {
					textString = word.toLowerCase();
				} else {
					textString = word;
				}
				if (TextCanvas.containsPrefix(textString,match)) {
					found = true;
				}
			}
		}
		if (found) {
			reversed = false; //Forward mode
			// Reading forwards moves the reader past the match. Backing up by the word's length
			// makes the page start at that word.
			reader.setPosition(reader.getPosition() - word.length()); //Back up before the word
			renderPage(true);
		} else {
			overlay = 2;
			reader.setPosition(store_offset);
			redrawPage();
		}
		return found;
	}
	
	/**
	 * Find word instances from the start of the open file.
	 * @param	term Text the user is searching for
	 * @param	wordwise Select only whole-word occurrences
	 * @param	matchCase Case-sensitive search option
	 * @return	Success boolean for showing/hiding error symbol
	 */
	protected final synchronized boolean searchFromStart(final String term, final boolean wordwise, final boolean matchCase) {
		boolean found = false;
		String word = new String();
		String textString = null;
		long store_offset = reader.getPosition();
		// The search starts at 0, but the old position is kept so it can be restored if nothing is
		// found.
		reader.setPosition(0); //Reset from start
		String match = term;
		if (!matchCase) {
			match = match.toLowerCase();
		}		
		if (wordwise) {
			while ((found == false) && ((word = reader.readNextWord()) != null)) {
				if (!matchCase) {
					textString = word.toLowerCase();
				} else {
					textString = word;
				}
				if (textString.equals(match + ' ')) {
					found = true;
				}
			}
		} else {
			while ((found == false) && ((word = reader.readNextWord()) != null)) {
				if (!matchCase) {
					textString = word.toLowerCase();
				} else {
					textString = word;
				}
				if (TextCanvas.containsPrefix(textString,match)) {
					found = true;
				}
			}
		}
		if (found) {
			reversed = false; //Forward mode
			reader.setPosition(reader.getPosition() - word.length()); //Back up before the word
			renderPage(true);
		} else {
			overlay = 2;
			reader.setPosition(store_offset);
			redrawPage();
		}
		return found;
	}

	/**
	 * Open text from folder listing.
	 * @param	fileName File the user selected in the file list
	 * @return	Success boolean for showing/hiding error symbol
	 */
	protected final synchronized boolean openTextFile(String fileName) {
		boolean didOpen = false;
		String backupFile = reader.getPath(); //Save
		long backupPosition = reader.getPosition();
		// A ".txt" extension is added when missing, and the name is taken from the root. If
		// opening fails, the previous file and position come back.
		if (didOpen = reader.open("/" + TextCanvas.toTextName(fileName))) {
			overlay = 1;
			renderPage(false);
		} else {
			overlay = 2;
			reader.open(backupFile);
			reader.setPosition(backupPosition);
		}
		return didOpen;
	}

	/**
	 * Load the stored colors and layout, then draw from the start of the text.
	 */
	protected final synchronized void loadSettings() {
		backColor = history.getBackground();
		inkColor = history.getForeground();
		barColor = history.getHighlight();
		zoomIndex = history.getSetting(0);
		orientation =  history.getSetting(1);
		scrollSpeed = history.getSetting(2);
		languageIndex = history.getSetting(3);
		alignment = history.getSetting(4);
		fontSizeIndex = history.getSetting(5);
		fontStyleIndex = history.getSetting(6);
		// Settings change the layout, so the text is drawn again from its start.
		reader.setPosition(0);
		renderPage(false);
	}

	/**
	 * Save one of the available options to the settings store
	 */
	private synchronized void saveSetting(int focusIndex) {
		if (focusIndex == 0) {
			history.setLayout(0, zoomIndex);
		} else if (focusIndex == 1) {
			history.setLayout(1, orientation);
		} else if (focusIndex == 2) {
			history.setLayout(2, scrollSpeed);
		} else if (focusIndex == 3) {
			history.setLayout(3, languageIndex);
		} else if (focusIndex == 4) {
			history.setLayout(4, alignment);
		} else if (focusIndex == 5) {
			history.setLayout(5, fontSizeIndex);
		} else if (focusIndex == 6) {
			history.setLayout(6, fontStyleIndex);
		} else {
			history.setBackground(backColor);
			history.setForeground(inkColor);
			history.setHighlight(barColor);
		}
	}

	/**
	 * Change one layout setting, redraw as needed and store it
	 * @param	focusIndex Numeric row that we are editing
	 * @param	toggleValue New selection index
	 */
	protected final synchronized void setSetting(int focusIndex, int toggleValue) {
		if (focusIndex == 0) {
			zoomIndex = toggleValue;
			updateScrollLimits();
		} else if (focusIndex == 1) {
			orientation = toggleValue;
			// Layout changes rewrap the page. In forward mode, the reader is first moved back to
			// the page top, where a backward page leaves it, so the same text starts the new page.
			if (!reversed) {
				rewindWords(lineIndex);
			}
			renderPage(false);
		} else if (focusIndex == 2) {
			scrollSpeed = toggleValue;
		} else if (focusIndex == 3) {
			languageIndex = toggleValue;
		} else if (focusIndex == 4) {
			alignment = toggleValue;
			if (!reversed) {
				rewindWords(lineIndex);
			}
			renderPage(false);
		} else if (focusIndex == 5) {
			fontSizeIndex = toggleValue;
			if (!reversed) {
				rewindWords(lineIndex);
			}
			renderPage(false);
		} else if (focusIndex == 6) {
			fontStyleIndex = toggleValue;
			if (!reversed) {
				rewindWords(lineIndex);
			}
			renderPage(false);
		}
		saveSetting(focusIndex);
	}
	
	/**
	 * Modify color settings.
	 * @param	background Red components of the background, ink and highlight colors
	 * @param	content Green components of the background, ink and highlight colors
	 * @param	highlight Blue components of the background, ink and highlight colors
	 */
	protected final synchronized void setColors(int[] background,int[] content,int[] highlight) {
		// Each argument holds one color channel for all three colors. Index 0 is background, 1 is
		// ink and 2 is highlight.
		backColor[0] = background[0];
		backColor[1] = content[0];
		backColor[2] = highlight[0];
		inkColor[0] = background[1];
		inkColor[1] = content[1];
		inkColor[2] = highlight[1];
		barColor[0] = background[2];
		barColor[1] = content[2];
		barColor[2] = highlight[2];
		redrawPage();
		saveSetting(7); //Any index past the seven layout values stores the colors
	}

	/**
	 * Store a bookmark as 'direction,lineIndex,position,path,line' using the first non-empty line
	 */
	private synchronized void logPosition() {
		int i = 0;
		// The first non-empty line labels the bookmark. If every line is empty, nothing is stored.
		while ((i < lines.length) && (lines[i].compareTo("") == 0)) {
			i++;
		}
		if (i < lines.length) {
			if (!reversed) {
				// "d" marks a forward-mode position and "u" a backward one, so the reader's
				// position is read relative to the correct end of the page.
				history.addMessage("d," + lineIndex + "," + reader.getPosition() + "," + reader.getPath() + "," + lines[i]); //Forward		
			} else {
				history.addMessage("u," + lineIndex + "," + reader.getPosition() + "," + reader.getPath() + "," + lines[i]); //Backwards
			}
		}
	}	

	/** Allocate empty lines for one page. */
	private void allocateLines() {
		// Each call replaces the line array, so its length always matches linesPerPage for the
		// current font and orientation.
		lines = new String[linesPerPage];
		for (int i = 0; i < linesPerPage; i++) {
			lines[i] = new String(); //Clear any on open or redraw
		}
	}

	/** Count the spaces in a line of text
	 * @param	lineOfText A line of text
	 * @return	Number of spaces in the line
	 */
	private static int countSpaces(String lineOfText) {
		int index = 0;
		int wordsOnLine = 0;
		while ((index = lineOfText.indexOf(' ',index)) != -1) {
			index++;
			wordsOnLine++;
		}
		return wordsOnLine;
	}

	/**
	 * Check whether matchPrefix occurs in word (with any number of preceding characters in word).
	 * For example, if word were "dino" and matchPrefix were "ino" then matches would be true.
	 * If matchPrefix were "not", however, then matches would be false.
	 */
	private static boolean containsPrefix(String word,String matchPrefix) {
		boolean matches = false;
		while (true) {
			// This finds matchPrefix anywhere in word by dropping one leading character at a time,
			// until the rest is shorter than matchPrefix.
			if (word.startsWith(matchPrefix)) {
				matches = true;
				break;
			} else if (word.length() < matchPrefix.length()) { // word Not found and word will not be larger.
				break;
			} else {
				word = word.substring(1);
			}
		}
		return matches;
	}

	/**
	 * Truncate long words to screen width.
	 * @param	textFont Current font
	 * @param	word The word that overflows
	 * @param	maxLength Maximum width in pixels
	 * @return	Truncated word with a dot at the end
	 */
	private static String truncateToWidth(Font textFont, String word, int maxLength) {
		String cutString = new String();
		for (int k = 0; k < word.length(); k++) {
			cutString = cutString + word.charAt(k);
			if (textFont.stringWidth(cutString) > maxLength) {
				// The character that caused the overflow is replaced by a dot. An empty word
				// returns an empty string.
				cutString = cutString.substring(0,cutString.length()-1) + '.';
				break;
			} //When the string is too long
		} //loop adding one character at a time
		return cutString;
	}

	/**
	 * Append the .txt extension unless the name already has it
	 * @param	fileName File name with or without the extension .txt
	 */
	private static String toTextName(String fileName) {
		if (fileName.endsWith(".txt")) {
			return fileName;
		} else {
			return fileName + ".txt";
		}
	}

	/** Join the non-empty lines of the page, up to 200 characters **/
	private String buildHistoryText() {
		String lastLines = new String();
		int i = 0;
		for (i = 0; i < lines.length; i++) {
			if (lines[i].compareTo("") != 0) {
				lastLines += lines[i] + " ";
				// The text is cut at 200 characters, so the saved text never exceeds that length.
				if (lastLines.length() > 200) {
					lastLines = lastLines.substring(0,200);
					break;
				}
			}
		}
		return lastLines;
	}
	
}
