/*
 * Each test restarts the MIDlet with Phone.start, which deletes its record store first, then
 * drives it by main-menu index, key and command label, and reads the reader's state back through
 * Phone. Pages are compared as words joined by single spaces, so where wrapping breaks lines never
 * matters, only the order of words. The main-menu indexes used here are 0 Read, 2 Open file, 3
 * Find, 4 bookmarks, 5 the slash text form and 6 About, so reordering that menu breaks these
 * tests.
 */
package app.talrelix;

import static app.talrelix.Phone.words;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

/** The reading jobs, each started from the main menu. */
public class ReadingTest {

    /**
     * Loaded once, in the same single-spaced form as Phone.words gives, so startsWith checks
     * against a page line up.
     */
    private static final String TEXT = Phone.text("/file.txt");

    @Test
    public void readPagesOnAndBackAndMovesByALine() {
        Phone.start();
        Phone.choose(0);
        String[] first = Phone.page();
        assertTrue(TEXT.startsWith(words(first)));
        Phone.key(Canvas.DOWN);
        // DOWN moves by one line: the old second line becomes the top one.
        assertEquals(first[1], Phone.page()[0]);
        Phone.key(Canvas.UP);
        String top = words(Phone.page());
        assertTrue(TEXT.startsWith(top));
        // Key 3 pages on. The next page must continue the first word for word, with nothing
        // skipped or repeated, which the joined startsWith checks.
        Phone.key(Canvas.KEY_NUM3);
        String next = words(Phone.page());
        assertTrue(TEXT.startsWith(top + " " + next));
        Phone.key(Canvas.KEY_NUM1);
        // Key 1 pages back to exactly the earlier page.
        assertEquals(top, words(Phone.page()));
    }

    @Test
    public void pagesOnAndBackThroughATextWithCrLfLineEnds() {
        Phone.start();
        // The name is given without its extension; the reader opens crlf.txt, whose \r\n ends
        // Phone.text folds into spaces like any other whitespace.
        Phone.openFile("crlf");
        String first = words(Phone.page());
        Phone.key(Canvas.KEY_NUM3);
        String next = words(Phone.page());
        assertTrue(Phone.text("/crlf.txt").startsWith(first + " " + next));
        Phone.key(Canvas.KEY_NUM1);
        assertEquals(first, words(Phone.page()));
        // Paging on again after paging back must give the same second page, so back and on stay
        // symmetric over CRLF text.
        Phone.key(Canvas.KEY_NUM3);
        assertEquals(next, words(Phone.page()));
    }

    @Test
    public void findFromStartThenNextAndNoMatchKeepsThePage() throws Exception {
        MidletTalrelix midlet = Phone.start();
        // A find that ends at once, before the splash thread has started, must still end the splash.
        Method showSplash = MidletTalrelix.class.getDeclaredMethod("showSplash", boolean.class, boolean.class);
        showSplash.setAccessible(true);
        showSplash.invoke(midlet, true, false);
        ((SplashCanvas) Phone.field(midlet, "splashCanvas")).setRunning(false);
        assertTrue(TEXT.startsWith(words(Phone.page())));
        // Mode 0 searches from the start of the text.
        find(0, "notebook");
        String found = words(Phone.page());
        assertTrue(found.startsWith("notebook "));
        // The page must begin at the first whole-word match. For "a notebook b", indexOf("
        // notebook ") is 1, and 1 + 1 = 2 is where the word itself starts.
        assertEquals(TEXT.indexOf(" notebook ") + 1, TEXT.indexOf(found));
        // Mode 1 finds the next match, which must lie past the end of the first found page.
        find(1, "notebook");
        String next = words(Phone.page());
        assertTrue(next.startsWith("notebook "));
        assertTrue(TEXT.indexOf(next) > TEXT.indexOf(found) + found.length());
        // No match for the term leaves the page as it was.
        find(2, "zzz");
        assertEquals(next, words(Phone.page()));
    }

    /**
     * Find form layout: item 1 is the mode group and item 2 the term field.
     */
    private static void find(int mode, String term) {
        Phone.toMainMenu();
        Phone.choose(3);
        Form form = (Form) Phone.current();
        ((ChoiceGroup) form.get(1)).setSelectedIndex(mode, true);
        ((TextField) form.get(2)).setString(term);
        Phone.press("Find");
    }

