/*
 * Stand-in for com.google.android.gms.wearable.MessageClient (Google Play services Wearable API,
 * not served by any registry). Sends in process: a message sent to a connected peer node of
 * WearableNetwork reaches that node (recorded and handed to its responder) before the task
 * completes.
 */
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * Sends messages to other nodes. Obtain it with {@link Wearable#getMessageClient}.
 */
public class MessageClient {

    /** Status code the real API gives when the target node is not connected. */
    public static final int TARGET_NODE_NOT_CONNECTED = 4000;

    MessageClient() {
    }

    /**
     * Sends a message to a connected node.
     *
     * @param nodeId the target node's id (from {@link NodeClient#getConnectedNodes()})
     * @param path   the message path
     * @param data   the payload (null is sent as empty)
     * @return a task, already complete, with the request id; it fails with an {@link ApiException}
     * (status 4000) when no connected node has that id
     */
    public Task<Integer> sendMessage(String nodeId, String path, byte[] data) {
        Integer requestId = WearableNetwork.deliverToPeer(nodeId, path, data);
        if (requestId == null) {
            return Tasks.forException(new ApiException(
                    new Status(TARGET_NODE_NOT_CONNECTED, "Target node not connected: " + nodeId)));
        }
        return Tasks.forResult(requestId);
    }
}
