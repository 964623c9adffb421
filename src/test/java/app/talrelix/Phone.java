package app.talrelix;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

/** Drives the MIDlet in MicroEmulator's headless host, as a user does with soft keys and keys. */
final class Phone {

    private static boolean hostStarted;

    private Phone() {
    }

    /** Starts the MIDlet (again, after an Exit) and waits for the main menu. */
    static MidletTalrelix start() {
        if (!hostStarted) {
            hostStarted = true;
            Headless.main(new String[] { "--usesystemclassloader", "app.talrelix.MidletTalrelix" });
        } else if (!(MIDletBridge.getCurrentMIDlet() instanceof MidletTalrelix)) {
            ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        }
        MidletTalrelix midlet = (MidletTalrelix) MIDletBridge.getCurrentMIDlet();
        if (!(current() instanceof List)) {
            waitFor(List.class);
        }
        midlet.showMainMenu();
        waitFor(List.class);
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
        for (int i = 0; i < 150; i++) {
            Displayable shown = current();
            if (type.isInstance(shown)) {
                return shown;
            }
            sleep(100);
        }
        fail("no " + type.getName() + " shown; the screen is " + current());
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
            if (label == null ? command.getCommandType() != Command.EXIT && command.getPriority() == 1 : command.getLabel().equals(label)) {
                display().commandAction(command, screen);
                sleep(200);
                return;
            }
        }
        fail("no command " + label + " on " + screen);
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
        if (keyOrAction == Canvas.UP || keyOrAction == Canvas.DOWN || keyOrAction == Canvas.LEFT || keyOrAction == Canvas.RIGHT
                || keyOrAction == Canvas.FIRE) {
            code = canvas.getKeyCode(keyOrAction);
        }
        display().keyPressed(code);
        sleep(100);
    }

    /** Reads a private field, as the screen shows it. */
    static Object field(Object owner, String name) {
        try {
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** The lines of the page the reader shows. */
    static String[] page() {
        TextCanvas reader = (TextCanvas) waitFor(TextCanvas.class);
        return (String[]) field(reader, "lines");
    }

    static void assertShown(String expected, String actual) {
        assertTrue("expected [" + expected + "] in [" + actual + "]", actual.indexOf(expected) >= 0);
    }
}
