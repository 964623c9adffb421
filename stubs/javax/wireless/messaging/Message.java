/*
 * Stand-in for the WMA (JSR 120) interface, which no registry serves: a message that a
 * MessageConnection makes and sends. SmsForm calls none of its own members.
 */
package javax.wireless.messaging;

/**
 * Unlike WMA's Message, no address or timestamp members.
 */
public interface Message {
}
