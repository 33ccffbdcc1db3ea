/*
 * Wraps the library's AudioComController for an audio-jack device and ties its lifecycle to phone
 * audio interruptions. Callers construct it with a context and a state listener, call init to
 * build the shared controller, then connection to start and power up, sendApdu to transmit, and
 * disconnection and destroy to tear down. startAudioDetectStateService starts AudioService and
 * registers a receiver for its broadcasts. On any of those broadcasts the receiver powers down and
 * stops the controller unless it is uninitialized, then shows a toast naming the cause.
 */
package com.miterix.audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.Toast;

import com.bbpos.audiocom.AudioComController;

public class AudioController {

	/**
	 * Mirrors the library's controller states so callers need not use the library enum;
	 * getAudioControllerState converts between them.
	 */
	public enum AudioControllerState {
		STATE_UNINITIALIZED,
		STATE_IDLE,
		STATE_WAITING_FOR_DEVICE,
		STATE_DECODING,
		STATE_RECORDING
	};

	private Context mContext;
	private AudioComController.AudioComStateChangedListener stateChangedListener;
	/**
	 * Static, so every AudioController instance shares one library controller and init on any of
	 * them replaces it for all; it stays null until init runs, so each method that uses it needs
	 * init first.
	 */
	private static AudioComController audioComController = null;

	private static final String INTENT_ACTION_AUDIO_DETECT_STATE = "com.bbpos.audioCom.AUDIO_DETECT_STATE";
	/**
	 * Null while no receiver is registered; start registers at most one, and end resets it to null
	 * so a later start can register again.
	 */
	private AudioServiceReceiver audioServiceReceiver;

	public AudioController(Context ctx, AudioComController.AudioComStateChangedListener audioStateChangedListener) {
		mContext = ctx;
		stateChangedListener = audioStateChangedListener;
	}

	public void init() {
		// Passes the application context so the library controller does not hold the caller's
		// context; the listener given to the constructor receives its callbacks.
		audioComController = new AudioComController(mContext.getApplicationContext(), stateChangedListener);
		audioComController.setDetectDeviceChange(true);
	}

