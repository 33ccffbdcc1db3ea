package com.bbpos.audiocom;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;

import com.bbpos.audiocom.AudioComController.AudioComControllerState;
import com.bbpos.audiocom.AudioComController.AudioComStateChangedListener;
import com.bbpos.audiocom.AudioCommThread.RunState;
import com.bbpos.audiocom.AudioCommands.Command;

import java.lang.ref.WeakReference;

/**
 * Class used by AudioCom Controller
 */
final class AudioComSession {
	private Thread thread = null;
	private AudioCommThread decoder;
	/**
	 * Created with the constructing thread's Looper, so the session must be built on a thread that
	 * has one, and decoder events are handled on that thread.
	 */
	private EventHandler handler = new EventHandler(this);

	private AudioComStateChangedListener listener;
	private boolean started = false;
	private boolean levelSet = false;
	/**
	 * Stored until the next start(); a decoder that is already running does not pick it up.
	 */
	private int level = -1;

	private AudioComControllerState state = AudioComControllerState.STATE_UNINITIALIZED;
	private boolean microphonePlugged;
	private Context context;
	private boolean plugDetectionEnabled;

	/**
	 * Static, so one receiver is shared by every session; registerHeadsetReceiver() skips
	 * registration while it is non-null, and the receiver reports to the session that created it.
	 */
	private static HeadsetPlugReceiver headsetReceiver;

	/**
	 * Constructor
	 * 
	 * @param context
	 *            context of application
	 * @param listener
	 *            Listener that will handle the callback
	 */
	public AudioComSession(Context context, AudioComStateChangedListener listener) {
		this.context = context;
		this.listener = listener;
		this.plugDetectionEnabled = false;
		this.started = false;

		registerHeadsetReceiver();
	}

	/**
	 * Start the session
	 * 
	 * Must only be called when AudioComController is NOT initialized
	 */
	final void start() {
		if (state != AudioComControllerState.STATE_UNINITIALIZED) {
			return;
		}

		// Moves to STATE_WAITING_FOR_DEVICE only when a headset with a microphone is plugged;
		// otherwise the state stays uninitialized, onNoDeviceDetected() fires and start() returns.
		updateState();

		if (state != AudioComControllerState.STATE_WAITING_FOR_DEVICE) {
			return;
		}

		registerHeadsetReceiver();

		// Create a decoder
		decoder = new AudioCommThread(handler, context);

		if (decoder == null) {
			notifyError(AudioComController.ERROR_FAIL_TO_START);
			return;
		}

		if (levelSet) {
			decoder.setVolumeLevel(level);
		}

		// Start the thread
		thread = new Thread(decoder);
		thread.start();

		// Wait for the thread to start
		try {
			// Polls every 100 ms while the decoder reports IDLE and returns once it leaves IDLE,
			// started if that was to STARTED; an interrupt ends the wait without changing state.
			while (true) {
				if (decoder.getState() == RunState.STARTED) {
					started = true;
					state = AudioComControllerState.STATE_IDLE;
					break;
				}
				if (decoder.getState() != RunState.IDLE) {
					break;
				} else {
					Thread.sleep(100);
				}
			}
		} catch (InterruptedException e) {
		}
	}

	/**
	 * Power up the BBPOS Reader connected by UART to the device Take effect
	 * only once the session is started (@start() called)
	 */
	final void powerUp() {
		if (state != AudioComControllerState.STATE_IDLE) {
			return;
		}
		// Commands need STATE_IDLE on entry, but sendCommand() accepts only
		// STATE_WAITING_FOR_DEVICE, so the command goes out only if the headset microphone is
		// still plugged now; otherwise the state returns to idle and onNoDeviceDetected() fires.
		updateState();
		sendCommand(Command.POWER_UP, "");
	}

	/**
	 * Send data to the BBPOS Reader connected by UART to the device
	 * 
	 * Take effect only once the session is started (@start() called)
	 * 
	 * @param data
	 *            data to be sent
	 */
	final void sendData(String data) {
		if (state != AudioComControllerState.STATE_IDLE) {
			return;
		}
		updateState();
		sendCommand(Command.SEND_DATA, data);
	}

