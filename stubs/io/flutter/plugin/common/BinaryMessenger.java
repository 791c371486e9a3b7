/*
 * Stand-in for io.flutter.plugin.common.BinaryMessenger, which no registry serves. Plain
 * stand-in: a named-channel messenger between the platform and Dart. Messages and replies are
 * objects instead of encoded byte buffers.
 */
package io.flutter.plugin.common;

public interface BinaryMessenger {
    /**
     * Sends a message to the other side's handler for the channel; callback (may be null) gets
     * its reply, or null when nobody handles the channel.
     */
    void send(String channel, Object message, BinaryReply callback);

    /**
     * Handles messages that the other side sends on the channel; null removes the handler.
     */
    void setMessageHandler(String channel, BinaryMessageHandler handler);

    interface BinaryMessageHandler {
        void onMessage(Object message, BinaryReply reply);
    }

    interface BinaryReply {
        void reply(Object reply);
    }
}
