package app.talrelix;

import java.util.Vector;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Keeps colours, layout, recent names and messages in memory and mirrors them to a record store
 * whose record ids carry fixed meanings, listed above save().
 */
final class SettingsStore {

    /* The record store. */
    private RecordStore store;

    /* The name of the store. */
    private String storeName;

    /* Application settings loaded from/to RecordStore. */
    private int[] background, foreground, highlight;
    /**
     * Seven values, written and read back in this order as one comma-separated record.
     */
    private int[] layout;
    /**
     * Always five entries; records 5 to 9 hold them and setRecentName indexes it with no bounds
     * check.
     */
    private String[] recentNames;

    /* Text messages loaded from/to RecordStore. */
    private Vector messages;

    /**
     * Starts from the defaults so the getters never return null before load() runs or when the
     * store is empty.
     */
    SettingsStore(final String storeName) {
        this.storeName = storeName;
        initDefaults();
    }

    protected final void initDefaults() {
        /* Initialize color settings. */
        background = new int[] { 255, 255, 255 };
        foreground = new int[] { 0, 0, 0 };
        highlight = new int[] { 192, 192, 192 };
        // The default layout has exactly seven values because save() and parseLayout() both assume
        // seven fields.
        layout = new int[] { 0, 0, 0, 1, 0, 1, 0 };
        recentNames = new String[] { ".", ".", ".", ".", "." };
        messages = new Vector();
    }

    /***************************************************************
     * HELPER RMS METHODS                                          * 
     ***************************************************************/

    protected final void openStore() {
        // On failure the error is only printed and store stays as it was, so later calls can hit a
        // null store.
        try {
            /* Open the specified record store and create if needed. */
            store = RecordStore.openRecordStore(storeName, true);
        } catch (RecordStoreException rse) {
            System.out.println("Exception: rse (open rs)");
            System.out.println(rse.getMessage());
        }
    }

    protected final void closeStore() {
        try {
            /* Close an open record store. */
            store.closeRecordStore();
        } catch (RecordStoreException rse) {
            System.out.println("Exception: rse (close rs)");
            System.out.println(rse.getMessage());
        }
    }

    private void deleteStore() {
        try {
            /* Delete the declared record store. */
            RecordStore.deleteRecordStore(this.storeName);
        } catch (RecordStoreException rse) {
            System.out.println("Exception: rse (delete rs)");
            System.out.println(rse.getMessage());
        }
    }

    private void addRecord(final String message) {

        // Encodes with the platform default charset, the same one readRecord uses when turning
        // bytes back into a String.
        byte[] records = message.getBytes();

        try {
            this.store.addRecord(records, 0, records.length);
        } catch (RecordStoreException rse) {
            System.out.println("Exception: rse (add record rs)");
            System.out.println(rse.getMessage());
        }
    }

    private int getRecordCount() {

        /* Record count. */
        int count = -1;

        /* Get number of records from the store. */
        try {
            // Stays -1 when the count cannot be read, and load() treats that like an empty store.
            count = this.store.getNumRecords();
        } catch (RecordStoreException rse) {
            System.out.println("Exception: rse (num record rs)");
            System.out.println(rse.getMessage());
        }

        return count;
    }

    /**
     * Record ids start at 1. Returns null if the read fails, and the parsers then throw when they
     * use it.
     */
    private String readRecord(final int index) {
        /* The string to return. */
        String record = null;

        try {
            /* Read record from the store. */
            byte[] recordData = this.store.getRecord(index);
            /* Convert bytes into string object. */
            record = new String(recordData);
        } catch (RecordStoreException rse) {
            System.out.println("Exception: rse (get record rs)");
            System.out.println(rse.getMessage());
        }

        return record;
    }

    /***************************************************************
     * APP SETTINGS I/O TO RMS                                     * 
     ***************************************************************/

    protected final void load() {

        /* Record count for RMS. */
        int recordNum = 0;

        /* Get total number of available records. */
        if ((recordNum = getRecordCount()) <= 0) {
            // An empty or unreadable store keeps the defaults set in the constructor.
            return;
        }

        /* Parse background RMS data. */
        this.parseBackground(this.readRecord(1));

        /* Parse foreground RMS data. */
        this.parseForeground(this.readRecord(2));

        /* Parse highlight RMS data. */
        this.parseHighlight(this.readRecord(3));

        /* Parse layout RMS data. */
        this.parseLayout(this.readRecord(4));

        /* Read the 5 recent file names. */
        for (int i = 0; i < 5; i++) {
            // Names sit in records 5 to 9, so name i is read from record i + 5.
            this.setRecentName(i, this.readRecord(i + 5));
        }

        /* Read rest of the records and add static messages. */
        for (int i = 10; i <= recordNum; i++) {
            // Messages start at record 10 and run up to the last id. This only works because
            // save() recreates the store, so ids stay 1..n with no gaps.
            this.addMessage(this.readRecord(i));
        }
    }

