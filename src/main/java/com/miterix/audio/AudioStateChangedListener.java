/*
 * Redeclares callbacks of the library's AudioComStateChangedListener, each marked @Override so
 * none is new, giving app code a local interface to implement; since it extends the library type,
 * an implementation can be passed directly to AudioController's constructor.
 */
package com.miterix.audio;

import com.bbpos.audiocom.AudioComController;

public interface AudioStateChangedListener extends AudioComController.AudioComStateChangedListener {

	@Override
	public void onSendDataCompleted();

	@Override
	public void onInterrupted();

	@Override
	public void onNoDeviceDetected();

	@Override
	public void onDevicePlugged();

	@Override
	public void onDeviceUnplugged();

	@Override
	public void onUartDataReceived(String hexEncodedData);

	@Override
	public void onUartDataDetected();

	@Override
	public void onError(int error);

	@Override
	public void onDecodeError(AudioComController.DecodeResult decodeError);

	@Override
	public void onWaitingForDevice();

	@Override
	public void onPowerUp();

	@Override
	public void onPowerDown();
	
	@Override
	public void onGetFirmwareVersionCompleted(String firmwareVersion);

}
