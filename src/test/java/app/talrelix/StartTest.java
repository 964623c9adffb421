/*
 * Starts the MIDlet afresh and checks that the splash canvas's ticks read 250 once the main menu
 * is up, then the menu's title, its seven entries and its first and last labels.
 */
package app.talrelix;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.List;

import org.junit.Test;

public class StartTest {

    @Test
    public void splashThenMainMenu() {
        MidletTalrelix midlet = Phone.start();
        assertEquals(250, ((Integer) Phone.field(Phone.field(midlet, "splashCanvas"), "ticks")).intValue());
        List menu = (List) Phone.current();
        assertEquals("Main menu", menu.getTitle());
        assertEquals(7, menu.size());
        assertEquals("Read", menu.getString(0));
        assertEquals("About", menu.getString(6));
    }
}
