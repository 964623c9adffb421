package app.talrelix;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

/** Drives the MIDlet in MicroEmulator's headless host, as a user does with soft keys and keys. */
final class Phone {

    /**
     * Set by the first start only; every later start reuses that host, so tests in one run share
     * its record stores in memory.
     */
    private static boolean hostStarted;

    private Phone() {
    }

    /** Starts the MIDlet afresh with an empty record store, and waits for its main menu. */
    static MidletTalrelix start() {
        return start(true);
    }

    /**
     * Ends the MIDlet running, as its Exit command does, and starts it again in the same host,
     * which keeps its record stores in memory; clean deletes the MIDlet's store first.
     */
    static MidletTalrelix start(boolean clean) {
        if (!hostStarted) {
            hostStarted = true;
            Headless.main(new String[] { "--usesystemclassloader", "app.talrelix.MidletTalrelix" });
        } else {
            if (MIDletBridge.getCurrentMIDlet() instanceof MidletTalrelix) {
                MidletTalrelix running = (MidletTalrelix) MIDletBridge.getCurrentMIDlet();
                // destroyApp runs before notifyDestroyed, in the order the Exit command uses, so
                // the MIDlet can store its state before it ends.
                running.destroyApp(false);
                running.notifyDestroyed();
            }
            if (clean) {
                try {
                    // Deleting the store gives the next start the defaults; on a first run there
                    // is no store yet, and the exception that raises is ignored.
                    RecordStore.deleteRecordStore("djkmicronew");
                } catch (RecordStoreException e) {
                    // none yet
                }
            }
            ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        }
        MidletTalrelix midlet = (MidletTalrelix) MIDletBridge.getCurrentMIDlet();
        // Waits up to 150 × 100 ms = 15 s while the splash plays, until the menu object itself is
        // shown.
        for (int i = 0; i < 150 && current() != field(midlet, "mainList"); i++) {
            sleep(100);
        }
        assertTrue("no main menu", current() == field(midlet, "mainList"));
        return midlet;
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    static Displayable current() {
        return display().getCurrent();
    }

    /** Waits up to 15 s for a screen of the given type, and returns it. */
    static Displayable waitFor(Class type) {
        // 150 tries 100 ms apart, 15 s in all.
        for (int i = 0; i < 150; i++) {
            Displayable shown = current();
            if (type.isInstance(shown)) {
                return shown;
            }
            sleep(100);
        }
        fail("no " + type.getName() + " shown; the screen is " + current());
        // Not reached, since fail throws; the compiler still needs a return.
        return null;
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** Fires the command with that label on the screen shown; null: the list's select command. */
    static void press(String label) {
        Displayable screen = current();
        Vector commands = display().getCurrentUI().getCommandsUI();
        for (int i = 0; i < commands.size(); i++) {
            Command command = ((CommandUI) commands.elementAt(i)).getCommand();
            // With a null label, the first non-Exit command of priority 1 counts as the select
            // command, so the order of the commands decides which one fires.
            if (label == null ? command.getCommandType() != Command.EXIT && command.getPriority() == 1 : command.getLabel().equals(label)) {
                display().commandAction(command, screen);
                // Gives the MIDlet time to change screens before the caller reads current().
                sleep(200);
                return;
            }
        }
        fail("no command " + label + " on " + screen);
    }

    /** Goes to the main menu with the Menu command, unless it is shown. */
    static void toMainMenu() {
        // Any List counts as the main menu, so on another list screen this presses nothing.
        if (!(current() instanceof List)) {
            press("Menu");
        }
    }

    /** Opens a text by name from the main menu's Open file form, and returns that form. */
    static Form openFile(String name) {
        toMainMenu();
        // Entry 2 of the main menu is Open file; its item 0 is the name field and item 1 the item
        // that opens it.
        choose(2);
        Form open = (Form) current();
        ((TextField) open.get(0)).setString(name);
        activate(open.get(1));
        return open;
    }

    /** Chooses entry i of the list shown, as the select key does. */
    static void choose(int index) {
        ((List) current()).setSelectedIndex(index, true);
        press(null);
    }

    /** Presses a phone key: a key code, or a game action such as Canvas.RIGHT. */
    static void key(int keyOrAction) {
        Canvas canvas = (Canvas) current();
        int code = keyOrAction;
        // The game action constants are small numbers (UP is 1, FIRE is 8), so they never clash
        // with KEY_NUM0–KEY_NUM9 (48–57), KEY_STAR or KEY_POUND.
        if (keyOrAction == Canvas.UP || keyOrAction == Canvas.DOWN || keyOrAction == Canvas.LEFT || keyOrAction == Canvas.RIGHT
                || keyOrAction == Canvas.FIRE) {
            code = canvas.getKeyCode(keyOrAction);
        }
        display().keyPressed(code);
        sleep(100);
    }

    /** Reads a private field, as the screen shows it. */
    static Object field(Object owner, String name) {
        // getDeclaredField sees only one class's own fields, so the search climbs superclasses;
        // the field nearest the runtime class wins.
        for (Class type = owner.getClass(); type != null; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(owner);
            } catch (NoSuchFieldException e) {
                continue;
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        }
        throw new IllegalArgumentException(name);
    }

    /** Activates a form item, as the select key does on it: its default command. */
    static void activate(Item item) {
        ((ItemCommandListener) field(item, "commandListener")).commandAction((Command) field(item, "defaultCommand"), item);
        sleep(200);
    }

    /** The lines of the page the reader shows. */
    static String[] page() {
        TextCanvas reader = (TextCanvas) waitFor(TextCanvas.class);
        // The copy keeps this page for the caller after the reader fills in the next one.
        return (String[]) ((String[]) field(reader, "lines")).clone();
    }

    /** The page drawn by the reader shown, as the screen shows it before panning. */
    static Image drawn() {
        return (Image) field(waitFor(TextCanvas.class), "backdrop");
    }

    /** The box {left, top, right, bottom} of the pixels that differ from the top left one. */
    static int[] ink(Image image) {
        int width = image.getWidth();
        int height = image.getHeight();
        int[] pixels = new int[width * height];
        image.getRGB(pixels, 0, width, 0, 0, width, height);
        // The box starts inverted, so an image of one colour gives {width, height, -1, -1}.
        // Example: in a 10-pixel-wide image, one differing pixel at index 23 gives {3, 2, 3, 2}.
        int[] box = { width, height, -1, -1 };
        for (int i = 0; i < pixels.length; i++) {
            if (pixels[i] != pixels[0]) {
                box[0] = Math.min(box[0], i % width);
                box[1] = Math.min(box[1], i / width);
                box[2] = Math.max(box[2], i % width);
                box[3] = Math.max(box[3], i / width);
            }
        }
        return box;
    }

    /** The words of lines, one space apart. */
    static String words(String[] lines) {
        StringBuffer all = new StringBuffer();
        for (int i = 0; i < lines.length; i++) {
            all.append(lines[i]).append(' ');
        }
        // Line breaks and runs of blanks turn into single spaces, so pages compare by words alone;
        // an empty array gives "".
        return all.toString().trim().replaceAll("\\s+", " ");
    }

    /** The words of a text resource, one space apart. */
    static String text(String resource) {
        try {
            InputStream in = Phone.class.getResourceAsStream(resource);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            for (int c = in.read(); c != -1; c = in.read()) {
                bytes.write(c);
            }
            return words(new String[] { bytes.toString("US-ASCII") });
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    static void assertShown(String expected, String actual) {
        // A substring test, so other printed output around the expected text does no harm.
        assertTrue("expected [" + expected + "] in [" + actual + "]", actual.indexOf(expected) >= 0);
    }
}
