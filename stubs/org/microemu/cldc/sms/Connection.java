/*
 * Stand-in for the phone network: MicroEmulator has no SMS, and its connector serves "sms://" URLs
 * through this class. It keeps the number from the URL and the text of the message it made, and
 * send prints them as one line on standard output; like a network, it refuses a message with no
 * number, as WMA's send does an incomplete message.
 */
package org.microemu.cldc.sms;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

public class Connection implements ClosedConnection, MessageConnection {

    private String number;

    private String text;

    public javax.microedition.io.Connection open(String name) {
        this.number = name.substring("sms://".length());
        return this;
    }

    /**
     * The type is ignored here, unlike WMA, which throws IllegalArgumentException for an unknown
     * type.
     */
    public Message newMessage(String type) {
        return new TextMessage() {
            public void setPayloadText(String data) {
                text = data;
            }
        };
    }

    public void send(Message msg) {
        if (this.number.length() == 0) {
            throw new IllegalArgumentException("no destination number");
        }
        System.out.println("SMS to " + this.number + ": " + this.text);
    }

    public void close() {
    }
}
