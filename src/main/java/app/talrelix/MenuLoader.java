package app.talrelix;

import java.io.IOException;
import java.io.InputStream;

/**
 * Loads translated UI strings from a language resource. Callers use fixed numeric indexes, so
 * every language file needs the same line order.
 */
final class MenuLoader {

    /* The input stream. */
    private InputStream menuInputStream = null;

    /* The menu entries in current language. */
    private String[] items;

    /* Language resource file names. */
    protected static final String[] LANGUAGE_FILES = { "rom.lng", "eng.lng", "ita.lng" };

    /**
     * menuIndex must be 0..2, or the array lookup throws.
     */
    protected final boolean selectLanguage(final int menuIndex) {
        /* Close the stream if open. */
        this.closeStream();

        /* Open input stream for menu resource. */
        menuInputStream = this.openResource("/lng/" + LANGUAGE_FILES[menuIndex]);

        if (this.menuInputStream == null) {
            return false;
        }

        return true;
    }

    private InputStream openResource(final String resource) {
        return this.getClass().getResourceAsStream(resource);
    }

    private void closeStream() {
        try {
            if (this.menuInputStream != null) {
                this.menuInputStream.close();
            }
        } catch (IOException ioe) {
            System.out.println("Exception: ioe (close stream menu)");
            System.out.println(ioe.getMessage());
        }
    }

    /**
     * The first line gives the item count. Throws if the stream is null or that line is not a
     * number.
     */
    protected final void loadTexts() {

        /* The number of listed menu items. */
        int noItems;

        /* The first line of menu resource file is the number of items. */
        noItems = Integer.parseInt(this.readLine());

        /* Allocate entries for menu. */
        items = new String[noItems];

        /* Read one by one the menu items. */
        for (int i = 0; i < noItems; i++) {
            items[i] = this.readLine();
        }

        /* Every text is loaded: release the stream. */
        this.closeStream();
    }

    private String readLine() {

        /* The read char. */
        int c;

        /* The string described by menu item. */
        String entry = new String();

        /* The currently parsed char. */
        char current;

        try {
            /* Read a line for the menu. */
            while ((c = this.menuInputStream.read()) != -1) {

                /* Generate the String that contains chars on a line. */
                current = (char) c;

                /* Avoid \r and stop at \n. */
                if (current == '\r') {
                    /* Step over \r. */
                    continue;
                }

                if (current == '\n') {
                    /* Last char on line reached. */
                    break;
                }

                /* Append current char at the end of the current line. */
                entry = entry + current;
            }
        } catch (IOException ioe) {
            System.out.println("Exception: ioe (read line menu)");
            System.out.println(ioe.getMessage());
        }

        // Only the text after the first comma on each line is kept; a line without a comma is kept
        // whole. A line with only a leading number is parsed directly, because its indexOf gives
        // -1+1=0.
        if (entry.compareTo("") != 0) {
            /* Extract the menu entry name. */
            entry = entry.substring(entry.indexOf(',') + 1);
        }
        /* Return the built entry for menu. */
        return entry;
    }

    /* Returns a reference to a string in given language. */
    protected final String getText(final int index) {
        // No bounds check; an index past the loaded count throws.
        return this.items[index];
    }

}
