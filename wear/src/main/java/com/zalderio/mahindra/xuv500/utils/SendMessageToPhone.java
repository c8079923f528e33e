/*
 * Sends one message, a path plus byte payload, from a background task to each connected nearby
 * node, and reports outcomes through the IDataLayerInterface given at construction. doInBackground
 * looks up the connected nodes, then calls sendMessageToNodes once per nearby node, which blocks
 * until that send finishes. Outcomes reach the caller only through the callbacks, because the
 * Boolean result is false on every path. With several nearby nodes the callbacks fire once per
 * node, and if no connected node is nearby, none fires.
 */
package com.zalderio.mahindra.xuv500.utils;

import android.os.AsyncTask;
import android.util.Log;

import com.zalderio.mahindra.xuv500.WearApplication;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.Wearable;

import java.util.List;
import java.util.concurrent.ExecutionException;

public class SendMessageToPhone extends AsyncTask<Void, Void, Boolean> {

    public String controlPath;
    public byte[] controlPayload;
    private IDataLayerInterface iDataLayerInterface;

    public SendMessageToPhone(String controlPath, byte[] payload, IDataLayerInterface iDataLayerInterface) {
        this.controlPath = controlPath;
        this.controlPayload = payload;
        this.iDataLayerInterface = iDataLayerInterface;
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        Task<List<Node>> nodeListTask =
                Wearable.getNodeClient(WearApplication.getWearApplication()).getConnectedNodes();
        try {
            // Block on a task and get the result synchronously (because this is on a background
            // thread).
            List<Node> nodes = Tasks.await(nodeListTask);

            // An empty node list sends nothing and reports failure.
            if (nodes.isEmpty()) {
                // Failure is reported, and the loop below then runs zero times.
                iDataLayerInterface.messageSendFailure();
            }
            for (Node node : nodes) {
                if (node.isNearby()) {
                    sendMessageToNodes(node);
                }else {
                    // A node that is not nearby is skipped and the loop goes on to later nodes.
                    continue;
                }
            }

        } catch (ExecutionException exception) {
            Log.e("Wear", "Task failed: " + exception);
            iDataLayerInterface.messageSendFailure();
            // A failure to list nodes stops here, before any send is tried.
            return false;
        } catch (InterruptedException exception) {
            Log.e("Wear", "Interrupt occurred: " + exception);
            iDataLayerInterface.messageSendFailure();
            return false;
        }
        return false;
    }

    private void sendMessageToNodes(Node node) {
        Task<Integer> sendMessageTask =
                Wearable.getMessageClient(WearApplication.getWearApplication()).sendMessage(node.getId(), controlPath, controlPayload);

        // Registered before the await, so the success callback echoes the payload that was sent;
        // by default it runs on the main thread, while failures are reported on this background
        // thread.
        sendMessageTask.addOnSuccessListener(new OnSuccessListener<Integer>() {
            @Override
            public void onSuccess(Integer integer) {
                iDataLayerInterface.messageSendSuccess(controlPayload);
            }
        });
        try {
            // Block on a task and get the result synchronously (because this is on a background
            // thread).
            Integer result = Tasks.await(sendMessageTask);
            Log.e("Wear", "Message sent: " + result);

        } catch (ExecutionException exception) {
            Log.e("Wear", "Task failed: " + exception);
            // A failed send to one node reports failure but does not stop the caller's loop, so
            // later nodes are still tried.
            iDataLayerInterface.messageSendFailure();
        } catch (InterruptedException exception) {
            Log.e("Wear", "Interrupt occurred: " + exception);
            iDataLayerInterface.messageSendFailure();
        }
    }
}
