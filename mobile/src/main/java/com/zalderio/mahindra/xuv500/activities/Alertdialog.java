/*
 * Shows a non-cancellable popup titled with the intent's "title" extra, plays the default alarm
 * sound and, when the "selected" preference is "0", starts a repeating vibration. Pressing the OK
 * button stops the sound and the vibration, closes the popup, opens Reminder and finishes this
 * activity. The ringtone and vibrator fields are set during onCreate and read by the click
 * listener, so the order of setup matters.
 */
package com.zalderio.mahindra.xuv500.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;
import android.widget.TextView;

import com.zalderio.mahindra.xuv500.R;
import com.zalderio.mahindra.xuv500.utils.VehicleHelper;

public class Alertdialog extends Activity {

	/**
	 * Holds the alarm sound so the OK listener can stop it; it stays null if getting the ringtone
	 * throws.
	 */
	Ringtone ringtone;
	/**
	 * Stays null unless the "selected" preference is "0", so the OK listener checks it before
	 * cancelling.
	 */
	private Vibrator vibrator;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final Dialog dialog = new Dialog(Alertdialog.this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		dialog.setContentView(R.layout.alarampoupup);
		TextView textview=(TextView) dialog.findViewById(R.id.alertitle);
		String header = getIntent().getStringExtra("title");
		textview.setText(header);

		// Back presses and taps outside cannot close the popup, so the alarm only stops through
		// the OK button.
		dialog.setCancelable(false);
		textview.setTextSize(TypedValue.COMPLEX_UNIT_SP, 19);
		Window window = dialog.getWindow();
		window.setLayout(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		window.setGravity(Gravity.CENTER);
		
		Button close=(Button) dialog.findViewById(R.id.ok);
		close.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				// ringtone is assigned further down in onCreate, and a click can only arrive after
				// onCreate has returned.
				if(ringtone!=null && ringtone.isPlaying()){
					ringtone.stop();
				}
				if(vibrator!=null){
					if (vibrator.hasVibrator()) {
						Alertdialog.this.vibrator.cancel();
					}
				}
				dialog.dismiss();
				Intent i = new Intent(Alertdialog.this,Reminder.class);
				startActivity(i);
				// Finishing here stops this popup activity from staying behind Reminder.
				finish();
			}
		});
		
		// A failure to show the dialog is only printed, so the alarm sound and vibration still
		// start.
		try {
			dialog.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			// Play the default alarm sound.
			Uri alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
			ringtone = RingtoneManager.getRingtone(getApplicationContext(), alert);
			ringtone.play();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		/*
		 * By Default, vibration is in ON state.
		 */
		String mayVibrate = VehicleHelper.getPreference(
				Alertdialog.this, "selected", "0");
		if ("0".equals(mayVibrate)) {
			vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
			if (vibrator != null && vibrator.hasVibrator()) {
				// The pattern waits 0 ms, vibrates 700 ms, pauses 350 ms and vibrates 700 ms.
				// Repeat index 0 loops it from the start until cancel() runs in the OK listener.
				long[] pattern = { 0, 700, 350, 700 };
				vibrator.vibrate(pattern, 0);
			}
		}
	}
}