	/**
	 * Power down the BBPOS Reader connected by UART to the device
	 * 
	 * Take effect only once the session is started (@start() called)
	 */
	final void powerDown() {
		if (state != AudioComControllerState.STATE_IDLE) {
			return;
		}
		updateState();
		sendCommand(Command.POWER_DOWN, "");
	}

	/**
	 * Stop communication with the BBPOS
	 * 
	 * Will stop the decoder immediately
	 */
	final void stop() {
		stopDecoder();
	}

	/**
	 * Retrieve the state of the AudiocomController Possible State :
	 * 
	 * - STATE_UNITIALIZED : AudiocomController not yet started - STATE_IDLE :
	 * AudiocomController started - STATE_RECORDING : Currently playing a command
	 * - STATE_WAITING_FOR_DEVICE : waiting for the BBPOS Reader
	 * 
	 * @return the current state of the AudiocomController
	 */
	final AudioComControllerState getState() {
		return state;
	}

	/**
	 * Poll the device for a connected microphone
	 * 
	 * Will look both for a connected microphone and a headset
	 * 
	 * @return true if the microphone is connected
	 */
	final boolean isHeadsetPlugged() {
		Intent headsetIntent;
		boolean mic = false;

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(Intent.ACTION_HEADSET_PLUG);
		// A null receiver registers nothing and returns the last sticky ACTION_HEADSET_PLUG
		// intent, or null if none was broadcast yet.
		headsetIntent = context.registerReceiver(null, intentFilter);

		if (headsetIntent != null) {
			int state = headsetIntent.getExtras().getInt("state");
			int microphone = headsetIntent.getExtras().getInt("microphone");

			// Both a plugged headset (state 1) and a microphone on it (microphone 1) are required;
			// a headset without a microphone counts as not plugged.
			if (state == 1 && microphone == 1) {
				mic = true;
			}
		}
		return mic;
	}

	final boolean isPlugDetectionEnabled() {
		return plugDetectionEnabled;
	}

	/**
	 * Set if the {@link AudioComStateChangedListener#onDevicePlugged()} and
	 * {@link AudioComStateChangedListener#onDeviceUnplugged()} must be called
	 * when the device is unplugged in the middle of a comm session or not
	 * 
	 * @param detection
	 *            True to enable, False to disabled
	 */
	final void setPlugDetectionEnabled(boolean detection) {

		if (plugDetectionEnabled != detection) {
			if (detection) {
				// Baseline for the receiver, so onDevicePlugged() fires only when the microphone
				// state actually changes.
				microphonePlugged = isHeadsetPlugged();
				// Replaces the receiver registered at construction, which would report twice.
				if (headsetReceiver != null) {
					try {
						context.unregisterReceiver(headsetReceiver);
					} catch (IllegalArgumentException e) {
						// Do nothing - the receiver was registered by another context
					}
				}
				headsetReceiver = new HeadsetPlugReceiver();
				IntentFilter intentFilter = new IntentFilter();
				intentFilter.addAction(Intent.ACTION_HEADSET_PLUG);
				context.registerReceiver(headsetReceiver, intentFilter);
			} else if (plugDetectionEnabled) {
				if (headsetReceiver != null) {
					context.unregisterReceiver(headsetReceiver);
					headsetReceiver = null;
				}
			}
		}
		plugDetectionEnabled = detection;
	}

	/**
	 * Release the AudioCom Session
	 * 
	 * Must be called when the session is finished in order to unregister the
	 * receiver listening for headset plug/unplug and call the garbage collector
	 */
	final void release() {

		if (headsetReceiver != null) {
			// Unregistering a receiver this context does not hold throws IllegalArgumentException,
			// which is ignored here.
			try {
				context.unregisterReceiver(headsetReceiver);
			} catch (IllegalArgumentException e) {
				// Do nothing - the receiver was not registered
							}
			headsetReceiver = null;
		}
		// Blocks until the decoder thread ends.
		stopDecoder();
		System.gc();
	}

