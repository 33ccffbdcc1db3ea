package com.bbpos.audiocom;

import android.content.Context;

public class AudioComController {
	public static final int ERROR = -1;
	public static final int ERROR_FAIL_TO_GET_FIRMWARE_VERSION = -4;
	public static final int ERROR_FAIL_TO_POWER_DOWN = -8;
	public static final int ERROR_FAIL_TO_POWER_UP = -7;
	public static final int ERROR_FAIL_TO_RECEIVE_AUDIOCOM_REPLY = -6;
	public static final int ERROR_FAIL_TO_START = -2;
	public static final int ERROR_INVALID_DATA_FROM_UART = -10;
	public static final int ERROR_INVALID_DATA_TO_UART = -9;
	public static final int ERROR_UART_NOT_READY = -11; // error: UART not ready
    
	private AudioComSession delegate;
    
	/**
	 * Constructor
	 * 
	 * @param context
	 *            Activity Context
	 * @param listener
	 *            AudioComStateChangedListener
	 */
	public AudioComController(Context context, AudioComStateChangedListener listener) {
		delegate = new AudioComSession(context, listener);
	}
    
	/**
	 * Initialize and start the AudioComController.
	 * 
	 * 
	 * @throws IllegalStateException
	 *             excpetion raised if AudioComController is initialized.
	 */
	public void startAudioComController() {
		if (delegate.getState() != AudioComControllerState.STATE_UNINITIALIZED) {
			throw new IllegalStateException("AudioComController is initialized");
		}
		delegate.start();
	}
    
	/**
	 * Power up the hardware
	 * 
	 * 
	 * @throws IllegalStateException
	 *             excpetion raised if AudioComController is not initialized, or
	 *             AudioComController is not in IDLE state.
	 */
	public void powerUp() {
		if (delegate.getState() == AudioComControllerState.STATE_UNINITIALIZED) {
			throw new IllegalStateException("AudioComController is not initialized");
		} else if (delegate.getState() != AudioComControllerState.STATE_IDLE) {
			throw new IllegalStateException("AudioComController is not in IDLE state");
		}

		delegate.powerUp();
	}
    
	/**
	 * Send data to device UART port
	 * 
	 * @param data
	 *            Hex string which represents the data to be sent to UART port
	 * 
	 * @throws IllegalStateException
	 *             excpetion raised if AudioComController is not initialized, or
	 *             AudioComController is not in IDLE state.
	 * @throws IllegalArgumentException
	 *             exception raised if maximum length of data should be less
	 *             than 256 bytes
	 */
	public void sendData(String data) {
		if (delegate.getState() == AudioComControllerState.STATE_UNINITIALIZED) {
			throw new IllegalStateException("AudioComController is not initialized");
		} else if (delegate.getState() != AudioComControllerState.STATE_IDLE) {
			throw new IllegalStateException("AudioComController is not in IDLE state");
		} else if (data.length() > 512) {
			throw new IllegalArgumentException("Maximum length of data should be less than 256 bytes");
		}
        
		delegate.sendData(data);
	}
    
	/**
	 * Power down the hardware
	 * 
	 * 
	 * @throws IllegalStateException
	 *             excpetion raised if AudioComController is not initialized, or
	 *             AudioComController is not in IDLE state.
	 */
	public void powerDown() {
		if (delegate.getState() == AudioComControllerState.STATE_UNINITIALIZED) {
			throw new IllegalStateException("AudioComController is not initialized");
		} else if (delegate.getState() != AudioComControllerState.STATE_IDLE) {
			throw new IllegalStateException("AudioComController is not in IDLE state");
		}
        
		delegate.powerDown();
	}
    
	/**
	 * Stop the AudioComController.
	 * 
	 * 
	 * @throws IllegalStateException
	 *             exception raised if AudioComController is not initialized.
	 */
	public void stopAudioComController() {
		if (delegate.getState() == AudioComControllerState.STATE_UNINITIALIZED) {
			throw new IllegalStateException("AudioComController is not initialized");
		}
        
		delegate.stop();
	}
    