    /**
     * Structure:
     * 
     * 1 - background color: r,g,b
     * 
     * 2 - foreground color: r,g,b
     * 
     * 3 - highlight color: r,g,b
     * 
     * 4 - layout: 7 comma separated values
     * 
     * 5..9 - 5 recent file names
     * 
     * 10..n - message records
     * 
     */
    protected final void save() {

        /* Close the store first. */
        this.closeStore();

        /* Delete the previous edited store. */
        this.deleteStore();

        /* Open/create the new store. */
        this.openStore();

        /* Write a record to RMS for background. */
        StringBuffer rmsData = new StringBuffer();
        // This and the three blocks below must keep this order, because load() finds each value by
        // its fixed record id.
        rmsData.append(background[0]);
        rmsData.append(",");
        rmsData.append(background[1]);
        rmsData.append(",");
        rmsData.append(background[2]);
        this.addRecord(rmsData.toString());

        /* Write a record to RMS for foreground. */
        rmsData = new StringBuffer();
        rmsData.append(foreground[0]);
        rmsData.append(",");
        rmsData.append(foreground[1]);
        rmsData.append(",");
        rmsData.append(foreground[2]);
        this.addRecord(rmsData.toString());

        /* Write a record to RMS for highlight. */
        rmsData = new StringBuffer();
        rmsData.append(highlight[0]);
        rmsData.append(",");
        rmsData.append(highlight[1]);
        rmsData.append(",");
        rmsData.append(highlight[2]);
        this.addRecord(rmsData.toString());

        /* Write a record to RMS for layout. */
        rmsData = new StringBuffer();
        rmsData.append(layout[0]);
        rmsData.append(",");
        rmsData.append(layout[1]);
        rmsData.append(",");
        rmsData.append(layout[2]);
        rmsData.append(",");
        rmsData.append(layout[3]);
        rmsData.append(",");
        rmsData.append(layout[4]);
        rmsData.append(",");
        rmsData.append(layout[5]);
        rmsData.append(",");
        rmsData.append(layout[6]);
        this.addRecord(rmsData.toString());

        /* Write a record to RMS for recent file names. */
        for (int i = 0; i < 5; i++) {
            // Records 5 to 9. A null name would throw in addRecord when its bytes are taken.
            this.addRecord(recentNames[i]);
        }

        /* Add messages to RMS. */
        for (int i = 0; i < messages.size(); i++) {
            // Messages become records 10 and up, in list order, so their indexes survive a save
            // and reload.
            this.addRecord((String) messages.elementAt(i));
        }
    }

    protected final void clearMessages() {
        this.messages.removeAllElements();
    }

    protected final void addMessage(final String message) {
        this.messages.addElement(message);
    }

    protected final void removeMessage(final int index) {
        this.messages.removeElementAt(index);
    }

    /***************************************************************
     * APP SETTINGS GETTERS AND SETTERS                            * 
     ***************************************************************/

    private void parseBackground(final String record) {
        /* The starting index of splited data. */
        int colorIndex = 0;
        /* Index of the next comma. */
        int commaIndex = 0;
        /* The Strings that holds the substrings for color. */
        String colorString;

        /* Get each color for red/green/blue. */
        colorString = record;
        // Reads the first two values up to each comma, then takes the rest as the third value. For
        // example, "192,64,0" gives 192, 64 and 0. colorIndex stays 0 because the string is cut
        // after each comma.
        for (int i = 0; i < 2; i++) {
            commaIndex = colorString.indexOf(',', colorIndex);
            background[i] = Integer.parseInt(colorString.substring(colorIndex, commaIndex));
            colorString = colorString.substring(commaIndex + 1);
        }
        background[2] = Integer.parseInt(colorString);
    }

    private void parseForeground(final String record) {
        /* The starting index of splited data. */
        int colorIndex = 0;
        /* Index of the next comma. */
        int commaIndex = 0;
        /* The Strings that holds the substrings for color. */
        String colorString;

        /* Get each color for red/green/blue. */
        colorString = record;
        for (int i = 0; i < 2; i++) {
            commaIndex = colorString.indexOf(',', colorIndex);
            foreground[i] = Integer.parseInt(colorString.substring(colorIndex, commaIndex));
            colorString = colorString.substring(commaIndex + 1);
        }
        foreground[2] = Integer.parseInt(colorString);
    }

    private void parseHighlight(final String record) {
        /* The starting index of splited data. */
        int colorIndex = 0;
        /* Index of the next comma. */
        int commaIndex = 0;
        /* The Strings that holds the substrings for color. */
        String colorString;

        /* Get each color for red/green/blue. */
        colorString = record;
        for (int i = 0; i < 2; i++) {
            commaIndex = colorString.indexOf(',', colorIndex);
            highlight[i] = Integer.parseInt(colorString.substring(colorIndex, commaIndex));
            colorString = colorString.substring(commaIndex + 1);
        }
        highlight[2] = Integer.parseInt(colorString);
    }