	/**
	 * Register the receiver listening to the headset plug
	 * 
	 */
	private void registerHeadsetReceiver() {
		if (headsetReceiver == null) {
			headsetReceiver = new HeadsetPlugReceiver();
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction(Intent.ACTION_HEADSET_PLUG);
			context.registerReceiver(headsetReceiver, intentFilter);
		}
	}

    /**
     * Broadcast receiver handling the headset plugs events
     */
    private final class HeadsetPlugReceiver extends BroadcastReceiver {
        private AudioComSession session;

        private HeadsetPlugReceiver() {
            session = AudioComSession.this;
        }

        /**
         * When plugs happens, stop the current ongoing by stopping the decoder
         * Will also call the listener for plug/unplug
         */
        @Override
        public final void onReceive(Context context, Intent intent) {
            // The broadcast is sticky, so this also runs right after registration with the current
            // plug state.
            if (intent.getAction().equals(Intent.ACTION_HEADSET_PLUG)) {
                int state = intent.getExtras().getInt("state");
                int microphone = intent.getExtras().getInt("microphone");

                // Detected as unplugged
                if (state == 0) {
                    // Notify the listener
                    if (session.plugDetectionEnabled) {
                        // Sent on any unplug, even when no microphone was tracked as plugged.
                        session.listener.onDeviceUnplugged();
                    }
                    // Stop the decoder
                    stopDecoder();
                }

                // Now test if the microphone is still connected
                boolean mic = state == 1
                        && microphone == 1;

                // Notify if there is a state change
                if (mic != microphonePlugged) {
                    if (mic) {
                        if (session.plugDetectionEnabled) {
                            session.listener.onDevicePlugged();
                        }
                    }
                    // Updated even while plug detection is disabled, so enabling it later compares
                    // against a current value.
                    microphonePlugged = mic;
                }
            }
        }
    }
    
    /**
     * Request the firmware version of the BBPOS Reader
     */
    final void getFirmwareVersion() {
        if(state != AudioComControllerState.STATE_IDLE)
            return;
        updateState();
        sendCommand(Command.GET_FIRMWARE_VERSION, "");
    }
    
    /** 
     * Set the level applied on the AudioCommThread when the session starts
     * @param l level to apply
     */
    final void setLevel(int l) {
        levelSet = true;
        level = l;
    }

    /**
     * Listener callbacks run synchronously, before the caller goes on to send a command.
     */
    private void updateState() {
        if (!isHeadsetPlugged()) {
            state = started ? AudioComControllerState.STATE_IDLE
                    : AudioComControllerState.STATE_UNINITIALIZED;
            listener.onNoDeviceDetected();
        } else {
            state = AudioComControllerState.STATE_WAITING_FOR_DEVICE;
            listener.onWaitingForDevice();
        }
    }

	/**
	 * Method used to send a Command to the Decoder
	 * 
	 * If the call comes form a different State than the
	 * AudioComControllerState.STATE_WAITING_FOR_DEVICE, the call will be
	 * ignored.
	 * 
	 * When the Command is received, the AudioComController switch states to
	 * AudioComControllerState.STATE_RECORDING. When the recording is done, the
	 * AudioComController will notify its listener of the state change and go
	 * back to the current state
	 * 
	 * @param command
	 *            Command to be sent to the decoder
	 * @param data
	 *            data associated with this command
	 */
	private void sendCommand(Command command, String data) {
		// Returns silently from any other state, including when updateState() found no device.
		if (state != AudioComControllerState.STATE_WAITING_FOR_DEVICE)
			return;

		if (decoder == null) {
			notifyError(AudioComController.ERROR_FAIL_TO_START);
		} else {
			// Set before the command starts so further commands are rejected until a decoder event
			// resets the state.
			state = AudioComControllerState.STATE_RECORDING;
			decoder.startCommand(command, data);
		}
	}

