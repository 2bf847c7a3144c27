/*
 * Stand-in for the Wireless Messaging API (JSR 120, not served): the interfaces GameState uses.
 */
package javax.wireless.messaging;

public interface Message {
}
