/*
 * Part of the stand-in for the Google Play services Wearable API (not served by any registry):
 * not a class of that API. The in-process Wear network that Wearable, MessageClient, NodeClient
 * and WearableListenerService work over. One program runs in the process (the phone or the
 * watch); the other device is played by a PeerNode that a start example or a test connects.
 */
package com.google.android.gms.wearable;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The Wear network of this process: this program's node, the connected peer nodes and this
 * program's listener services. A message this program sends to a peer reaches the peer at once
 * (on the sending thread); a message a peer sends reaches this program's
 * WearableListenerService on the main thread, as a posted task.
 * The network belongs to one Application object: a call with another one (a new Robolectric test)
 * starts an empty network.
 */
public final class WearableNetwork {

    private static final String TAG = "WearableNetwork";

    /** Id of this program's own node. */
    public static final String LOCAL_NODE_ID = "local-node";

    private static final Map<String, PeerNode> PEERS = new LinkedHashMap<>();
    private static final List<WearableListenerService> LISTENERS = new CopyOnWriteArrayList<>();
    private static final AtomicInteger REQUEST_IDS = new AtomicInteger();
    private static Context appContext;

    private WearableNetwork() {
    }

    /**
     * Connects a peer node (nearby) that plays the other device, and tells this program's
     * listener service (onPeerConnected, posted to the main thread).
     *
     * @param context     a context of this program
     * @param id          the peer's node id
     * @param displayName the peer's name
     * @return the peer, to read what this program sends it and to send it messages
     */
    public static PeerNode connectPeer(Context context, String id, String displayName) {
        useContext(context);
        final PeerNode peer = new PeerNode(id, displayName);
        synchronized (PEERS) {
            PEERS.put(id, peer);
        }
        postToListeners(new ListenerCall() {
            @Override
            public void call(WearableListenerService service) {
                service.onPeerConnected(peer);
            }
        });
        return peer;
    }

    /**
     * Disconnects a peer and tells this program's listener service (onPeerDisconnected, posted).
     *
     * @param id the peer's node id
     */
    public static void disconnectPeer(String id) {
        final PeerNode peer;
        synchronized (PEERS) {
            peer = PEERS.remove(id);
        }
        if (peer != null) {
            postToListeners(new ListenerCall() {
                @Override
                public void call(WearableListenerService service) {
                    service.onPeerDisconnected(peer);
                }
            });
        }
    }

    /**
     * @param id a node id
     * @return the connected peer with that id, or null
     */
    public static PeerNode getPeer(String id) {
        synchronized (PEERS) {
            return PEERS.get(id);
        }
    }

    /**
     * Empties the network: no peers, no listener services.
     */
    public static void reset() {
        synchronized (PEERS) {
            PEERS.clear();
            LISTENERS.clear();
            appContext = null;
        }
    }

    /** Binds the network to this program's Application; another Application empties it. */
    static void useContext(Context context) {
        if (context == null) {
            return;
        }
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        synchronized (PEERS) {
            if (appContext != app) {
                PEERS.clear();
                LISTENERS.clear();
                appContext = app;
            }
        }
    }

    static List<Node> connectedNodes() {
        synchronized (PEERS) {
            return new ArrayList<Node>(PEERS.values());
        }
    }

    /** Delivers a message of this program to a peer; null when no such peer is connected. */
    static Integer deliverToPeer(String nodeId, String path, byte[] data) {
        PeerNode peer = getPeer(nodeId);
        if (peer == null) {
            return null;
        }
        int requestId = REQUEST_IDS.incrementAndGet();
        peer.receive(new Event(path, data, LOCAL_NODE_ID));
        return requestId;
    }

    /** Delivers a peer's message to this program's listener service, on the main thread. */
    static void deliverToLocal(PeerNode from, String path, byte[] data) {
        final MessageEvent event = new Event(path, data, from.getId());
        postToListeners(new ListenerCall() {
            @Override
            public void call(WearableListenerService service) {
                service.onMessageReceived(event);
            }
        });
    }

    static void register(WearableListenerService service) {
        useContext(service);
        if (!LISTENERS.contains(service)) {
            LISTENERS.add(service);
        }
    }

    static void unregister(WearableListenerService service) {
        LISTENERS.remove(service);
    }

    private interface ListenerCall {
        void call(WearableListenerService service);
    }

    private static void postToListeners(final ListenerCall call) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (WearableListenerService service : listeners()) {
                    call.call(service);
                }
            }
        });
    }

    /** The running listener services; when none runs, creates those the manifest declares. */
    private static List<WearableListenerService> listeners() {
        Context app;
        synchronized (PEERS) {
            app = appContext;
        }
        if (LISTENERS.isEmpty() && app != null) {
            try {
                PackageInfo info = app.getPackageManager()
                        .getPackageInfo(app.getPackageName(), PackageManager.GET_SERVICES);
                if (info.services != null) {
                    for (ServiceInfo serviceInfo : info.services) {
                        Class<?> type = Class.forName(serviceInfo.name, false, app.getClassLoader());
                        if (WearableListenerService.class.isAssignableFrom(type)) {
                            WearableListenerService.create(app, serviceInfo.name);
                        }
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "Could not start the listener service", e);
            }
        }
        return new ArrayList<>(LISTENERS);
    }

    /** A message as a listener receives it. */
    private static final class Event implements MessageEvent {
        private final String path;
        private final byte[] data;
        private final String sourceNodeId;

        Event(String path, byte[] data, String sourceNodeId) {
            this.path = path;
            this.data = data == null ? new byte[0] : data.clone();
            this.sourceNodeId = sourceNodeId;
        }

        @Override
        public String getPath() {
            return path;
        }

        @Override
        public byte[] getData() {
            return data.clone();
        }

        @Override
        public String toString() {
            return "MessageEvent{" + path + ", \"" + new String(data) + "\" from " + sourceNodeId + "}";
        }
    }
}
