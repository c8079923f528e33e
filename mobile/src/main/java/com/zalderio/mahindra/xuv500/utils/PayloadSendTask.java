package com.zalderio.mahindra.xuv500.utils;

import android.os.AsyncTask;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.Wearable;
import com.zalderio.mahindra.xuv500.greendriveapp.AppController;

import java.util.List;
import java.util.concurrent.ExecutionException;

/**
 * Sends one payload on one path from the phone to every connected watch node, from a background
 * thread (the phone's counterpart of the watch's SendMessageToPhone).
 */
public class PayloadSendTask extends AsyncTask<Void, Void, Boolean> {

    /** Message path the watch listens on. */
    public String controlPath;
    /** Bytes sent on that path. */
    public byte[] controlPayload;

    /**
     * @param controlPath the message path
     * @param payload     the bytes to send
     */
    public PayloadSendTask(String controlPath, byte[] payload) {
        this.controlPath = controlPath;
        this.controlPayload = payload;
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        Task<List<Node>> nodeListTask =
                Wearable.getNodeClient(AppController.getAppContext()).getConnectedNodes();
        boolean sent = false;
        try {
            // Blocking is allowed here because this runs on a background thread.
            List<Node> nodes = Tasks.await(nodeListTask);
            for (Node node : nodes) {
                if (sendMessageToNode(node)) {
                    sent = true;
                }
            }
        } catch (ExecutionException exception) {
            AppLogger.logError("Wear node lookup failed: " + exception);
        } catch (InterruptedException exception) {
            AppLogger.logError("Wear node lookup interrupted: " + exception);
        }
        return sent;
    }

    private boolean sendMessageToNode(Node node) {
        Task<Integer> sendMessageTask = Wearable.getMessageClient(AppController.getAppContext())
                .sendMessage(node.getId(), controlPath, controlPayload);
        try {
            Integer result = Tasks.await(sendMessageTask);
            AppLogger.log("Wear message " + controlPath + " sent: " + result);
            return true;
        } catch (ExecutionException exception) {
            AppLogger.logError("Wear message " + controlPath + " failed: " + exception);
        } catch (InterruptedException exception) {
            AppLogger.logError("Wear message " + controlPath + " interrupted: " + exception);
        }
        return false;
    }
}
