package com.zalderio.mahindra.xuv500.greendrivereceiver;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.zalderio.mahindra.xuv500.R;
import com.zalderio.mahindra.xuv500.greendriveactivities.GreenHomeActivity;
import com.zalderio.mahindra.xuv500.utils.AppLogger;
import com.facebook.internal.NativeProtocol;

/**
 * Receives the share result broadcast and reports it on the green home screen.
 */
public class FacebookBroadcastReceiver extends com.facebook.FacebookBroadcastReceiver {

    /**
     * Set in onReceive before either callback runs. The callbacks read it, so they must not be
     * called from anywhere else.
     */
    Context context;
    /**
     * This function run when the post is successfuly updated in the facebook
     *
     * @param callId  : id of the app call
     * @param action  : protocol action of the call
     * @param extras  : extras of the received intent
     */
    @Override
    protected void onSuccessfulAppCall(String callId, String action, Bundle extras) {
        AppLogger.log("fb on success");
        GreenHomeActivity.log.showShortInfoBar(context.getString(R.string.toast_share_message_posted));
        // 1 reports a posted share to sendScoreData; the failure path sends 0.
        GreenHomeActivity.getInstance().sendScoreData(1);
    }

    /**
     * This function run when the post is failed
     *
     * @param callId  : id of the app call
     * @param action  : protocol action of the call
     * @param extras  : extras of the received intent
     */
    @Override
    protected void onFailedAppCall(String callId, String action, Bundle extras) {
        AppLogger.log("fb on fail");
        GreenHomeActivity.log.showErrorBar(context.getString(R.string.toast_share_message_not_posted));
        GreenHomeActivity.getInstance().sendScoreData(0);
    }

    /**
     * Passes the share result to the success or failure callback
     *
     * @param context : context in which the receiver is running
     * @param intent  : the received intent
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // Stored first because both callbacks below need a context to resolve strings.
        this.context = context;
        AppLogger.log("facebook upload test");
        String callId = intent
                .getStringExtra("com.facebook.platform.protocol.CALL_ID");
        String action = intent
                .getStringExtra("com.facebook.platform.protocol.PROTOCOL_ACTION");

        // A broadcast missing either protocol extra is ignored, and neither callback runs.
        if (callId == null || action == null) {
            return;
        }

        Bundle extras = intent.getExtras();
        if (NativeProtocol.isErrorResult(intent)) {
            onFailedAppCall(callId, action, extras);
        } else {
            onSuccessfulAppCall(callId, action, extras);
        }
    }
}
