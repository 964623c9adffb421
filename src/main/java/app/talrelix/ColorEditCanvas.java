/*
 * Lets the user edit the three stored RGB colours (background, foreground and highlight, in that
 * order from the settings) one channel at a time. loadColors copies the settings into three
 * per-channel arrays indexed by colour slot. keyPressed changes them in steps of 16, and paint
 * draws labels, one bar per channel of the selected slot and a preview swatch from the same
 * arrays. Apply passes the arrays to the midlet, and every command except exit then reloads them
 * from the settings.
 */
package app.talrelix;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Two selectors share the level arrays: selectedColor picks the slot (the index into each array)
 * and selectedRow picks the channel, 0 red, 1 green, 2 blue.
 */
final class ColorEditCanvas extends Canvas implements CommandListener {

    /* The parent midlet. */
    private MidletTalrelix midlet;

    /* The settings store. */
    private SettingsStore settings;

    /* Application Menu. */
    private MenuLoader menu;

    /* The main exit command. */
    private Command exitCommand;

    /* The editor apply command. */
    private Command applyCommand;

    /* The back command. */
    private Command backCommand;

    /* The setup command. */
    private Command setupCommand;

    /* The axis labels. */
    private String[] labels = new String[3];

    /* Screen width and height. */
    private int width, height;

    /* Horizontal width for color bars. */
    private int barMaxWidth;

    /* Color levels. */
    private int[] redLevels = { 255, 0, 0 };
    private int[] greenLevels = { 255, 0, 128 };
    private int[] blueLevels = { 255, 0, 255 };

    /* Indexes for selection buttons. */
    private int selectedColor = 0;
    /**
     * selectedRow is also the bar that paint frames; the wrap in keyPressed keeps it in 0..2.
     */
    private int selectedRow = 0;

    ColorEditCanvas(final MidletTalrelix midlet, final SettingsStore settings, final MenuLoader menu) {
        /* Set the parent midlet reference. */
        this.midlet = midlet;
        this.settings = settings;
        this.menu = menu;
        // initSize must run before paint reads width, height and barMaxWidth, and loadColors needs
        // the settings reference assigned just above.
        this.initSize();
        this.loadColors();
        this.initUi();
        this.setCommandListener(this);
    }

    private void initSize() {
        this.width = this.getWidth();
        this.height = this.getHeight();
        // On a 176-pixel screen a full bar is 146 pixels long and runs from x 15 to 161, inside an
        // outline that ends at 166.
        this.barMaxWidth = this.width - 30;
    }

    protected final void removeCommands() {
        this.removeCommand(exitCommand);
        this.removeCommand(applyCommand);
        this.removeCommand(backCommand);
        this.removeCommand(setupCommand);
    }

    protected final void initUi() {

        // The labels name the three colour slots and are indexed like selectedColor.
        this.labels[0] = this.menu.getText(54);
        this.labels[1] = this.menu.getText(55);
        this.labels[2] = this.menu.getText(56);

        /* Init commands. */
        exitCommand = new Command(this.menu.getText(17), Command.EXIT, 1);
        this.addCommand(exitCommand);

        applyCommand = new Command(this.menu.getText(53), Command.SCREEN, 1);
        this.addCommand(applyCommand);

        backCommand = new Command(this.menu.getText(15), Command.SCREEN, 2);
        this.addCommand(backCommand);

        setupCommand = new Command(this.menu.getText(16), Command.SCREEN, 3);
        this.addCommand(setupCommand);

        /* Set the handler of command events. */
        this.setCommandListener(this);
    }

    protected final void loadColors() {

        int[] bg;
        int[] fg;
        int[] hl;

        /* Get current colors. */
        bg = this.settings.getBackground();
        fg = this.settings.getForeground();
        hl = this.settings.getHighlight();

        /* Fill the internal arrays of R/G/B levels. */
        this.redLevels[0] = bg[0];
        this.redLevels[1] = fg[0];
        this.redLevels[2] = hl[0];
        this.greenLevels[0] = bg[1];
        this.greenLevels[1] = fg[1];
        this.greenLevels[2] = hl[1];
        this.blueLevels[0] = bg[2];
        this.blueLevels[1] = fg[2];
        this.blueLevels[2] = hl[2];
    }

    public final void commandAction(final Command c, final Displayable d) {

        /* Handle actions for commands. */
        if (c == this.exitCommand) {
            // Exit returns before the reload that follows the other commands.
            this.midlet.destroyApp(false);
            this.midlet.notifyDestroyed();
        } else {
            // After apply, back or setup, the levels are reloaded from the settings, so edits not
            // held there at that point are dropped.
            if (c == this.applyCommand) {

                this.midlet.setColors(this.redLevels, this.greenLevels, this.blueLevels);
                /* Go to editor screen. */
                this.midlet.showEditor();

            } else if (c == this.backCommand) {
                /* Go to main screen. */
                this.midlet.showMainMenu();
            } else if (c == this.setupCommand) {
                /* Go to setup screen. */
                this.midlet.showSetupMenu();
            }
            /* Reload current colors. */
            this.loadColors();
        }
    }