    private void parseLayout(final String record) {
        /* The starting index of splited data. */
        int colorIndex = 0;
        /* Index of the next comma. */
        int commaIndex = 0;
        /* The Strings that holds the remaining layout values. */
        String colorString;

        /* Get each of the 7 layout values. */
        colorString = record;
        // The same scheme as the colours, but with six comma-ended fields followed by a final
        // seventh value.
        for (int i = 0; i < 6; i++) {
            commaIndex = colorString.indexOf(',', colorIndex);
            layout[i] = Integer.parseInt(colorString.substring(colorIndex, commaIndex));
            colorString = colorString.substring(commaIndex + 1);
        }
        layout[6] = Integer.parseInt(colorString);
    }

    /**
     * Stores the caller's array itself, so later changes the caller makes to it also show up here.
     */
    protected final void setBackground(final int[] background) {
        this.background = background;
    }

    protected final void setForeground(final int[] foreground) {
        this.foreground = foreground;
    }

    protected final void setHighlight(final int[] highlight) {
        this.highlight = highlight;
    }

    protected final void setLayout(final int param, final int val) {
        // Indexes outside 0..6 are silently ignored.
        if (param < 0 || param > 6) {
            return;
        }
        this.layout[param] = val;
    }

    protected final void setRecentName(final int index, final String val) {
        this.recentNames[index] = val;
    }

    protected final int getSetting(final int param) {
        if (param < 0 || param > 6) {
            return -1;
        }
        return this.layout[param];
    }

    protected final int[] getBackground() {
        return background;
    }

    protected final int[] getForeground() {
        return foreground;
    }

    protected final int[] getHighlight() {
        return highlight;
    }

    protected final String getRecentName(final int index) {
        if (index < 0 || index > 4) {
            return null;
        }
        return this.recentNames[index];
    }

    /**
     * Builds list entries such as ` 1. "text..." [tag]`. The tag is the part between the third and
     * fourth commas, minus its first character, and the text is everything after the fourth comma.
     */
    protected final String[] getMessageList() {

        /* The return formatted list of messages. */
        String[] ret;

        /* The message text. */
        String message = new String();

        /* The index for substring message data. */
        int start = -1;

        /* The index for substring message data. */
        int end = -1;

        /* Number of messages. */
        int len = this.messages.size();

        /* The listbox entry name. */
        String entry = new String();

        /* The data for tag and header. */
        String tag = new String();
        String text = new String();

        /* Allocate space for return value. */
        ret = new String[len];

        for (int i = 0; i < len; i++) {
            /* Get the current message. */
            message = (String) this.messages.elementAt(i);

            /* Read the tag. */
            start = findFieldStart(message, 3);
            end = findFieldStart(message, 4);
            // The slice drops the field's first character, the path's slash, and its closing
            // comma. If the message has fewer than four commas this throws.
            tag = message.substring(start + 1, end - 1);

            /* Read the header. */
            start = findFieldStart(message, 4);
            text = message.substring(start);

            /* Construct the final data to append to return String array. */
            entry = new StringBuffer().append(" ").append(i + 1).append(". \"").append(text).append("...\" [").append(tag).append("]")
                    .toString();

            /* Append data to the return value. */
            ret[i] = entry;
        }

        return ret;
    }

    protected final boolean isBackward(final int msgI) {

        /* The message text. */
        String message;

        /* The type of message. */
        String type;

        message = (String) this.messages.elementAt(msgI);
        // The type is the part before the first comma. Throws if the message has no comma.
        type = message.substring(0, message.indexOf(','));

        if (type.equals("u")) {
            return true;
        } else {
            return false;
        }
    }

    protected final short getWordCount(final int msgI) {
        String message = (String) messages.elementAt(msgI);
        // Field 1 runs from after the first comma up to the comma before field 2.
        String shortStr = message.substring(findFieldStart(message, 1), findFieldStart(message, 2) - 1);

        return Short.parseShort(shortStr);
    }

    protected final long getPosition(final int msgI) {

        String message;
        String timestampS;
        message = (String) this.messages.elementAt(msgI);
        timestampS = message.substring(findFieldStart(message, 2), findFieldStart(message, 3) - 1);

        return Long.parseLong(timestampS);
    }

    protected final String getPath(final int msgI) {

        String message = (String) this.messages.elementAt(msgI);
        String txt = message.substring(findFieldStart(message, 3), findFieldStart(message, 4) - 1);

        return txt;
    }

    /* Returns the index just after the x-th comma of the message. */
    private static int findFieldStart(final String msg, final int x) {
        int pos = 0;
        for (int i = 0; i < x; i++) {
            // If a comma is missing, indexOf gives -1 and the position wraps back to 0.
            pos = msg.indexOf(',', pos) + 1;
        }
        return pos;
    }
}
