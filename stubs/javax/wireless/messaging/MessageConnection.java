/*
 * Stand-in for the WMA (JSR 120) interface, which no registry serves: a connection that makes and
 * sends messages, with only the members SmsForm calls.
 */
package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

/**
 * Lacks WMA's receive, listener and binary message members.
 */
public interface MessageConnection extends Connection {

    String TEXT_MESSAGE = "text";

    Message newMessage(String type);

    void send(Message msg) throws IOException;
}
