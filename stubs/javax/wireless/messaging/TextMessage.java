/*
 * Stand-in for the WMA (JSR 120) interface, which no registry serves: a message with a text
 * payload, with only the member SmsForm calls.
 */
package javax.wireless.messaging;

/**
 * Unlike WMA's TextMessage, no getPayloadText.
 */
public interface TextMessage extends Message {

    void setPayloadText(String data);
}