	public void deleteAudioComController() {
		delegate.release();
	}
    
	/**
	 * Returns the AudioComController state.
	 * 
	 * @return AudioComControllerState
	 */
	public AudioComControllerState getAudioComControllerState() {
		return delegate.getState();
	}
    
	/**
	 * Returns if the device is present.
	 * 
	 * @return true if device is present
	 */
	public boolean isDevicePresent() {
		return delegate.isHeadsetPlugged();
	}
    
	/**
	 * Returns if the device change is detected.
	 * 
	 * @return true if device change is detected
	 */
	public boolean detectDeviceChange() {
		return delegate.isPlugDetectionEnabled();
	}
    
	/**
	 * Set this flag to detect if the device change is detected.
	 * 
	 */
	public void setDetectDeviceChange(boolean detectDeviceChange) {
		delegate.setPlugDetectionEnabled(detectDeviceChange);
	}
    
	public String getAudioComAPIVersion() {
		return "1.0";
	}
    
	/**
	 * Get firmware version of the hardware
	 * 
	 * 
	 * @throws IllegalStateException
	 *             excpetion raised if AudioComController is not in IDLE state.
	 */
	public void getFirmwareVersion() {
		if (delegate.getState() != AudioComControllerState.STATE_IDLE) {
			throw new IllegalStateException("AudioComController is not in IDLE state");
		}

		delegate.getFirmwareVersion();
	}
    
	/**
	 * Set max volume to adjust the volume level.
	 * 
	 * @param maxVolume
	 *            max volume to adjust the volume level
	 */
	public void setMaxVolume(int maxVolume) {
		delegate.setLevel(maxVolume);
	}
    
	/**
	 * Enumeration of AudioComController state
	 * 
	 */
	public enum AudioComControllerState {
		STATE_UNINITIALIZED,
		STATE_IDLE,
		STATE_WAITING_FOR_DEVICE,
		STATE_RECORDING,
		STATE_DECODING
	}
    
    /**
     * Enumeration of decode result
     *
     */
    public enum DecodeResult {
    	DECODE_SUCCESS,
    	DECODE_CRC_ERROR,
    	DECODE_COMM_ERROR,
    	DECODE_UNKNOWN_ERROR
    }
    
	/**
	 * Listener for AudioComController state changes
	 * 
	 */
	public interface AudioComStateChangedListener {
		/**
		 * Called when error occurs.
		 * 
		 * @param errorState
		 *            errState. 
         
		 */
		public void onError(int errorState);
        
		public void onWaitingForDevice();
        
		/**
		 * Called when device is interrupted.
		 * 
		 */
		public void onInterrupted();
        
		/**
		 * Called when device is detected.
		 * 
		 */
		public void onDevicePlugged();
        
		/**
		 * Called when no device is detected.
		 * 
		 */
		public void onNoDeviceDetected();
        
		/**
		 * Called when device is unplugged.
		 * 
		 */
		public void onDeviceUnplugged();
        
		/**
		 * Called when data is sent to uart.
		 * 
		 */
		public void onSendDataCompleted();
        
		/**
		 * Called when device response data is detected.
		 * 
		 */
		public void onUartDataDetected();
        
		/**
		 * Called when device response data is received and parsed.
		 * 
		 * @param data
		 *            Data received
		 */
		public void onUartDataReceived(String data);
        
		/**
		 * power up
		 * 
		 */
		public void onPowerUp();

        /**
         * power down
         * 
         */
        public void onPowerDown();

        /**
		 * Called when uart data decode error occurs.
		 */
		public void onDecodeError(DecodeResult decodeError);
        
		/**
		 * Called when uart data is received and parsed, and uart data type is
		 * firmware version.
		 * 
		 * @param version
		 *            Firmware Version
		 */
		public void onGetFirmwareVersionCompleted(String version);
	}
}