	/**
	 * Starts the controller, blocks the calling thread for 500 ms, then powers up; an
	 * IllegalStateException from the start skips powerUp and is only printed.
	 */
	public void connection() {
		try {
			audioComController.startAudioComController();
			try { Thread.sleep(500); } catch (InterruptedException e) { e.printStackTrace(); }
			audioComController.powerUp();
		} catch(IllegalStateException ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Reverses connection: powers down first, waits 500 ms, then stops; an IllegalStateException
	 * ends the sequence and is only printed.
	 */
	public void disconnection() {
		try {
			audioComController.powerDown();
			try { Thread.sleep(500); } catch (InterruptedException e) { e.printStackTrace(); }
			audioComController.stopAudioComController();
		} catch(IllegalStateException ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Sends only while the library reports STATE_IDLE; in any other state the APDU is dropped
	 * without notice. Spaces are stripped first, so "00 A4 04 00" is sent as "00A40400".
	 */
	public void sendApdu(String apdu) {
		try {
			if (audioComController.getAudioComControllerState() == AudioComController.AudioComControllerState.STATE_IDLE)
				audioComController.sendData(apdu.replace(" ", ""));
		} catch(IllegalStateException ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Deletes the library controller; the static field still references it afterward, and init
	 * builds a fresh one.
	 */
	public void destroy() {
		try {
			audioComController.deleteAudioComController();
		} catch(IllegalStateException ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Compares the library state against each of its five values in turn and returns the
	 * same-named local value; any other value falls back to STATE_UNINITIALIZED.
	 */
	public AudioControllerState getAudioControllerState() {
		 return audioComController.getAudioComControllerState() == AudioComController.AudioComControllerState.STATE_UNINITIALIZED ? AudioControllerState.STATE_UNINITIALIZED :
				audioComController.getAudioComControllerState() == AudioComController.AudioComControllerState.STATE_IDLE ? AudioControllerState.STATE_IDLE :
				audioComController.getAudioComControllerState() == AudioComController.AudioComControllerState.STATE_WAITING_FOR_DEVICE ? AudioControllerState.STATE_WAITING_FOR_DEVICE :
				audioComController.getAudioComControllerState() == AudioComController.AudioComControllerState.STATE_DECODING ? AudioControllerState.STATE_DECODING :
				audioComController.getAudioComControllerState() == AudioComController.AudioComControllerState.STATE_RECORDING ? AudioControllerState.STATE_RECORDING :
				AudioControllerState.STATE_UNINITIALIZED;
	}

	public boolean isDevicePresent() {
		return (audioComController.isDevicePresent());
	}

	public boolean detectDeviceChange() {
		return (audioComController.detectDeviceChange());
	}

	public void setDetectDeviceChange(boolean detectDeviceChange) {
		audioComController.setDetectDeviceChange(detectDeviceChange);
	}

	public String getAudioAPIVersion(){
		return audioComController.getAudioComAPIVersion();
	}
	
	/**
	 * Returns nothing; the version arrives through the listener, whose interface declares
	 * onGetFirmwareVersionCompleted(String).
	 */
	public void getFirmwareVersion(){
		audioComController.getFirmwareVersion();
	}

	/**
	 * Strips spaces and appends '^' after every second character, so "00ff00" becomes "00^ff^00^"
	 * because the check fires at i = 1, 3 and 5; with an odd length the last character gets no
	 * '^'.
	 */
	@SuppressWarnings("unused")
	private static String formatCommand(String command) {
		String newString = command.replace(" ", "");

		StringBuffer sBuffer = new StringBuffer();
		for(int i=0; i < newString.length(); i++) {
			sBuffer.append(newString.charAt(i));

			if((i+1) % 2 == 0)
				sBuffer.append("^");
		}
		return sBuffer.toString();
		
	}
	 
	/**
	 * Calls formatCommand and discards its result.
	 */
	public static void main(String args[]) {
		formatCommand("00ff00");
	}

	private void showToast(String msg) {
		Toast.makeText(mContext, msg, Toast.LENGTH_LONG).show();
	}

	/**
	 * The service is started on every call, but the receiver is registered only when none is
	 * registered, so repeated calls do not register it twice.
	 */
	public void startAudioDetectStateService() {
		Intent ii = new Intent(INTENT_ACTION_AUDIO_DETECT_STATE);
		mContext.startService(ii);
		if(audioServiceReceiver == null) {
			audioServiceReceiver = new AudioServiceReceiver();
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction(AudioService.INTENT_ACTION_INCOMING_CALL);
			intentFilter.addAction(AudioService.INTENT_ACTION_RECEIVE_SMS);
			intentFilter.addAction(AudioService.INTENT_ACTION_POP_NOTIFICATION);
			intentFilter.addAction(AudioService.INTENT_ACTION_PLAY_MUSIC);
			intentFilter.addAction(AudioService.INTENT_ACTION_RESUME);
			mContext.registerReceiver(audioServiceReceiver, intentFilter);
		}
		
	}

	/**
	 * Stops the service and unregisters the receiver only if one is registered, so a second call
	 * skips the unregister.
	 */
	public void endAudioDetectStateService() {
		Intent ii = new Intent(INTENT_ACTION_AUDIO_DETECT_STATE);
		mContext.stopService(ii);
		if(audioServiceReceiver != null) {
			mContext.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
	}

	private class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Disconnects before looking at the action, so every listed broadcast, RESUME
			// included, powers down an initialized controller.
			if(audioComController.getAudioComControllerState() != AudioComController.AudioComControllerState.STATE_UNINITIALIZED) {
				disconnection();
			}

			String action = intent.getAction();
			// Actions are matched ignoring case; RESUME shows no toast.
			if(action.equalsIgnoreCase(AudioService.INTENT_ACTION_INCOMING_CALL)) {
				showToast("Incoming call is detected...");
			}
			else if(action.equalsIgnoreCase(AudioService.INTENT_ACTION_RECEIVE_SMS)) {
				showToast("SMS is detected...");
			}
			else if(action.equalsIgnoreCase(AudioService.INTENT_ACTION_POP_NOTIFICATION)) {
				showToast("Notification is detected...");
			}
			else if(action.equalsIgnoreCase(AudioService.INTENT_ACTION_PLAY_MUSIC)) {
				showToast("Music is played...");
			}
			else if(action.equalsIgnoreCase(AudioService.INTENT_ACTION_RESUME)) {
			}
		}

	}
}
