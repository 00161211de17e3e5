/*
 * Records external storage mounting through Lib.setMediaMount. For any other broadcast action it
 * registers one shared PhoneStateListener for call-state changes. The listener pairs a ringing
 * call with CoviMobileApp.ResetClose and the next idle state with setCloseTimerReset(true). The
 * static bgCall flag keeps either call from repeating until the other has run.
 */
package co.kr.ixlevia.misquare.js;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

public class Receiver extends BroadcastReceiver {
	private String TAG = "Receiver";

	/**
	 * Static, so the flag and the listener outlive the receiver instance that created them.
	 */
	private static boolean bgCall = false;
	private static PhoneStateListener phoneListener = null;

	@Override
	public void onReceive(Context context, Intent i) {

		String stateString = i.getAction();
		Lib.WriteLog(TAG, "onReceive| act: " + stateString);
		
		if (stateString.equalsIgnoreCase("android.intent.action.MEDIA_MOUNTED")){
			Lib.WriteLog(TAG, "Intent.ACTION_MEDIA_MOUNTED");
			Lib.setMediaMount(true);
		} else if (stateString.equalsIgnoreCase("android.intent.action.MEDIA_UNMOUNTED")){
			Lib.WriteLog(TAG, "Intent.ACTION_MEDIA_UNMOUNTED");
			Lib.setMediaMount(false);
		} else {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			if (phoneListener == null) phoneListener = new RcvrPhoneListener();
			tm.listen(phoneListener, PhoneStateListener.LISTEN_CALL_STATE);
		}
	}

	private class RcvrPhoneListener extends PhoneStateListener {
		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			// Off-hook is not handled, so an answered call keeps bgCall true until the phone
			// returns to idle.
			switch (state) {
				case TelephonyManager.CALL_STATE_IDLE: // ===> 전화가 없을때.
					try {
						if (bgCall == true) {
							CoviMobileApp.setCloseTimerReset(true);
							bgCall = false;
						}
					} catch (Exception e) {
					}
	
					break;
				case TelephonyManager.CALL_STATE_RINGING: // ==> 전화 올때.
					try {
						if (bgCall == false) {
							CoviMobileApp.ResetClose();
							bgCall = true;
						}
					} catch (Exception e) {
					}
					
					break;
			}
		}
	}

	
}