	/**
	 * Stop the current ongoing command and stop the decoder
	 * 
	 * Also update the state to non-initialized
	 */
	private void stopDecoder() {
		// Stop the decoder
		if (decoder != null) {
			decoder.stop();
		}

		// Wait for the thread to stop
		try {
			if ((thread != null) && thread.isAlive()) {
				// Waits with no timeout; if called from the handler's thread while the decoder is
				// waiting to post there, this blocks until the decoder's run loop returns.
				thread.join();
			}
		} catch (InterruptedException e) {
		}

		// Update the state to be Uninitialized
		started = false;
		state = AudioComControllerState.STATE_UNINITIALIZED;
	}

	/**
	 * Notify the listener that an error has occurred Update the state according
	 * to the previous state :
	 * 
	 * Started : AudioComControllerState.STATE_IDLE Not Started :
	 * AudioComControllerState. STATE_UNINITIALIZED
	 * 
	 * @param errorCode
	 */
	private void notifyError(int errorCode) {
		// The state is reset before the listener runs, so the listener sees the post-error state
		// and may issue a new command.
		state = started ? AudioComControllerState.STATE_IDLE
				: AudioComControllerState.STATE_UNINITIALIZED;
		listener.onError(errorCode);
	}

    static final class EventHandler extends Handler {
        /**
         * A weak reference so queued messages do not keep the session alive after it is released.
         */
        private WeakReference<AudioComSession> sessionRef;

        /**
         * Constructor of <code>EventHandler</code> class
         * @param session
         */
        EventHandler(AudioComSession session) {
            sessionRef = new WeakReference<AudioComSession>(session);
        }

        /**
         * receive the decoder event report
         * @param msg 
         */
        @Override
        public final void handleMessage(Message msg) {
            AudioComSession session = this.sessionRef.get();
            // Only msg.what == 2 is handled; every other value goes straight to the superclass.
            if(msg.what == 2){
                if(session.decoder == null){
                    return;
                } else {
                    // arg1 carries a RunState ordinal; a value outside the enum throws
                    // ArrayIndexOutOfBoundsException.
                    RunState runState = RunState.values()[msg.arg1];
                    switch(runState){
                      case FAIL_TO_START:
                          session.notifyError(AudioComController.ERROR_FAIL_TO_START);
                          break;
                      case ERROR:
                      case DECODE_ERROR:
                          session.notifyError(AudioComController.ERROR);
                          break;
                      case DECODE_FIRMWARE_VERSION_SUCCESS:
                          session.state = AudioComControllerState.STATE_IDLE;
                          session.listener.onGetFirmwareVersionCompleted(session.decoder.getFirmwareVersion());
                          break;
                      case NO_FIRMWARE_VERSION_DETECTED:
                      case DECODE_FIRMWARE_VERSION_FAIL: 
                          session.notifyError(AudioComController.ERROR_FAIL_TO_GET_FIRMWARE_VERSION);
                          break;
                      case INTERRUPTED:
                          session.state = session.started ? AudioComControllerState.STATE_IDLE
                                  : AudioComControllerState.STATE_UNINITIALIZED;
                          // Ends in STATE_UNINITIALIZED whether or not the session was started.
                          session.state = AudioComControllerState.STATE_UNINITIALIZED;
                          session.listener.onInterrupted();
                          break;
                      case DECODE_RECEIVED_DATA_SUCCESS:
                          session.onUartDataReceived();
                          break;
                      case DECODE_ACK_SUCCESS_1:
                      case DECODE_ACK_SUCCESS_0:
                          session.state = AudioComControllerState.STATE_IDLE;
                          // arg2 is a status code from the acknowledgement: 7 reports power-down,
                          // and the others map to an error.
                          switch (msg.arg2) {
                          case 1:
                          case 2:
                          case 3:
                              session.listener.onError(AudioComController.ERROR_INVALID_DATA_FROM_UART);
                              break;
                          case 7:
                              session.listener.onPowerDown();
                              break;
                          case 4:
                          case 5:
                              session.listener.onError(AudioComController.ERROR_INVALID_DATA_TO_UART);
                              break;
                          case 9:
                              session.listener.onError(AudioComController.ERROR_UART_NOT_READY);
                              break;
                          default:
                              session.listener.onError(AudioComController.ERROR_INVALID_DATA_FROM_UART);
                              break;
                          }
                          break;
                      case DECODE_POWER_UP_ACK_SUCCESS_1:
                          session.onPowerUp();
                          break;
                      case NO_ACK_DETECTED:
                          session.notifyError(AudioComController.ERROR_FAIL_TO_RECEIVE_AUDIOCOM_REPLY);
                          break;
                      case UART_DATA_DETECTED: 
                          session.onUartDataDetected();
                          break;
                      case DECODE_POWER_UP_ACK_SUCCESS_0: 
                      case DECODE_POWER_UP_ACK_FAIL: 
                          session.notifyError(AudioComController.ERROR_FAIL_TO_POWER_UP);
                          break;
                      case DECODE_POWER_DOWN_ACK_SUCCESS_1:
                          session.onPowerDown();
                          break;
                      case DECODE_POWER_DOWN_ACK_SUCCESS_0: 
                      case DECODE_POWER_DOWN_ACK_FAIL: 
                          session.notifyError(AudioComController.ERROR_FAIL_TO_POWER_DOWN);
                          break;
                      case DECODE_SEND_DATA_ACK_SUCCESS_1:
                          session.onSendDataDone();
                          break;
                      case DECODE_SEND_DATA_ACK_SUCCESS_0:
                          session.state = AudioComControllerState.STATE_IDLE;
                          // Same arg2 mapping as the acknowledgement case above.
                          switch (msg.arg2) {
                          case 1:
                          case 2:
                          case 3:
                              session.listener.onError(AudioComController.ERROR_INVALID_DATA_FROM_UART);
                              break;
                          case 7:
                              session.listener.onPowerDown();
                              break;
                          case 4:
                          case 5:
                              session.listener.onError(AudioComController.ERROR_INVALID_DATA_TO_UART);
                              break;
                          case 9:
                              session.listener.onError(AudioComController.ERROR_UART_NOT_READY);
                              break;
                          default:
                              session.listener.onError(AudioComController.ERROR_INVALID_DATA_FROM_UART);
                              break;
                         }
                         break;
                        case DECODE_SEND_DATA_ACK_FAIL:
                            session.notifyError(AudioComController.ERROR);
                            break;
                        case DECODE_RECEIVED_DATA_FAIL:
                            session.onDecodeError();
                            break;
                         default:
                             break;
                      }
                }
            }
          super.handleMessage(msg);
        }
    }
	
