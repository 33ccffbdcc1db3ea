package standin;

import android.content.Context;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioTrack;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * Stand-in for the audio-jack card reader, on Robolectric's ShadowAudioTrack and ShadowAudioRecord.
 * It hears the commands the app plays (AudioEncoder's format: 8-bit stereo, Manchester, a 1 is high
 * then low, a run of ones and a 0 start bit before the frame's bytes, silence after) and speaks
 * its replies into the microphone as 16-bit samples at 44100 Hz: Manchester at 4000 bits per
 * second, a run of equal bits, one differing start bit, the frame and a check byte (CRC-8,
 * polynomial 0x07). Power-up (0x15) gets the power-up ACK, power-down (0x16) its ACK, the
 * firmware-version command (0x18) a firmware-version frame carrying FIRMWARE_VERSION: the code,
 * two length bytes (2: the bytes past the five-byte frame of these three codes, as FrameBuffer
 * reads them), the three version numbers and the check byte; and send-data the data-exchange ACK
 * and then a data-exchange frame carrying the card's response from the card file
 * (standin.CardFile); with no card it gives the ACK alone. The headset with its
 * microphone is plugged by the host's sticky ACTION_HEADSET_PLUG broadcast.
 */
public class AudioJackReader {
	private static final double SAMPLES_PER_BIT = 44100 / 4000.0;
	private static final short LEVEL = 20000;
	/** The reader's firmware version, its device property: major, minor and build. */
	public static final byte[] FIRMWARE_VERSION = { 1, 4, 2 };
	private final Context context;
	private final ConcurrentLinkedQueue<Short> microphone = new ConcurrentLinkedQueue<Short>();
	/** The frames the reader heard, as hex, in order. */
	public final List<String> heard = new ArrayList<String>();
	/** Set by a test: the next data-exchange reply carries a wrong check byte. */
	public volatile boolean badCheckByte;
	/** Set by a test: the reader is pulled out of the jack when it hears this APDU. */
	public volatile String pullOutOn;

	private final ShadowAudioTrack.OnAudioDataWrittenListener speaker = new ShadowAudioTrack.OnAudioDataWrittenListener() {
		public void onAudioDataWritten(AudioTrack track, byte[] audio, AudioFormat format) {
			hear(audio);
		}
	};

	public AudioJackReader(Context context) {
		this.context = context;
	}

	public void plugIn() {
		ShadowAudioTrack.addAudioDataListener(speaker);
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
				for (int i = 0; i < size; i++) {
					Short s = microphone.poll();
					data[offset + i] = s == null ? 0 : s;
				}
				try {
					Thread.sleep(size * 1000L / 44100); // as fast as a real microphone
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
				return size;
			}
		});
		jack(1);
	}

	public void pullOut() {
		jack(0);
	}

	public void unplug() {
		ShadowAudioTrack.removeAudioDataListener(speaker);
		ShadowAudioRecord.clearSource();
	}

	private void jack(int state) {
		Intent plug = new Intent(Intent.ACTION_HEADSET_PLUG);
		plug.putExtra("state", state);
		plug.putExtra("microphone", state);
		context.sendStickyBroadcast(plug);
	}

	private void hear(byte[] audio) {
		byte[] frame = decode(audio);
		heard.add(CardFile.hex(frame));
		if (frame.length == 0) {
			return;
		} else if ((frame[0] & 0xff) == 0x15) {
			speak(ack(0x15));
		} else if ((frame[0] & 0xff) == 0x16) {
			speak(ack(0x16));
		} else if ((frame[0] & 0xff) == 0x18) {
			byte[] version = { 0x18, 2, 0, FIRMWARE_VERSION[0], FIRMWARE_VERSION[1], FIRMWARE_VERSION[2], 0 };
			version[6] = crc8(version, 6);
			speak(version);
		} else if ((frame[0] & 0xff) == 0x17) {
			byte[] apdu = new byte[frame.length - 3];
			System.arraycopy(frame, 3, apdu, 0, apdu.length);
			if (CardFile.hex(apdu).equals(pullOutOn)) {
				pullOut();
				return;
			}
			speak(ack(0x17));
			byte[] resp = CardFile.answer(apdu);
			if (resp != null) {
				byte[] reply = new byte[resp.length + 4];
				reply[0] = 0x17;
				reply[1] = (byte) resp.length;
				reply[2] = (byte) (resp.length >> 8);
				System.arraycopy(resp, 0, reply, 3, resp.length);
				reply[resp.length + 3] = (byte) (crc8(reply, resp.length + 3) ^ (badCheckByte ? 0xff : 0));
				speak(reply);
			}
		}
	}

	/** AudioEncoder's frame: left channel, sampled a quarter into each bit. */
	private static byte[] decode(byte[] audio) {
		double spb = 44100 / 3000.0;
		List<Integer> bits = new ArrayList<Integer>();
		for (int k = 0;; k++) {
			int i = 2 * (int) Math.round((k + 0.25) * spb);
			if (i >= audio.length || audio[i] == (byte) 0x80) {
				break;
			}
			bits.add((audio[i] & 0xff) > 0x80 ? 1 : 0);
		}
		int start = bits.indexOf(0) + 1;
		byte[] frame = new byte[(bits.size() - start) / 8];
		for (int b = 0; b < frame.length * 8; b++) {
			frame[b / 8] |= bits.get(start + b) << (7 - b % 8);
		}
		return frame;
	}

	private static byte[] ack(int command) {
		byte[] ack = { (byte) 0xF1, 3, 1, (byte) command, 0, 0, 0 };
		ack[6] = crc8(ack, 6);
		return ack;
	}

	static byte crc8(byte[] data, int length) {
		int crc = 0;
		for (int i = 0; i < length; i++) {
			crc ^= data[i] & 0xff;
			for (int b = 0; b < 8; b++) {
				crc = (crc & 0x80) != 0 ? ((crc << 1) ^ 0x07) & 0xff : (crc << 1) & 0xff;
			}
		}
		return (byte) crc;
	}

	private void speak(byte[] frame) {
		List<Integer> bits = new ArrayList<Integer>();
		for (int i = 0; i < 24; i++) {
			bits.add(0);
		}
		bits.add(1);
		for (byte b : frame) {
			for (int i = 7; i >= 0; i--) {
				bits.add((b >> i) & 1);
			}
		}
		bits.add(0);
		bits.add(0);
		List<Short> samples = new ArrayList<Short>();
		for (int h = 0; h < bits.size() * 2; h++) {
			boolean high = (bits.get(h / 2) == 1) == (h % 2 == 0);
			long from = Math.round(h * SAMPLES_PER_BIT / 2);
			long to = Math.round((h + 1) * SAMPLES_PER_BIT / 2);
			for (long s = from; s < to; s++) {
				samples.add(high ? LEVEL : (short) -LEVEL);
			}
		}
		for (int i = 0; i < 1000; i++) {
			samples.add((short) 0);
		}
		microphone.addAll(samples);
	}
}
