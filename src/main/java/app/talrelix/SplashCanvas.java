package app.talrelix;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Runs the logo animation on its own thread, then moves to the main or editor screen depending on
 * the logo flag.
 */
final class SplashCanvas extends Canvas implements Runnable {

    private MidletTalrelix midlet;

    /* Application Menu. */
    private MenuLoader menu;

    /* Splash screen. */
    private Image splash;

    /* The ticks. */
    private int ticks = 0;

    /* Logo running thread; set on other threads, so read afresh by the loop. */
    private volatile boolean running = true;

    /* Indicates the state of logo variable. */
    private boolean logo = false;

    /* Shows the opening text instead of the searching one. */
    private boolean opening = false;

    SplashCanvas(final MidletTalrelix midlet, final MenuLoader menu) {
        this.midlet = midlet;
        this.menu = menu;

        try {
            /* Load the logo image. */
            this.splash = Image.createImage("/icons/start.png");
        } catch (IOException ioe) {
            System.out.println("Exception: ioe (no img)");
            System.out.println(ioe.getMessage());
        }
    }

    /**
     * Repaints about every 100 ms. The paint methods, or setRunning, end the loop.
     */
    public final void run() {
        ticks = 0;
        while (this.running) {
            try {
                this.repaint();
                Thread.sleep(100);
            } catch (InterruptedException ie) {
                System.out.println("Exception: ie (logo thread)");
                System.out.println(ie.getMessage());
            }
        }
        // The screen to show next is chosen only after the loop ends, from the flag as it is at
        // that moment.
        if (!this.logo) {
            this.midlet.showMainMenu();
        } else {
            this.midlet.showEditor();
        }
    }

    protected final void paint(final Graphics g) {
        if (!this.logo) {
            this.drawLogoScreen(g);
        } else {
            this.drawWaitScreen(g);
        }
    }

    private void drawLogoScreen(final Graphics g) {

        Font font = g.getFont();
        /* Get the vertical size of the font. */
        int fontHeight = font.getHeight();
        /* Get the half height of the logo. */
        int logoHalfHeight = this.splash.getHeight() / 2;

        /* Clear the screen. */
        g.setColor(255, 255, 255 - this.ticks);
        g.fillRect(0, 0, this.getWidth(), this.getHeight());

        /* Draw logo in the middle of the screen. */
        g.drawImage(this.splash, this.getWidth() / 2 - this.splash.getWidth() / 2, this.getHeight() / 2 - this.splash.getHeight() / 2,
                Graphics.TOP | Graphics.LEFT);

        /* Write the 4 messages above and below the logo (flashing). */
        if (ticks % 50 > 25) {
            g.setColor(0x000000);
        } else {
            g.setColor(0xffffff);
        }
        g.drawString(this.menu.getText(0), this.getWidth() / 2, this.getHeight() / 2 - logoHalfHeight - 2 * fontHeight,
                Graphics.HCENTER | Graphics.TOP);
        g.drawString(this.menu.getText(1), this.getWidth() / 2, this.getHeight() / 2 - logoHalfHeight - 1 * fontHeight,
                Graphics.HCENTER | Graphics.TOP);
        g.drawString(this.menu.getText(2), this.getWidth() / 2, this.getHeight() / 2 + logoHalfHeight,
                Graphics.HCENTER | Graphics.TOP);
        g.drawString(this.menu.getText(3), this.getWidth() / 2, this.getHeight() / 2 + logoHalfHeight + 1 * fontHeight,
                Graphics.HCENTER | Graphics.TOP);

        // 250 / 5 is 50 frames, about 5 seconds at 100 ms each, before the loop is stopped.
        if (this.ticks < 250) {
            this.ticks += 5;
        } else {
            this.running = false;
        }
    }

    private void drawWaitScreen(final Graphics g) {

        Font font = g.getFont();
        /* Get the vertical size of the font. */
        int fontHeight = font.getHeight();
        /* Get the half height of the logo. */
        int logoHalfHeight = this.splash.getHeight() / 2;

        /* Clear the screen. */
        g.setColor(255, 255, 255);
        g.fillRect(0, 0, this.getWidth(), this.getHeight());

        /* Draw logo in the middle of the screen. */
        g.drawImage(this.splash, this.getWidth() / 2 - this.splash.getWidth() / 2, this.getHeight() / 2 - this.splash.getHeight() / 2,
                Graphics.TOP | Graphics.LEFT);

        /* Write 2 menu entries. */
        if (this.ticks % 10 < 5) {
            g.setColor(0x000000);
        }

        if (!this.opening) {
            g.drawString(this.menu.getText(78), this.getWidth() / 2, this.getHeight() / 2 + logoHalfHeight,
                    Graphics.HCENTER | Graphics.TOP);
        } else {
            g.drawString(this.menu.getText(79), this.getWidth() / 2, this.getHeight() / 2 + logoHalfHeight,
                    Graphics.HCENTER | Graphics.TOP);
        }

        g.drawString(this.menu.getText(80), this.getWidth() / 2, this.getHeight() / 2 + logoHalfHeight + fontHeight,
                Graphics.HCENTER | Graphics.TOP);

        // Cycles 0..9, so the blink lasts 5 frames on and 5 off.
        this.ticks++;

        if (this.ticks == 10) {
            this.ticks = 0;
        }
    }

    protected final void setLogoDone(final boolean done) {
        this.logo = done;
    }

    protected final void setRunning(final boolean run) {
        this.running = run;
    }

    protected final void setOpening(final boolean val) {
        this.opening = val;
    }

    protected final void startThread() {
        // Set here, not in run, so a job that ends before the new thread starts still stops it.
        this.running = true;
        new Thread(this).start();
    }
}