    /**
     * Callback methods for actions done by the decoder, called from the
     * EventHandler
     */

	
    /**
     * Update the state to be IDLE and call the listener method for power up
     * AudioComSession.onPowerUp
     */
    public final void onPowerUp() {
        // Goes back to STATE_IDLE before the listener runs, so the listener can send the next
        // command right away; the other callbacks below follow the same order.
        state = AudioComControllerState.STATE_IDLE;
        listener.onPowerUp();
    }

	
    /**
     * Update the state to be IDLE and call the listener method for send data
     * done AudioComSession.onSendDataDone
     */
    public final void onSendDataDone() {
        state = AudioComControllerState.STATE_IDLE;
        listener.onSendDataCompleted();
    }

	
    /**
     * call the listener method for UART data detected
     */
    public final void onUartDataDetected() {
        listener.onUartDataDetected();
    }
    
	
    /**
     * Update the state to be IDLE and call the listener method for UART Data
     * Received AudioComSession.onUartDataReceived
     */
    public final void onUartDataReceived() {
        state = AudioComControllerState.STATE_IDLE;
        // Reads the decoder's data after the state is reset, on the handler's thread.
        listener.onUartDataReceived(decoder.getReceivedData());
    }

	
    /**
     * Update the state to be IDLE and call the listener method for decoding
     * error AudioComSession.onDecodeError
     */
    public final void onDecodeError() {
        state = AudioComControllerState.STATE_IDLE;
        listener.onDecodeError(decoder.getDecodeResult());
    }

	
    /**
     * Update the state to be IDLE and call the listener method for power down
     * AudioComSession.onPowerDown
     */
    public final void onPowerDown() {
        state = AudioComControllerState.STATE_IDLE;
        listener.onPowerDown();
    }

}
