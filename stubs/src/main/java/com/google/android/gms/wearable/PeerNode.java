/*
 * Part of the stand-in for the Google Play services Wearable API (not served by any registry):
 * not a class of that API. A peer node plays the other device (the phone for the watch program,
 * the watch for the phone program) in the in-process WearableNetwork: it records what this
 * program sends it, can answer, and sends messages to this program's WearableListenerService.
 */
package com.google.android.gms.wearable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * The other device, registered with {@link WearableNetwork#connectPeer}.
 */
public class PeerNode implements Node {

    /**
     * Called for each message this program sends the peer, on the sending thread.
     */
    public interface Responder {
        /**
         * @param peer  the peer that received the message
         * @param event the message
         */
        void onMessage(PeerNode peer, MessageEvent event);
    }

    private final String id;
    private final String displayName;
    private volatile boolean nearby = true;
    private volatile Responder responder;
    private final Map<String, byte[]> answers = new HashMap<>();
    private final List<MessageEvent> received = new ArrayList<>();
    private final Map<MessageEvent, Boolean> awaited = new IdentityHashMap<>();

    PeerNode(String id, String displayName) {
        this.id = id;
        this.displayName = displayName;
    }

    /** {@inheritDoc} */
    @Override
    public String getId() {
        return id;
    }

    /**
     * @return the peer's name
     */
    public String getDisplayName() {
        return displayName;
    }

    /** {@inheritDoc} */
    @Override
    public boolean isNearby() {
        return nearby;
    }

    /**
     * @param nearby whether the peer counts as directly connected (default true)
     */
    public void setNearby(boolean nearby) {
        this.nearby = nearby;
    }

    /**
     * @param responder called for each message this program sends the peer (null: none)
     */
    public void setResponder(Responder responder) {
        this.responder = responder;
    }

    /**
     * Makes the peer answer every message on a path with a message on the same path.
     *
     * @param path  the path
     * @param reply the reply payload (as bytes of the text), or null to stop answering
     */
    public void answer(String path, String reply) {
        synchronized (answers) {
            if (reply == null) {
                answers.remove(path);
            } else {
                answers.put(path, reply.getBytes());
            }
        }
    }

    /**
     * Sends this program a message from the peer: it reaches the program's
     * WearableListenerService.onMessageReceived on the main thread (posted; run the main looper).
     *
     * @param path the path
     * @param data the payload
     */
    public void sendToLocal(String path, byte[] data) {
        WearableNetwork.deliverToLocal(this, path, data);
    }

    /**
     * Sends this program a text message from the peer (see {@link #sendToLocal(String, byte[])}).
     *
     * @param path the path
     * @param text the payload text
     */
    public void sendToLocal(String path, String text) {
        sendToLocal(path, text.getBytes());
    }

    /**
     * @return every message this program has sent the peer, oldest first
     */
    public List<MessageEvent> getReceived() {
        synchronized (received) {
            return new ArrayList<>(received);
        }
    }

    /**
     * @param path a path
     * @return the payloads (as text) of the messages this program sent the peer on that path
     */
    public List<String> receivedTexts(String path) {
        List<String> texts = new ArrayList<>();
        for (MessageEvent event : getReceived()) {
            if (event.getPath().equals(path)) {
                texts.add(new String(event.getData()));
            }
        }
        return texts;
    }

    /**
     * Forgets the messages received so far.
     */
    public void clearReceived() {
        synchronized (received) {
            received.clear();
            awaited.clear();
        }
    }

    /**
     * Waits for a message on a path that no earlier call returned.
     *
     * @param path          the path
     * @param timeoutMillis how long to wait at most
     * @return the oldest such message, or null when none came in time
     */
    public MessageEvent awaitMessage(String path, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        synchronized (received) {
            while (true) {
                for (MessageEvent event : received) {
                    if (event.getPath().equals(path) && !awaited.containsKey(event)) {
                        awaited.put(event, Boolean.TRUE);
                        return event;
                    }
                }
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    return null;
                }
                try {
                    received.wait(left);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return null;
                }
            }
        }
    }

    /**
     * Records a message this program sent, then answers it (see {@link #answer}) and hands it to
     * the responder.
     */
    void receive(MessageEvent event) {
        synchronized (received) {
            received.add(event);
            received.notifyAll();
        }
        byte[] reply;
        synchronized (answers) {
            reply = answers.get(event.getPath());
        }
        if (reply != null) {
            sendToLocal(event.getPath(), reply);
        }
        Responder current = responder;
        if (current != null) {
            current.onMessage(this, event);
        }
    }

    @Override
    public String toString() {
        return "PeerNode{" + id + ", " + displayName + "}";
    }
}
