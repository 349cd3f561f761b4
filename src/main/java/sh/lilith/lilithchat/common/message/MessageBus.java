/*
 * Keeps one process-wide bus whose receivers sit in a copy-on-write list, so a receiver may
 * register or unregister during delivery without breaking the loop. post runs the delivery at once
 * on the main thread, or queues it there from any other thread.
 */
package sh.lilith.lilithchat.common.message;

import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import sh.lilith.lilithchat.common.message.ChatMessage.ChatMessageType;

/** Hands each posted message to every registered receiver, on the main thread. */
public class MessageBus {
    private static final MessageBus instance = new MessageBus();

    private final List<MessageReceiver> receivers = new CopyOnWriteArrayList<MessageReceiver>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static MessageBus getInstance() {
        return instance;
    }

    public void register(MessageReceiver receiver) {
        // A repeated registration is ignored, so each receiver gets a message once.
        if (!receivers.contains(receiver)) {
            receivers.add(receiver);
        }
    }

    public void unregister(MessageReceiver receiver) {
        receivers.remove(receiver);
    }

    public void post(ChatMessageType type, Object data) {
        final ChatMessage msg = new ChatMessage(type, data);
        // Called on the main thread, receivers have all run before post returns.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            deliver(msg);
        } else {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    deliver(msg);
                }
            });
        }
    }

    private void deliver(ChatMessage msg) {
        // Iterates a snapshot, so a receiver added during this loop misses the current message.
        for (MessageReceiver receiver : receivers) {
            receiver.onReceiveMessage(msg);
        }
    }
}
