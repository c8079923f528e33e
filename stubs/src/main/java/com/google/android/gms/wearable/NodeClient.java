/*
 * Stand-in for com.google.android.gms.wearable.NodeClient (Google Play services Wearable API, not
 * served by any registry). Lists the peers connected in the in-process network of
 * WearableNetwork (registered by a start example or a test that plays the other device).
 */
package com.google.android.gms.wearable;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.List;

/**
 * Gives the nodes this program is connected to. Obtain it with {@link Wearable#getNodeClient}.
 */
public class NodeClient {

    NodeClient() {
    }

    /**
     * @return a task, already complete, with the peer nodes connected now (never the local node)
     */
    public Task<List<Node>> getConnectedNodes() {
        return Tasks.forResult(WearableNetwork.connectedNodes());
    }
}