    @Test
    public void bookmarksAreListedOpenedAndDeleted() {
        Phone.start();
        Phone.choose(0);
        Phone.key(Canvas.KEY_NUM3);
        String[] marked = Phone.page();
        Phone.press("Bookmark");
        // Bookmarking the same page twice keeps two entries.
        Phone.press("Bookmark");
        Phone.key(Canvas.KEY_NUM3);
        Phone.key(Canvas.KEY_NUM1);
        Phone.press("Menu");
        Phone.choose(4);
        ChoiceGroup saved = (ChoiceGroup) ((Form) Phone.current()).get(0);
        assertEquals(2, saved.size());
        // The first entry's label holds its number, the page's first line in quotes with "..." and
        // the file name in brackets.
        assertEquals(" 1. \"" + marked[0] + "...\" [file.txt]", saved.getString(0));
        Phone.press("Open");
        assertEquals(words(marked), words(Phone.page()));
        Phone.press("Menu");
        Phone.choose(4);
        // Delete removes the selected entry; Delete all then empties the list and shows a "No
        // bookmarks" item.
        Phone.press("Delete");
        assertEquals(1, ((ChoiceGroup) ((Form) Phone.current()).get(0)).size());
        Phone.press("Delete all");
        Form none = (Form) Phone.current();
        assertEquals(0, ((ChoiceGroup) none.get(0)).size());
        assertEquals("No bookmarks", ((StringItem) none.get(1)).getText());
        // Open with no bookmarks leaves the same form shown.
        Phone.press("Open");
        assertSame(none, Phone.current());
    }

    @Test
    public void openFileByNameKeepsRecentNames() {
        Phone.start();
        Phone.choose(0);
        Phone.key(Canvas.KEY_NUM3);
        Phone.key(Canvas.KEY_NUM1);
        Phone.openFile("second");
        String shown = words(Phone.page());
        assertEquals(Phone.text("/second.txt"), shown);
        // A name with no resource behind it leaves the reader on the page it had.
        Phone.openFile("missing");
        assertEquals(shown, words(Phone.page()));
        Phone.openFile("file.txt");
        Phone.openFile("second.txt");
        Phone.toMainMenu();
        Phone.choose(2);
        Form open = (Form) Phone.current();
        // Only the two names that opened are listed after the first three items: "missing" is not
        // listed, and second.txt appears once although opened twice.
        assertEquals(5, open.size());
        assertEquals("file.txt", ((StringItem) open.get(3)).getText());
        assertEquals("second.txt", ((StringItem) open.get(4)).getText());
        // Activating a recent name copies it into the name field.
        Phone.activate(open.get(4));
        assertEquals("second.txt", ((TextField) open.get(0)).getString());
    }

    @Test
    public void textShowsALineForEachPartBetweenSlashes() {
        Phone.start();
        Phone.choose(5);
        Form form = (Form) Phone.current();
        ((TextField) form.get(0)).setString("one/two/three");
        Phone.activate(form.get(1));
        TextCanvas reader = (TextCanvas) Phone.waitFor(TextCanvas.class);
        String[] lines = (String[]) Phone.field(reader, "slashLines");
        assertEquals("one two three", words(lines));
        assertEquals("three", lines[2]);
        StringBuffer parts = new StringBuffer("0");
        // 50 parts, the digits 0 to 9 repeating, so the lines run past one screen.
        for (int i = 1; i < 50; i++) {
            parts.append('/').append(i % 10);
        }
        ((TextField) form.get(0)).setString(parts.toString());
        Phone.activate(form.get(1));
        lines = (String[]) Phone.field(reader, "slashLines");
        assertEquals("0 1 2", words(new String[] { lines[0], lines[1], lines[2] }));
        // The star key leaves the slash-line view.
        Phone.key(Canvas.KEY_STAR);
        assertFalse(((Boolean) Phone.field(reader, "showingSlashLines")).booleanValue());
    }

    @Test
    public void sendsThePageAsSms() {
        Phone.start();
        Phone.choose(0);
        String page = words(Phone.page());
        Phone.press("Send");
        Form sms = (Form) Phone.waitFor(SmsForm.class);
        TextField number = (TextField) sms.get(0);
        String message = ((TextField) sms.get(1)).getString();
        // The Send form starts with a number prefix and a message cut to at most 200 characters
        // from the start of the page.
        assertEquals("+40", number.getString());
        assertTrue(message.length() <= 200);
        assertTrue(page.startsWith(words(new String[] { message })));
        // Sending goes through the sms connection, which prints "SMS to number: text" on standard
        // output, so output is captured here and restored in finally for the tests that follow.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            // An empty number makes the send fail: an Alert is shown, and dismissing it returns to
            // the Send form.
            number.setString("");
            Phone.press("Send");
            Phone.display().commandAction(Alert.DISMISS_COMMAND, Phone.waitFor(Alert.class));
            Phone.waitFor(SmsForm.class);
            number.setString("+40700111222");
            Phone.press("Send");
            Phone.waitFor(TextCanvas.class);
        } finally {
            System.setOut(out);
        }
        Phone.assertShown("SMS to +40700111222: " + message, printed.toString());
        Phone.press("Send");
        Phone.waitFor(SmsForm.class);
        // The Setup command on the Send form opens the screen titled Setup.
        Phone.press("Setup");
        assertEquals("Setup", Phone.current().getTitle());
    }

    @Test
    public void aboutShowsWhatTheProgramDoes() {
        Phone.start();
        Phone.choose(6);
        Form about = (Form) Phone.current();
        assertEquals("About", about.getTitle());
        Phone.assertShown("shows a text page by page", ((StringItem) about.get(0)).getText());
    }
}
