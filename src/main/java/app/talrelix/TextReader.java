package app.talrelix;

import java.io.IOException;
import java.io.InputStream;

final class TextReader {

    /* The textual resource to open. */
    private InputStream stream;
    private String path;

    /* The position of parsing in stream. */
    private long position;

    /* The opened file is valid. */
    private boolean valid = true;

    /**
     * Opens the fixed resource at once; valid records whether that resource was found.
     */
    TextReader() {
        path = new String();
        position = 0;
        valid = open("/file.txt");
    }

    protected final boolean open(final String path) {

        /* Set the textual resource. */
        this.path = path;

        /* Set the stream position to beginning. */
        this.position = 0;

        this.closeStream();
        this.stream = openStream();

        if (this.stream == null) {
            return false;
        }

        return true;
    }

    private InputStream openStream() {
        return this.getClass().getResourceAsStream(this.path);
    }

    private void closeStream() {
        try {
            /* Close the stream if open. */
            if (this.stream != null) {
                this.stream.close();
            }
        } catch (IOException ioe) {
            System.out.println("Exception: ioe (close stream reader)");
            System.out.println(ioe.getMessage());
        }
    }

    private boolean skipBytes(final long n) {
        try {
            stream.skip(n);
        } catch (IOException ioe) {
            System.out.println("Exception: ioe (skyp stream reader)");
            System.out.println(ioe.getMessage());
            return false;
        }

        return true;
    }

    /**
     * Streams from getResourceAsStream cannot seek, so moving means reopening at the start and
     * skipping forward. skip may skip fewer bytes than asked, and that is not checked.
     */
    private boolean reopenAt(final long last) {
        this.closeStream();
        this.stream = this.openStream();

        return this.skipBytes(last);
    }

    protected final void setPosition(final long position) {
        this.position = position;
    }

    protected final long getPosition() {
        if (this.position < 0) {
            return -1;
        }
        return this.position;
    }

    protected final boolean isValid() {
        return this.valid;
    }

    protected final String getPath() {
        return this.path;
    }

    /**
     * Reads from the saved position. Spaces, tabs, newlines, CR, FF and BS end a word. Returns the
     * word plus a space, or null at end of stream.
     */
    protected final String readNextWord() {

        /* The buffer for the output string. */
        String buf = new String();

        /* The last byte read from the stream. */
        int c = 0;

        /* Try to read chars from the source stream. */
        try {
            if (!reopenAt(this.position)) {
                return null;
            }

            /* Parse it byte by byte. */
            while ((c = stream.read()) != -1) {

                // Counts every byte, separators included, so position always ends just past the
                // byte that ended the word.
                this.position++;

                /* Set the current char for parsing. */
                char currentChar = (char) c;

                // Linefeed, CR, FF and BS are word separators, so a word and the byte that ends it
                // span its length plus one, which callers step back and forth by.
                if (currentChar == '\n' || currentChar == '\r' || currentChar == '\f' || currentChar == '\b') {
                    /* If no chars read up, it means that it's an empty line. */
                    if (!buf.equals("")) {
                        break;
                    }
                    /* Go to next byte. */
                    continue;
                }

                /* Character word separators. */
                if (currentChar == ' ' || currentChar == '\t') {
                    /* Word found! */
                    if (!buf.equals("")) {
                        break;
                    }
                    /* Go to next byte. */
                    continue;
                }

                /* Write the char to the word buffer. */
                buf = buf + currentChar;

            }
        } catch (IOException ioe) {

            System.out.println(ioe.getMessage());
            System.out.println("Exception: ioe (read stream reader - next)");
        }

        // A word that runs to the end of the stream with no separator after it is still returned;
        // null means no word is left.
        if (buf.equals("")) {
            return null;
        }

        return (buf + ' ');
    }

    protected final String readPreviousWord() {

        /* Buffer for prepended token. */
        String prevToken = new String();

        // Skips empty tokens, which come back as a lone space.
        do {
            prevToken = this.readPrevToken();

            /* Unexpected/end of stream. */
            if (prevToken == null) {
                break;
            }
        } while (prevToken.equals(" "));

        return prevToken;
    }

    /**
     * Reopens at most 20 bytes earlier and scans forward to the old position. buf is reset at each
     * separator, so it ends as the last word before start. Words longer than 20 bytes come back
     * cut short.
     */
    private String readPrevToken() {
        int c = 0;
        /* The String used to store read word/token from file. */
        String buf = new String();

        /* Try to read chars from the source file. */
        try {

            /* Store the original start. */
            long start = this.position;

            /* On start of file, return null. */
            if (start <= 0) {
                return null;
            }

            /* Estimate step to jump back. */
            this.position -= 20L;

            /* Check bottom limit on prev jump. */
            if (this.position < 0) {
                this.position = 0;
            }

            /* Reopen file with reset to jumped position. */
            this.reopenAt(this.position);

            /* Start parsing file until limit. */
            while (true) {

                c = stream.read();
                this.position++;

                if (this.position == start) {
                    /* Step back size (with buferred token). */
                    this.position -= (buf.length() + 1);
                    break;
                }

                /* Set the current char for parsing. */
                char currentChar = (char) c;

                /* Linefeed, CR, FF and BS are word separators. */
                if (currentChar == '\n' || currentChar == '\r' || currentChar == '\f' || currentChar == '\b') {
                    /* Start a new word. */
                    buf = "";
                    /* Go to next byte. */
                    continue;
                }

                /* Tab and blank are word separators. */
                if (currentChar == ' ' || currentChar == '\t') {
                    /* Start a new word. */
                    buf = "";
                    continue;
                }

                /* Write the char to the word buffer. */
                buf = buf + currentChar;
            }
        } catch (IOException ioe) {
            System.out.println("Exception: ioe (read stream reader - back)");
            System.out.println(ioe.getMessage());
        }

        this.reopenAt(this.position);

        return (buf + ' ');
    }
}
