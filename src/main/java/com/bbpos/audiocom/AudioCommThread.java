/*
 * Exchanges commands and replies with an external device through audio: run() records microphone
 * PCM in fixed chunks on its own thread, while startCommand() plays a command waveform through a
 * static AudioTrack and arms a timeout on delayHandler that replays it. Each recorded chunk is fed
 * sample by sample to a ManchesterDecoder, and a completed frame goes through FrameParser and is
 * mapped to a RunState. Outcomes are reported by notifyState as messages to callbackHandler, and
 * the last firmware version, received data and decode result stay readable through the getters.
 * running, state, currentCommand and sending are shared between the record thread and the thread
 * calling startCommand and stop, while abort releases both audio objects and puts back the
 * original volume. run() must be running for a reply to be heard, and stop() ends the loop after
 * its current read.
 */
package com.bbpos.audiocom;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

final class AudioCommThread implements Runnable {
    /**
     * Divisor of the sample rate that sets the read chunk: at 44100 Hz, 100 gives 441 samples (10
     * ms) per read, and the 25 used for the ME511 model gives 1764 samples (40 ms).
     */
    private static final int bufferScale;
    private static final int samplesPerChunk;
    /**
     * Playback for the command being sent; replaced on each startCommand and released by abort, so
     * it is null before the first command and after any abort.
     */
    AudioTrack audioTrack;
    private AudioManager audioManager;
    private AudioRecord audioRecord;
    /**
     * Null until the first completed frame; set for every decoded frame, success or failure.
     */
    private AudioComController.DecodeResult decodeResult;
    private Handler callbackHandler;
    private ManchesterDecoder detector;
    /**
     * Stream volume captured at construction, put back by abort.
     */
    private int originalVolume;
    private String firmwareVersion;
    private String receivedData;
    /**
     * Parameter read from the last ack frame, reset to 0 for each new frame and sent as arg2 of
     * every callback message, including later state messages.
     */
    private int decodedValue;
    private Context context;
    /**
     * Volatile because stop() clears it from another thread while recordLoop checks it once per
     * chunk.
     */
    private volatile boolean running;
    private volatile RunState state;
    /**
     * Volume forced on the music stream when run() starts; setVolumeLevel changes it, but only the
     * next run() applies it.
     */
    private int maxVolume;
    /**
     * Command awaiting a reply; picks the failure state for an unreadable frame and is cleared
     * once a reply is reported.
     */
    AudioCommands.Command currentCommand = null;
    private boolean wideBuffer;
    private boolean lowVolumeMode;
    /**
     * Wait before each replay, set per command in startCommand and reused by every retry of that
     * command.
     */
    int timeoutMs = 0;
    int retryCount = 0;
    /**
     * Created with the constructing thread's Looper, so timeouts and replays run on that thread
     * rather than the record thread.
     */
    Handler delayHandler = new Handler();
    private Runnable timeoutTask = null;
    /**
     * True while a command is in flight or after unsolicited data was reported; cleared only when
     * a reply is reported, so UART_DATA_DETECTED is sent at most once per such period.
     */
    private boolean sending = false;
    /**
     * Waveforms built on first use and kept per class for all instances; the send-data waveform is
     * not kept because it depends on its parameter.
     */
    private static byte[] firmwareVersionCommand = null;
    private static byte[] powerUpCommand = null;
    private static byte[] powerDownCommand = null;


    static {
        bufferScale = Build.MODEL.equalsIgnoreCase("ME511") ? 25 : 100;
        samplesPerChunk = AudioEncoder.SAMPLE_RATE / bufferScale;
    }


    /**
     * Reads volume levels and model flags once; no audio starts until run() is called.
     */
    public AudioCommThread(Handler callbackHandler, Context context) {
        firmwareVersion = "";
        receivedData = "";
        this.callbackHandler = callbackHandler;
        this.context = context;
        this.running = false;
        this.state = RunState.IDLE;
        this.detector = new ManchesterDecoder();

        this.audioManager = (AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);
        this.originalVolume = this.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        int maxVolume = this.audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        maxVolume = AudioCommands.adjustVolume(maxVolume);
        this.maxVolume = maxVolume;
        this.wideBuffer = AudioCommands.isBadAudioModel();
        this.lowVolumeMode = AudioCommands.isSupportedModel();
    }

