/*
 * Stand-in for the engine's DartExecutor (io.flutter.embedding.engine.dart), which no registry
 * serves. Plain stand-in: the platform end of a two-ended messenger. Handlers set here receive
 * what the Dart end sends, and what is sent here reaches the handlers set on the Dart end
 * (getDartEnd), which stands for the Dart program. Messages travel as objects instead of encoded
 * bytes, and are delivered on the calling thread.
 */
package io.flutter.embedding.engine.dart;

import java.util.HashMap;

import io.flutter.plugin.common.BinaryMessenger;

public class DartExecutor implements BinaryMessenger {
    private final HashMap<String, BinaryMessageHandler> handlers = new HashMap<>();
    private DartExecutor peer;

    public DartExecutor() {
    }

    /**
     * The other end of this messenger, where the Dart program's channels live.
     */
    public DartExecutor getDartEnd() {
        if (peer == null) {
            peer = new DartExecutor();
            peer.peer = this;
        }
        return peer;
    }

    @Override
    public void send(String channel, Object message, BinaryReply callback) {
        BinaryMessageHandler handler = peer == null ? null : peer.handlers.get(channel);
        if (handler != null) {
            handler.onMessage(message, callback);
        } else if (callback != null) {
            // Nobody listens on the other end: the sender gets an empty reply.
            callback.reply(null);
        }
    }

    @Override
    public void setMessageHandler(String channel, BinaryMessageHandler handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }
}
