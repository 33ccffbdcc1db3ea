/*
 * Drives a card reader through an audio-jack controller and turns its callbacks into a blocking
 * APDU exchange. The constructor builds, initialises and connects the controller with an inner
 * listener. That listener writes reply hex into data, and raises sign on unplug, interruption or
 * error. Excute sends one command, then spins on those two volatile fields until one of them
 * changes; they are the only link between the callback side and the caller. OpenCard and CloseCard
 * do nothing and return true.
 */
package com.welrarix.apdu;

import android.widget.Toast;

import com.bbpos.audiocom.AudioComController;
import com.welrarix.SJYKT.ActivityMain;
import com.miterix.audio.AudioController;
import com.miterix.audio.AudioStateChangedListener;

public class APDUCommand_AS implements IAPDUCommand {
	
	private AudioController audioController;
	/**
	 * Holds the latest reply as hex, and empty means none yet. Excute clears it after taking a
	 * reply, so the next command waits for fresh data.
	 */
	public volatile String data;
	/**
	 * Set by the listener to end a pending wait as a failure; Excute clears it after each
	 * completed wait.
	 */
	public volatile boolean sign;
	public static final String READCARDBEIJING2 = "00B0840008";
	
	
	public APDUCommand_AS()
	{
		this.data = "";
		this.sign = false;
		// ActivityMain.activitymain must already be set, since its application context is taken
		// here.
		audioController = new AudioController(ActivityMain.activitymain.getApplicationContext(), new StateChangedListener_audioCom());
		audioController.init();
		audioController.connection();
	}
	
	private class StateChangedListener_audioCom implements AudioStateChangedListener{
		@Override
		public void onDevicePlugged() {
			
		}
		@Override
		public void onDeviceUnplugged() {
			// Raised so that a command waiting in Excute stops waiting.
			sign = true;
		}
		@Override
		public void onPowerUp() {
			
		}
		@Override
		public void onPowerDown() {
			
		}
		@Override
		public void onWaitingForDevice() {
			
		}

		@Override
		public void onNoDeviceDetected() {
			
		}
		


		@Override
		public void onSendDataCompleted() {
			Toast.makeText(GlobalVar.activity, "数据发送成功",Toast.LENGTH_SHORT).show();
		}

		@Override
		public void onInterrupted() {
			sign = true;
		}

		@Override
		public void onUartDataDetected() {
			
		}

		@Override
		public void onUartDataReceived(String dataInHex) {
			// Publishing the reply here is what releases the wait loop in Excute.
			data = dataInHex;
			System.out.println("data:"+data);
			Toast.makeText(GlobalVar.activity, "数据发送成功,返回："+dataInHex,Toast.LENGTH_SHORT).show();
		}
		
		@Override
		public void onDecodeError(AudioComController.DecodeResult decodeResult) {
			
		}

		@Override
		public void onError(int errorState) {
            // Maps known error codes to their constant names for the log and toast; an unknown
            // code is shown as its decimal number, so 7 becomes "7".
            String msg = "";
            
			if (errorState == AudioComController.ERROR) {
				msg = "ERROR";
			} else if (errorState == AudioComController.ERROR_FAIL_TO_START) {
				msg = "ERROR_FAIL_TO_START";
			} else if (errorState == AudioComController.ERROR_FAIL_TO_GET_FIRMWARE_VERSION) {
				msg = "ERROR_FAIL_TO_GET_FIRMWARE_VERSION";
			} else if (errorState == AudioComController.ERROR_FAIL_TO_RECEIVE_AUDIOCOM_REPLY) {
				msg = "ERROR_FAIL_TO_RECEIVE_AUDIOCOM_REPLY";
			} else if (errorState == AudioComController.ERROR_FAIL_TO_POWER_UP) {
				msg = "ERROR_FAIL_TO_POWER_UP";
			} else if (errorState == AudioComController.ERROR_FAIL_TO_POWER_DOWN) {
				msg = "ERROR_FAIL_TO_POWER_DOWN";
			} else if (errorState == AudioComController.ERROR_INVALID_DATA_TO_UART) {
				msg = "ERROR_INVALID_DATA_TO_UART";
			} else if (errorState == AudioComController.ERROR_INVALID_DATA_FROM_UART) {
				msg = "ERROR_INVALID_DATA_TO_AUDIOCOM";
			} else if (errorState == AudioComController.ERROR_UART_NOT_READY) {
				msg = "ERROR_UART_NOT_READY";
			} else {
				msg = errorState+"";
			}
			System.out.println("msg:"+msg);
			Toast.makeText(GlobalVar.activity, msg,Toast.LENGTH_SHORT).show();
			
			// Any error also fails the pending command.
			sign = true;

		}

		@Override
		public void onGetFirmwareVersionCompleted(String firmwareVersion) {
			
		}
		
	}
	
	@Override
	public boolean OpenCard() {
		return true;
	}

	@Override
	public boolean Excute(APDUSTLV apdu) {
		boolean res = true;
		try{
			String strecvframe = apdu.getApdu();
			
			
			
			// The controller drops a command unless it is idle, as after an unplug, and a dropped
			// command gets no reply to wait for.
			if (audioController.getAudioControllerState() != AudioController.AudioControllerState.STATE_IDLE)
				throw new Exception();
			audioController.sendApdu(strecvframe);//发送指令
			 
			// busy-wait until the listener delivers data or reports an interruption
			if(apdu.getApduS()==0){
				
				// Mode 0 waits for a reply with no timeout and keeps only its status word. Mode 1
				// keeps the whole reply. Any other mode returns true at once without waiting.
				while(true)
				{
					// An unplug, interruption or error ends the wait with no reply: a failure.
					if(sign) {
						res = false;
						break;
					}
						
					if(!data.equals("")){
						String resp = data;
						data = "";
						// Status-only commands keep the status word, the reply's last two bytes.
						apdu.setRespLen(Integer.toHexString(2));
						// For a reply of "0102039000", which has length 10, this takes
						// substring(6), which is "9000".
						apdu.setResp(resp.substring(resp.length() - 4));
						break;
					}
				}
				
			}else if(apdu.getApduS()==1){
				
				// Waits in the same way as mode 0, but the whole reply is kept.
				while(true)
				{
					if(sign) {
						res = false;
						break;
					}
					
					if(!data.equals("")){
						String resp = data;
						data = "";
						// The length is the byte count in hex: a 10-character reply is 5 bytes,
						// written "5", and 40 characters are 20 bytes, written "14".
						apdu.setRespLen(Integer.toHexString(resp.length() / 2));
						apdu.setResp(resp);
						
						
						break;
					}
					
				}
				
			}
			
			// Reached only when the idle check and the send did not throw; it resets the flag so
			// the next command starts clean.
			sign = false;
			
		}catch (Exception e) {
			res = false;
		}
		
	
		return res;
	}

	@Override
	public boolean CloseCard() {
		return true;
	}

	@Override
	public String GetVersion() {
		// With s fixed to "FD", indexOf("_") is -1 and substring(0, 1) is "F", which is not "A",
		// so the exception path returns the fixed error string.
		String strRes = "读卡异常";
		try
		{
			String s="FD";
			if(!s.equals(""))
			{
				int index = s.indexOf("_");
				String substr = s.substring(index + 1,index + 2);
				if(!substr.equals("A"))
					throw new Exception();
				else
					strRes = substr;
			}
		}catch(Exception e){
			strRes = "读卡异常";
		}
		return strRes;
		
		
	}

}