    /**
     * Sets the state without sending a message; once the record loop sees running cleared after
     * its current read, abort releases the recorder and reports INTERRUPTED.
     */
    final void stop() {
        this.running = false;
        this.state = RunState.INTERRUPTED;
        // Cancels any pending timeout so no replay or no-reply state fires after stopping.
        this.delayHandler.removeCallbacksAndMessages(null);
    }

    final RunState getState() {
        return this.state;
    }

    @Override
    public final void run() {
        this.running = true;
        // Urgent audio priority keeps reads frequent enough that the recorder buffer does not
        // overrun.
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
        // Output runs at maxVolume while active; abort puts back the volume captured in the
        // constructor.
        if (this.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) != this.maxVolume) {
            this.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, this.maxVolume, AudioManager.FLAG_VIBRATE);
        }
        // A recorder left from an earlier run is stopped and released before a new one is made.
        if (this.audioRecord != null) {
            this.audioRecord.stop();
            this.audioRecord.release();
        }
        // Recorder buffer in bytes holds 50 chunks of 16-bit samples: 441 × 50 = 22050 bytes, a
        // quarter second at 44100 Hz; for the ME511 model 1764 × 50 = 88200 bytes, one second.
        int bufferSize = AudioCommThread.samplesPerChunk * 50;
        if (Build.MODEL.equalsIgnoreCase("HTC Wildfire")) {
            bufferSize <<= 1;
        }
        // The microphone source records 16-bit PCM at 44100 Hz.
        this.audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, AudioEncoder.SAMPLE_RATE,
                AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
        // An uninitialized recorder is released at once, so abort finds nothing to stop and
        // reports FAIL_TO_START.
        boolean initialized;
        if (this.audioRecord == null) {
            initialized = false;
        } else if (this.audioRecord.getState() == AudioRecord.STATE_UNINITIALIZED) {
            this.audioRecord.release();
            this.audioRecord = null;
            initialized = false;
        } else {
            initialized = true;
        }
        if (!initialized) {
            abort(RunState.FAIL_TO_START, "Failed to start recording.");
            return;
        }
        boolean recording = true;
        if (this.audioRecord == null) {
            recording = false;
        } else if (this.audioRecord.getState() == AudioRecord.STATE_UNINITIALIZED) {
            recording = false;
        } else {
            this.audioRecord.startRecording();
        }
        if (recording) {
            // Blocks this thread until running is cleared or a read fails.
            recordLoop();
        } else {
            abort(RunState.FAIL_TO_START, "Failed to start recording.");
        }
    }

    /**
     * Replaces any command in flight: its track is released and its timeout cancelled. An unknown
     * command or an empty built waveform leaves the array empty and aborts the whole session,
     * stopping the recorder too.
     */
    final void startCommand(AudioCommands.Command command, String param) {
        currentCommand = command;
        receivedData = "";

        byte[] array = new byte[0];
        if (command == AudioCommands.Command.GET_FIRMWARE_VERSION) {
            if (firmwareVersionCommand == null) {
                firmwareVersionCommand = AudioCommands.buildCommand(command, wideBuffer, lowVolumeMode);
            }
            array = firmwareVersionCommand;
        } else if (command == AudioCommands.Command.POWER_UP) {
            if (powerUpCommand == null) {
                powerUpCommand = AudioCommands.buildCommand(command, wideBuffer, lowVolumeMode);
            }
            array = powerUpCommand;
        } else if (command == AudioCommands.Command.POWER_DOWN) {
            if (powerDownCommand == null) {
                powerDownCommand = AudioCommands.buildPowerDownCommand(command);
            }
            array = powerDownCommand;
        } else if (command == AudioCommands.Command.SEND_DATA) {
            // Rebuilt on every call from param.
            array = AudioCommands.buildSendDataCommand(command, param);
        }

        if (array.length == 0) {
            abort(RunState.FAIL_TO_START, "Failed to start command.");
            return;
        }

        if (this.audioTrack != null) {
            this.audioTrack.stop();
            this.audioTrack.flush();
            this.audioTrack.release();
        }

        // static buffer sized to the command
        this.audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, AudioEncoder.SAMPLE_RATE, AudioFormat.CHANNEL_OUT_STEREO,
                AudioFormat.ENCODING_PCM_8BIT, array.length, AudioTrack.MODE_STATIC);
        this.audioTrack.write(array, 0, array.length);
        this.audioTrack.flush();
        this.audioTrack.setStereoVolume(1.0f, 1.0f);

        // play() is judged by the play state, so a track that did not start aborts the session
        // with FAIL_TO_START.
        boolean started = true;
        if (this.audioTrack == null) {
            started = false;
        } else if (this.audioTrack.getState() == AudioTrack.STATE_UNINITIALIZED) {
            this.audioTrack.release();
            this.audioTrack = null;
            started = false;
        } else {
            this.audioTrack.play();
            if (this.audioTrack.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) {
                started = false;
            }
        }
        if (!started) {
            abort(AudioCommThread.RunState.FAIL_TO_START, "Failed to start recording.");
            return;
        }

        // Marks a command in flight, which keeps unsolicited data from being reported while a
        // reply is awaited.
        sending = true;

        // playback length in seconds: 44100 Hz, two channels, one byte per sample
        double playSeconds = array.length / 88200.0;
        // Waits past the end of playback by a per-command margin: a 44100-byte waveform plays 0.5
        // s, giving 1100 ms for POWER_UP, 800 ms for POWER_DOWN and 700 ms for the firmware query.
        if (currentCommand == AudioCommands.Command.POWER_UP) {
            timeoutMs = (int) ((playSeconds * 1000.0) + 600.0);
        } else if (currentCommand == AudioCommands.Command.POWER_DOWN) {
            timeoutMs = (int) ((playSeconds * 1000.0) + 300.0);
        } else if (currentCommand == AudioCommands.Command.SEND_DATA) {
            timeoutMs = (int) ((playSeconds * 1000.0) + AudioCommands.getToneDuration(256));
        } else {
            timeoutMs = (int) ((playSeconds * 1000.0) + 200.0);
        }

        // Clears the previous command's timeout so only this command's timer is armed.
        this.delayHandler.removeCallbacksAndMessages(null);
        retryCount = 0;
        // SEND_DATA gets no replay and other commands get two, so POWER_UP plays at most three
        // times: counts 1 and 2 replay it, count 3 reports NO_ACK_DETECTED.
        timeoutTask = new Runnable() {
            @Override
            public void run() {
                retryCount++;
                int allowedRetries = currentCommand == AudioCommands.Command.SEND_DATA ? 0 : 2;

                if (retryCount <= allowedRetries) {
                    boolean retryStarted = false;
                    if (audioTrack != null) {
                        audioTrack.stop();
                        // Rewinds the static buffer so play starts at its first byte again.
                        audioTrack.reloadStaticData();
                        audioTrack.play();
                        retryStarted = audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING;
                    }
                    if (!retryStarted) {
                        abort(RunState.FAIL_TO_START, "Failed to start recording.");
                    } else {
                        // Re-arms itself with the same wait for the next check.
                        delayHandler.postDelayed(this, timeoutMs);
                    }
                } else if (currentCommand == AudioCommands.Command.GET_FIRMWARE_VERSION) {
                    notifyState(RunState.NO_FIRMWARE_VERSION_DETECTED, "");
                } else {
                    notifyState(RunState.NO_ACK_DETECTED, "");
                }
            }
        };
        delayHandler.postDelayed(timeoutTask, timeoutMs);
    }

    /**
     * Reads fixed chunks until running is cleared; a completed frame is mapped to a RunState, but
     * only replies that finish a command are reported.
     */
    private void recordLoop() {
        short[] buffer = new short[AudioCommThread.samplesPerChunk];
        int totalProcessedSamples = AudioCommThread.samplesPerChunk;

        while (this.running) {
            // A read of zero or a negative error code ends the thread through abort.
            // Held while reading, so an abort on another thread cannot release the recorder mid-read.
            int r;
            synchronized (this) {
                if (this.audioRecord == null) {
                    return;
                }
                r = this.audioRecord.read(buffer, 0, AudioCommThread.samplesPerChunk);
            }
            if (r <= 0) {
                abort(AudioCommThread.RunState.ERROR, "Record failed (" + r + ")");
                return;
            }
            // Nothing sets state back to IDLE, so STARTED is sent once, on the first good read.
            if (this.state == AudioCommThread.RunState.IDLE) {
                notifyState(AudioCommThread.RunState.STARTED, "");
            }

            byte[] decodedBytes = decodeSamples(buffer);
            // Decoder entering its data state with no command in flight means the device is
            // sending on its own; reported once, then sending blocks repeats.
            if (!sending && this.detector.getState() == FrameBuffer.ManchesterState.ManchesterState_Data) {
                notifyState(RunState.UART_DATA_DETECTED, "");
                sending = true;
            }
            // Non-empty only when a frame completed in this chunk; results of the previous frame
            // are cleared first.
            if (decodedBytes.length > 0) {
                firmwareVersion = "";
                receivedData = "";
                decodedValue = 0;
                byte[] frame = FrameParser.extractFrame(decodedBytes);
                RunState decodeState;
                // A frame of at least two bytes is classified; a null or shorter one takes the
                // failure path keyed on the pending command.
                if (frame != null && frame.length > 1) {
                    this.decodeResult = AudioComController.DecodeResult.DECODE_SUCCESS;

                    // Ack frames supply the value sent as arg2 with this and later messages.
                    if (FrameParser.isAck(frame)) {
                        FrameParser.getParamA(frame);
                        decodedValue = FrameParser.getParamB(frame);
                    }

                    RunState nextState;
                    // Specific reply kinds are tested before the general ack, so a frame matching
                    // both is reported as the specific kind.
                    if (FrameParser.isFirmwareVersion(frame)) {
                        String[] versionParts = FrameParser.getVersionParts(frame);
                        if (versionParts.length == 0) {
                            decodeResult = AudioComController.DecodeResult.DECODE_UNKNOWN_ERROR;
                            nextState = RunState.DECODE_FIRMWARE_VERSION_FAIL;
                        } else {
                            // Needs at least three parts when non-empty; parts 1, 2 and 3 become
                            // "1.2.3".
                            firmwareVersion = versionParts[0] + "." + versionParts[1] + "." + versionParts[2];
                            nextState = RunState.DECODE_FIRMWARE_VERSION_SUCCESS;
                        }
                    } else if (FrameParser.isPowerUpAck(frame)) {
                        if (FrameParser.getStatusByte(frame) == 1) {
                            nextState = RunState.DECODE_POWER_UP_ACK_SUCCESS_1;
                        } else {
                            nextState = RunState.DECODE_POWER_UP_ACK_SUCCESS_0;
                        }
                    } else if (FrameParser.isPowerDownAck(frame)) {
                        if (FrameParser.getStatusByte(frame) == 1) {
                            nextState = RunState.DECODE_POWER_DOWN_ACK_SUCCESS_1;
                        } else {
                            nextState = RunState.DECODE_POWER_DOWN_ACK_SUCCESS_0;
                        }
                    } else if (FrameParser.isDataExchangeAck(frame)) {
                        if (FrameParser.getStatusByte(frame) == 1) {
                            nextState = RunState.DECODE_SEND_DATA_ACK_SUCCESS_1;
                        } else {
                            nextState = RunState.DECODE_SEND_DATA_ACK_SUCCESS_0;
                        }
                    } else if (FrameParser.isDataExchange(frame)) {
                        // A data frame while SEND_DATA is pending counts as a failed send rather
                        // than received data.
                        if (currentCommand == AudioCommands.Command.SEND_DATA) {
                            decodeResult = AudioComController.DecodeResult.DECODE_UNKNOWN_ERROR;
                            nextState = RunState.DECODE_SEND_DATA_ACK_FAIL;
                        } else {
                            receivedData = FrameParser.toHexString(frame);
                            if (receivedData == "") {
                                decodeResult = AudioComController.DecodeResult.DECODE_UNKNOWN_ERROR;
                                nextState = RunState.DECODE_RECEIVED_DATA_FAIL;
                            } else {
                                nextState = RunState.DECODE_RECEIVED_DATA_SUCCESS;
                            }
                        }
                    } else if (FrameParser.isAck(frame)) {
                        if (FrameParser.getStatusByte(frame) == 1) {
                            nextState = RunState.DECODE_ACK_SUCCESS_1;
                        } else {
                            nextState = RunState.DECODE_ACK_SUCCESS_0;
                        }
                    } else {
                        decodeResult = AudioComController.DecodeResult.DECODE_UNKNOWN_ERROR;
                        nextState = RunState.DECODE_ERROR;
                    }

                    decodeState = nextState;
                } else {
                    // The failure state follows the pending command; with none pending it is
                    // reported as a failed data receive.
                    decodeResult = FrameParser.toDecodeResult(frame);
                    if (currentCommand == AudioCommands.Command.GET_FIRMWARE_VERSION) {
                        decodeState = RunState.DECODE_FIRMWARE_VERSION_FAIL;
                    } else if (currentCommand == AudioCommands.Command.POWER_UP) {
                        decodeState = RunState.DECODE_POWER_UP_ACK_FAIL;
                    } else if (currentCommand == AudioCommands.Command.POWER_DOWN) {
                        decodeState = RunState.DECODE_POWER_DOWN_ACK_FAIL;
                    } else if (currentCommand == AudioCommands.Command.SEND_DATA) {
                        decodeState = RunState.DECODE_SEND_DATA_ACK_FAIL;
                    } else {
                        decodeState = RunState.DECODE_RECEIVED_DATA_FAIL;
                    }
                }

                // Only firmware success, status-1 acks for power up, power down and send, any
                // send-data outcome and any received-data outcome finish a command. Others, such
                // as a status-0 power-up ack or DECODE_ERROR, are not reported and leave the
                // timeout armed, so the command is replayed.
                boolean shouldNotify = decodeState == RunState.DECODE_FIRMWARE_VERSION_SUCCESS;
                shouldNotify = shouldNotify || decodeState == RunState.DECODE_POWER_UP_ACK_SUCCESS_1
                        || decodeState == RunState.DECODE_SEND_DATA_ACK_SUCCESS_1
                        || decodeState == RunState.DECODE_POWER_DOWN_ACK_SUCCESS_1;

                if (!shouldNotify) {
                    if (decodeState == RunState.DECODE_SEND_DATA_ACK_SUCCESS_0
                            || decodeState == RunState.DECODE_SEND_DATA_ACK_FAIL) {
                        shouldNotify = true;
                    } else if (decodeState == RunState.DECODE_RECEIVED_DATA_SUCCESS
                            || decodeState == RunState.DECODE_RECEIVED_DATA_FAIL) {
                        shouldNotify = true;
                    }
                }
                // Reporting a reply ends the command: later data counts as unsolicited and its
                // timeout can no longer fire.
                if (shouldNotify) {
                    sending = false;
                    currentCommand = null;
                    delayHandler.removeCallbacksAndMessages(null);
                    notifyState(decodeState, "");
                }
            }
        }
        // The loop exits when running is false. Only a stop() leaves the recorder to release here,
        // and a frame finished after it may have replaced INTERRUPTED in state; abort has already
        // released it and set its own state.
        if (this.audioRecord != null) {
            abort(AudioCommThread.RunState.INTERRUPTED, "Interrupted.");
        }
    }

    /**
     * Feeds every sample to the detector; each completed frame is copied into a fresh 300-byte
     * array, so if two frames finish in one chunk only the last is returned. Returns an empty
     * array when none finish.
     */
    private byte[] decodeSamples(short[] buffer) {
        byte[] decodedBytes = new byte[0];

        for (int sampleIndex = 0; sampleIndex < buffer.length; sampleIndex++) {
            short sample = buffer[sampleIndex];
            if (this.detector.onSample(sample)) {
                decodedBytes = new byte[300];
                this.detector.copyFrame(decodedBytes, decodedBytes.length);
            }
        }
        return decodedBytes;
    }

    /**
     * Clears running and pending timeouts, stops only initialized objects, releases both, restores
     * the volume from construction and then reports runState.
     */
    private synchronized void abort(RunState runState, String logMessage) {
        this.running = false;
        this.delayHandler.removeCallbacksAndMessages(null);
        if (this.audioRecord != null) {
            if (this.audioRecord.getState() != AudioRecord.STATE_UNINITIALIZED) {
                this.audioRecord.stop();
            }
            this.audioRecord.release();
            this.audioRecord = null;
        }

        if (this.audioTrack != null) {
            if (this.audioTrack.getState() != AudioTrack.STATE_UNINITIALIZED) {
                this.audioTrack.stop();
            }
            this.audioTrack.release();
            this.audioTrack = null;
        }
        if (this.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) != this.originalVolume) {
            this.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, this.originalVolume, AudioManager.FLAG_VIBRATE);
        }
        this.notifyState(runState, logMessage);
    }

    /**
     * Message what is 2, arg1 the state's ordinal, arg2 decodedValue and obj the log text, so
     * receivers depend on the order of RunState constants.
     */
    final void notifyState(RunState runState, String logMessage) {
        this.state = runState;
        Message message = this.callbackHandler.obtainMessage(2, this.state.ordinal(), this.decodedValue, logMessage);
        this.callbackHandler.sendMessage(message);
    }

    final AudioComController.DecodeResult getDecodeResult() {
        return this.decodeResult;
    }

    /**
     * Empty unless the last decoded frame was a readable firmware reply.
     */
    final String getFirmwareVersion() {
        return this.firmwareVersion;
    }

    /**
     * Empty unless the last decoded frame was data received with no SEND_DATA pending.
     */
    final String getReceivedData() {
        return this.receivedData;
    }

    final void setVolumeLevel(int volumeLevel) {
        this.maxVolume = volumeLevel;
    }

    /**
     * Constants travel as ordinals in callback messages, so adding or reordering them changes the
     * values receivers see; _1 means the status byte was 1 and _0 any other value.
     */
    enum RunState {
        IDLE,
        STARTED,
        FAIL_TO_START,
        ERROR,
        INTERRUPTED,
        NO_FIRMWARE_VERSION_DETECTED,
        NO_BATTERY_VOLTAGE_DETECTED,
        NO_ACK_DETECTED,
        UART_DATA_DETECTED,
        DECODE_FIRMWARE_VERSION_SUCCESS,
        DECODE_FIRMWARE_VERSION_FAIL,
        DECODE_ERROR,
        DECODE_ACK_SUCCESS_1,
        DECODE_ACK_SUCCESS_0,
        DECODE_POWER_UP_ACK_FAIL,
        DECODE_POWER_UP_ACK_SUCCESS_1,
        DECODE_POWER_UP_ACK_SUCCESS_0,
        DECODE_POWER_DOWN_ACK_FAIL,
        DECODE_POWER_DOWN_ACK_SUCCESS_1,
        DECODE_POWER_DOWN_ACK_SUCCESS_0,
        DECODE_SEND_DATA_ACK_FAIL,
        DECODE_SEND_DATA_ACK_SUCCESS_1,
        DECODE_SEND_DATA_ACK_SUCCESS_0,
        DECODE_RECEIVED_DATA_FAIL,
        DECODE_RECEIVED_DATA_SUCCESS
    }
}
