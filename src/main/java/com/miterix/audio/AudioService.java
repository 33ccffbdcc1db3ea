/*
 * Runs as a sticky background service that reports audio interruptions as app broadcasts. On API 8
 * and later it requests transient, duckable music focus and turns focus changes into broadcasts.
 * When focus is refused, or on older versions, it instead listens for ringing calls and received
 * SMS. Only one of the two mechanisms is active at a time, and onDestroy tears down whichever
 * onCreate set up, using a non-null mAudioManager to tell them apart.
 */
package com.miterix.audio;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Build;
import android.os.IBinder;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

public class AudioService extends Service {

	/**
	 * AudioListener reuses these actions for focus changes, so INCOMING_CALL also signals any
	 * transient focus loss and PLAY_MUSIC a permanent one.
	 */
	public static final String INTENT_ACTION_INCOMING_CALL = "com.bbpos.audiocom.INCOMING_CALL";
	public static final String INTENT_ACTION_RECEIVE_SMS = "com.bbpos.audiocom.RECEIVE_SMS";
	public static final String INTENT_ACTION_POP_NOTIFICATION = "com.bbpos.audiocom.POP_NOTIFICATION";
	public static final String INTENT_ACTION_PLAY_MUSIC = "com.bbpos.audiocom.PLAY_MUSIC";
	public static final String INTENT_ACTION_RESUME = "com.bbpos.audiocom.RESUME";

	private static final String SMS_RECEIVED = "android.provider.Telephony.SMS_RECEIVED";

	private AudioManager mAudioManager;
	private TelephonyManager callManager;
	private IncomingCallListener incomingCallListener;
	private ReceivedSmsListener smsListener;
	private AudioListener audioListener;

	@Override
	public void onCreate() {
		if (Build.VERSION.SDK_INT > 7) { // API 8 and later
			mAudioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
			audioListener = new AudioListener();
			// On refusal the listener is dropped and both fields are nulled, which sends the next
			// check down the telephony and SMS path.
			if(mAudioManager.requestAudioFocus(audioListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK) != AudioManager.AUDIOFOCUS_REQUEST_GRANTED){
				mAudioManager.abandonAudioFocus(audioListener);
				mAudioManager = null;
				audioListener = null;
			}
		}
		
		// audioListener is null here either after a refusal or when SDK_INT is 7 or lower, since
		// it is never assigned then.
		if(audioListener == null) {
			callManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
			incomingCallListener = new IncomingCallListener();
			callManager.listen(incomingCallListener, PhoneStateListener.LISTEN_CALL_STATE);

			IntentFilter mFilter = new IntentFilter(SMS_RECEIVED);
			smsListener = new ReceivedSmsListener();
			registerReceiver(smsListener, mFilter);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_STICKY asks the system to recreate the service after it is killed, which runs
		// onCreate and its registrations again.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		// A non-null mAudioManager means focus was granted in onCreate; otherwise the call
		// listener and SMS receiver were registered and are removed here.
		if(mAudioManager != null) {
			mAudioManager.abandonAudioFocus(audioListener);
			mAudioManager = null;
			audioListener = null;
		}
		else {
			callManager.listen(incomingCallListener, PhoneStateListener.LISTEN_NONE);
			callManager = null;
			incomingCallListener = null;

			unregisterReceiver(smsListener);
			smsListener = null;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	private class AudioListener implements AudioManager.OnAudioFocusChangeListener {
		@Override
		public void onAudioFocusChange(int focusChange) {
			// Other values, such as transient gains, send nothing.
			switch (focusChange) {
				case AudioManager.AUDIOFOCUS_LOSS: //-1 LOSS
					sendBroadcast(new Intent(INTENT_ACTION_PLAY_MUSIC));
					break;
				case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT: //-2 LOSS_TRANSIENT
					sendBroadcast(new Intent(INTENT_ACTION_INCOMING_CALL));
					break;
				case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK: //-3 LOSS_TRANSIENT_CAN_DUCK
					sendBroadcast(new Intent(INTENT_ACTION_POP_NOTIFICATION));
					break;
				case AudioManager.AUDIOFOCUS_GAIN: //1 GAIN
					sendBroadcast(new Intent(INTENT_ACTION_RESUME));
					break;
			}
		}
	}

	private class IncomingCallListener extends PhoneStateListener {
		public void onCallStateChanged(int callstate, String incomingNumber) {
			switch (callstate) {
			// Only RINGING is reported; off-hook and idle changes are ignored.
			case TelephonyManager.CALL_STATE_RINGING:
				sendBroadcast(new Intent(INTENT_ACTION_INCOMING_CALL));
				break;
			}
		}
	}

	private class ReceivedSmsListener extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		    // Forwards only the app-level action, without any message content.
		    if (intent.getAction().equals(SMS_RECEIVED)) {
				sendBroadcast(new Intent(INTENT_ACTION_RECEIVE_SMS));
		    }
		}
	}
}
