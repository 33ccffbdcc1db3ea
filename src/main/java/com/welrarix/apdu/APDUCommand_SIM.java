/*
 * Talks to a secure element through the Open Mobile API. The constructor starts an SEService with
 * this object as its callback. When the service connects, serviceConnected runs setSession, which
 * opens a session on the first reader and a logical channel selected by YKT_AID. Excute sends each
 * command over that channel, and show collects step-by-step progress text that is written to
 * ActivityMain.layer. Service and channel are static so that the static onDestroy can release
 * them; calling Excute before the channel exists ends in its catch and returns false.
 */
package com.welrarix.apdu;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.welrarix.SJYKT.ActivityMain;

import org.simalliance.openmobileapi.Channel;
import org.simalliance.openmobileapi.Reader;
import org.simalliance.openmobileapi.SEService;
import org.simalliance.openmobileapi.Session;

public class APDUCommand_SIM implements IAPDUCommand, SEService.CallBack {
	/**
	 * Static so that onDestroy can shut it down without an instance; a second instance replaces
	 * it.
	 */
	private static SEService seService;
	private Session session;
	private static Channel channel;
	private Reader[] readers;
	private String YKT_AID = "9156000014010001";
	public static String show = "";
	public APDUCommand_SIM() {

		try {
			seService = new SEService(ActivityMain.activitymain, this);
			
		}
		catch (SecurityException se) {
			System.out.println("SecurityException: "+  se.getMessage()); 
		}
		catch (Exception e) {
			System.out.println( "Exception: " + e.getMessage()); 
		}
	}
	@Override
	public boolean OpenCard() {
		boolean res = true;
		
		return res;
	}
	
	public boolean setSession() {
		boolean res = false;
		try {
			
			
			// Each step appends its name before running and "success" after, so after an exception
			// the text ends at the step that failed.
			show = " readers: ";
			readers = seService.getReaders();
			if(readers.length<1){
				show = "fail";
				return res;
			}else{
				show += "success";
			}
			
			show+="\n\rsession: ";
			// Only the first reader is used.
			session = readers[0].openSession();
			if(session==null){
				show+="\n\rfail";
				return res;
			}else{
				show+="success";
			}
			
			show+="\n\ratr: ";
			 // The ATR is read but not kept.
			 session.getATR();
			show+="success";
			
			show+="\n\rAID: "+YKT_AID;
			show+="\n\rlogicalChannel: ";
			channel =  session.openLogicalChannel(GlobalMethod.hex2byte(YKT_AID.getBytes()));
			
			show +="success\n\r ";
			if(channel==null){
				show+="fail";
				return res;
			}
			res = true;
			
		} catch (Exception e) {
			// Closes any channel that was opened before the failure.
			if ((channel!= null) && (!channel.isClosed())) {
				channel.close();
			}
			show+="\n\r"+e+"\n\r ";
			ActivityMain.layer.setText(show);
			return res;
		}
		
		return res;
	}

	@Override
	public boolean Excute(APDUSTLV apdu) {
		boolean res = false;
		try {
			String strecvframe = apdu.getApdu();
			byte[] apdubyte;
			byte[] resppdu;
			show+="\n\rAPDU: "+strecvframe;
			apdubyte = GlobalMethod.hex2byte(strecvframe.getBytes());
			
			show+="\n\rtransmit: ";
			resppdu = channel.transmit(apdubyte);
			show+="success";
			res = true;
			if(apdu.getApduS()==0)
			{
				// Only the status word, the reply's last two bytes, is kept.
				String sw = GlobalMethod.byte2hex(resppdu, resppdu.length).substring(2 * resppdu.length - 4);
				apdu.setRespLen(Integer.toHexString(2));
				apdu.setResp(sw);
				show+="\n\rRESP: "+sw;
			}else{
				String respstr = GlobalMethod.byte2hex(resppdu,
						resppdu.length);
				show+="\n\rRESP: "+respstr;
				// The length is the byte count in hex, so 18 bytes give "12".
				apdu.setRespLen(Integer.toHexString(resppdu.length));
				apdu.setResp(respstr);
			}
			ActivityMain.layer.setText(show);
		} catch (Exception e) {
			res = false;

			// After a failed transmit the channel stays closed until setSession opens a new one.
			if ((channel!= null) && (!channel.isClosed())) {
				channel.close();
			}

		
		}
		return res;
	}

	@Override
	public boolean CloseCard() {

		return true;
	}

	@Override
	public String GetVersion() {
		String strRes = "";
		try {
			// Reads the version name of the "android.smartcard" package, then falls back to the
			// SIM Alliance service package. If neither is installed, it returns the fixed error
			// string.
			PackageInfo pi = ActivityMain.activitymain.getPackageManager().getPackageInfo(
					"android.smartcard", 0);
			strRes = pi.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			try {
				PackageInfo pi = ActivityMain.activitymain.getPackageManager()
				.getPackageInfo("org.simalliance.openmobileapi.service",
						0);
				strRes = pi.versionName;
			} catch (PackageManager.NameNotFoundException e1) {
				strRes = "读卡异常";
			}
		}
		return strRes;
	} 
	
	public static void onDestroy(){
		if ((seService != null) && (seService.isConnected())) {
			seService.shutdown();
		}
		if ((channel != null) && (!channel.isClosed()))
			channel.close();
	}
	@Override
	public void serviceConnected(SEService service) {
		seService = service;
		setSession();
	}
	

	

}
