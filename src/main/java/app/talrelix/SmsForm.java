package app.talrelix;

import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Form for sending one SMS through WMA. The number starts with a prefix and is limited to 15
 * characters; the text is limited to 200 characters. Sending runs on its own thread.
 */
final class SmsForm extends Form implements CommandListener, Runnable {

    private MidletTalrelix midlet;

    /* Application menu. */
    private MenuLoader menu;

    /* Text field with the destination phone number. */
    private TextField phoneField;

    /* Text field with the message to send. */
    private TextField textField;

    /* Exiting the application. */
    private Command exitCommand;

    /* Sends the message. */
    private Command sendCommand;

    /* Goes back to the main menu. */
    private Command backCommand;

    /* Opens the setup screen. */
    private Command optionsCommand;

    /* The destination phone number and the message to send. */
    private String phoneNumber, smsText;

    /* MessageConnetion for device. */
    private MessageConnection conn;
    private TextMessage msg;

    SmsForm(final MidletTalrelix midlet, final MenuLoader menu, final String text) {
        /* Mandatory for Form container. */
        super("SMS");
        this.midlet = midlet;
        this.menu = menu;
        this.smsText = text;
        this.initCommands();
        this.initFields();
    }

    private void initCommands() {
        /* Exit command. */
        exitCommand = new Command(menu.getText(17), Command.EXIT, 1);
        this.addCommand(exitCommand);
        /* Send command. */
        sendCommand = new Command(menu.getText(20), Command.SCREEN, 1);
        this.addCommand(sendCommand);
        /* Back command. */
        backCommand = new Command(menu.getText(15), Command.SCREEN, 2);
        this.addCommand(backCommand);
        /* Options command. */
        optionsCommand = new Command(menu.getText(16), Command.SCREEN, 3);
        this.addCommand(optionsCommand);

        /* Set this form as listener. */
        setCommandListener(this);
    }

    private void initFields() {
        /* Init and add the input utils. */
        this.phoneField = new TextField(menu.getText(75), "+40", 15, TextField.PHONENUMBER);
        this.textField = new TextField(menu.getText(76), this.smsText, 200, TextField.ANY);

        /* Add fields. */
        this.append(this.phoneField);
        this.append(this.textField);
    }

    /**
     * Sends one message at a time. When sending fails (no network, a refused number or a denied
     * permission), this form stays shown under an error alert, and false is returned.
     */
    private synchronized boolean sendSms() {

        try {
            /* Open a MessageConnection to send SMS. */
            conn = (MessageConnection) Connector.open("sms://" + phoneNumber);

            /* Create a new text message. */
            msg = (TextMessage) conn.newMessage(MessageConnection.TEXT_MESSAGE);

            /* Add text payload. */
            msg.setPayloadText(smsText);

            /* Send message. */
            conn.send(msg);

            return true;
        } catch (Exception e) {
            System.out.println("Exception: ioe (send msg)");
            System.out.println(e.getMessage());
            Display.getDisplay(this.midlet).setCurrent(new Alert(this.getTitle(), e.getMessage(), null, AlertType.ERROR), this);
            return false;
        } finally {
            /* Close connection. */
            try {
                if (conn != null) {
                    conn.close();
                }
            } catch (IOException ioe) {
                System.out.println("Exception: ioe (close msg)");
                System.out.println(ioe.getMessage());
            }
        }
    }

    public final void run() {
        if (this.sendSms()) {
            /* Show editor. */
            this.midlet.showEditor();
        }
    }

    public final void commandAction(final Command c, final Displayable d) {
        if (c == exitCommand) {
            this.midlet.destroyApp(false);
            this.midlet.notifyDestroyed();
        } else if (c == sendCommand) {
            /* Set the sending number and message content. */
            this.phoneNumber = this.phoneField.getString();
            // Reads the fields only when sending, so edits made before that are what gets sent.
            this.smsText = this.textField.getString();

            /* Go to send SMS task, off the event thread. */
            new Thread(this).start();

        } else if (c == backCommand) {
            /* Go to main screen. */
            this.midlet.showMainMenu();
        } else if (c == optionsCommand) {
            /* Go to options screen. */
            this.midlet.showSetupMenu();
        }
    }
}
