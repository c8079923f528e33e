/*
 * Stand-in for com.google.android.gms.wearable.WearableListenerService (Google Play services
 * Wearable API, not served by any registry). The in-process WearableNetwork hands it the messages
 * and peer events of its peer nodes, on the main thread.
 */
package com.google.android.gms.wearable;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

/**
 * Receives Wear network events for this program. Subclasses are declared as services in the
 * program's manifest; the network creates the declared one when a peer first sends something,
 * unless one already runs (a test may create it itself, e.g. with Robolectric.buildService).
 */
public abstract class WearableListenerService extends Service {

    /**
     * {@inheritDoc} Registers this service with the Wear network of the process.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        WearableNetwork.register(this);
    }

    /**
     * {@inheritDoc} Unregisters this service from the Wear network of the process.
     */
    @Override
    public void onDestroy() {
        WearableNetwork.unregister(this);
        super.onDestroy();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new Binder();
    }

    /**
     * Called when a peer node sent this node a message.
     *
     * @param messageEvent the message
     */
    public void onMessageReceived(MessageEvent messageEvent) {
    }

    /**
     * Called when a peer node connected.
     *
     * @param peer the node
     */
    public void onPeerConnected(Node peer) {
    }

    /**
     * Called when a peer node disconnected.
     *
     * @param peer the node
     */
    public void onPeerDisconnected(Node peer) {
    }

    /**
     * Creates the named listener service on the given application context, as the system would
     * when Play services binds it: attaches the context and runs onCreate (which registers it).
     */
    static WearableListenerService create(Context appContext, String className) throws Exception {
        Class<?> type = Class.forName(className, true, appContext.getClassLoader());
        WearableListenerService service =
                (WearableListenerService) type.getDeclaredConstructor().newInstance();
        service.attachBaseContext(appContext);
        service.onCreate();
        return service;
    }
}