    protected final void paint(final Graphics g) {

        /* Clear the screen. */
        g.setColor(0xffffff);
        g.fillRect(0, 0, this.width, this.height);

        int i = 0;
        final int textStartX = 10;
        /* The initial Y offset of painted labels. */
        final int textStartY = 0;
        /* Get the font params. */
        Font font = g.getFont();
        // This shadows the screen width field: it is the pixel width of the first label and sets
        // the underline length for whichever label is selected.
        final int width = font.stringWidth(this.labels[0]);
        /* The height of the selection rectangle. */
        final int rectHeight = font.getHeight();

        for (i = 0; i <= 2; i++) {

            /* Set the default label color. */
            g.setColor(0, 0, 0);

            /* Highlight selected color. */
            if (i == this.selectedColor) {
                /* Set the hightlight color. */
                g.setColor(255, 0, 0);

                // The selected label is underlined at the bottom of its text row, with a stroke
                // rising 10 pixels to the right as a pointer.
                g.drawLine(textStartX, (i + 1) * rectHeight, textStartX + width, (i + 1) * rectHeight);
                g.drawLine(textStartX + width, (i + 1) * rectHeight, textStartX + width + 10, (i + 1) * rectHeight - 10);
            }
            // Labels stack one font height apart from the top, while the bars below use a fixed
            // 20-pixel pitch starting at y 60 for red.
            g.drawString(this.labels[i], textStartX, textStartY + i * rectHeight, Graphics.TOP | Graphics.LEFT);

            /* Draw the rectangle for colors. */
            if (i == 0) {
                g.setColor(255, 0, 0);
                g.drawRect(10, (i + 3) * 20, this.width - 20, 10);
                /* Fill the rectangle part colored. */
                g.fillRect(15, (i + 4) * 20 - 17, 100 * this.redLevels[this.selectedColor] / 255 * this.barMaxWidth / 100, 5);
            } else if (i == 1) {
                g.setColor(0, 255, 0);
                g.drawRect(10, (i + 3) * 20, this.width - 20, 10);
                /* Fill the rectangle part colored. */
                g.fillRect(15, (i + 4) * 20 - 17, 100 * this.greenLevels[this.selectedColor] / 255 * this.barMaxWidth / 100, 5);
            } else {
                g.setColor(0, 0, 255);
                g.drawRect(10, (i + 3) * 20, this.width - 20, 10);
                /* Fill the rectangle part colored. */
                g.fillRect(15, (i + 4) * 20 - 17, 100 * this.blueLevels[this.selectedColor] / 255 * this.barMaxWidth / 100, 5);
            }
        }

        /* Preview of the selected color. */
        g.setColor(0, 0, 0);
        // The swatch is sized from the font height (two heights wide, three tall) and is placed at
        // the top right, with its fill drawn one pixel inside this outline.
        g.drawRect(this.width - 2 * rectHeight - 6, 4, 2 * rectHeight - 4, 3 * rectHeight - 4);
        g.setColor(this.redLevels[this.selectedColor], this.greenLevels[this.selectedColor], this.blueLevels[this.selectedColor]);
        g.fillRect(this.width - 2 * rectHeight - 5, 5, 2 * rectHeight - 5, 3 * rectHeight - 5);

        /* Draw selection rectangle around the selected bar. */
        g.setColor(0, 0, 0);
        // The loop leaves i at 3, so this frames the bar at y (3+selectedRow)*20, the same outline
        // drawn for that channel; the second rectangle, one pixel larger on each side, thickens
        // the frame.
        g.drawRect(10, (i + this.selectedRow) * 20, this.width - 20, 10);
        g.drawRect(9, (i + this.selectedRow) * 20 - 1, this.width - 18, 12);
        
    }
    
    protected final void keyPressed(final int key) {

        /* Get virtual key code. */
        int keyCode = this.getGameAction(key);

        /* Increase the level on the selected row. */
        if (keyCode == Canvas.RIGHT) {
            if (this.selectedRow == 0) {
                // The clamp keeps levels in 0..255: 240 plus 16 becomes 255, and one LEFT step
                // from there gives 239, so after a clamp the values are no longer multiples of 16.
                this.redLevels[this.selectedColor] += 16;
                if (this.redLevels[this.selectedColor] > 255) {
                    this.redLevels[this.selectedColor] = 255;
                }
            } else if (this.selectedRow == 1) {
                this.greenLevels[this.selectedColor] += 16;
                if (this.greenLevels[this.selectedColor] > 255) {
                    this.greenLevels[this.selectedColor] = 255;
                }
            } else if (this.selectedRow == 2) {
                this.blueLevels[this.selectedColor] += 16;
                if (this.blueLevels[this.selectedColor] > 255) {
                    this.blueLevels[this.selectedColor] = 255;
                }
            }
        } else if (keyCode == Canvas.LEFT) {
            if (this.selectedRow == 0) {
                this.redLevels[this.selectedColor] -= 16;
                if (this.redLevels[this.selectedColor] < 0) {
                    this.redLevels[this.selectedColor] = 0;
                }
            } else if (this.selectedRow == 1) {
                this.greenLevels[this.selectedColor] -= 16;
                if (this.greenLevels[this.selectedColor] < 0) {
                    this.greenLevels[this.selectedColor] = 0;
                }
            } else if (this.selectedRow == 2) {
                this.blueLevels[this.selectedColor] -= 16;
                if (this.blueLevels[this.selectedColor] < 0) {
                    this.blueLevels[this.selectedColor] = 0;
                }
            }
        } else if (keyCode == Canvas.UP) {
            // The post-decrement tests the old row: from 0 it wraps to 2, otherwise it moves up
            // one bar.
            if (selectedRow-- == 0) {
              /* Go to last item. */
              selectedRow = 2;
            }
        } else if (keyCode == Canvas.DOWN) {
            // From row 2 this wraps to 0.
            if (selectedRow++ == 2) {
              /* Go to first item. */
              selectedRow = 0;
            }
        } else if (keyCode == Canvas.FIRE) {
            // FIRE cycles the slot 0, 1, 2 and back to 0, then restarts on the red row.
            if (selectedColor++ == 2) {
              selectedColor = 0;
            }
            selectedRow = 0;
        } 
        
        /* Update the view. */
        this.repaint();
    }

}
