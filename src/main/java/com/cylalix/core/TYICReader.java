/*
 * Drives a CardAdapter, by default SdCardStorage, as a reader device and keeps
 * connected/initialized flags and a two-byte status word. Calls must come in order:
 * TYDEV_GetDevList, then TYDEV_Open, TYDEV_Reset to read the ATR, TYDEV_SendCmd for APDUs, and
 * TYDEV_Close. Open, close, reset and send each clear the response state first, so GetSW and
 * getG_ResponseValue describe only the latest call.
 */
package com.cylalix.core;

import com.cylalix.adapter.CardAdapter;
import com.cylalix.tool.Tool;

import java.io.File;

import sdcard.SdCardStorage;

public class TYICReader {
    /** 缓冲区长度 */
    private static final int MAX_BUFFER_LENGTH = 800;
    /** sd卡读卡控制 */
    public CardAdapter sdcardAdapter = new SdCardStorage();
    /**
     * Holds the data part of the last response, without the status word; clearing replaces it with
     * 800 zero bytes.
     */
    private byte[] responseBuffer = new byte[MAX_BUFFER_LENGTH];
    /**
     * After a send, holds the whole raw response, status word included.
     */
    private byte[] commandBuffer = new byte[MAX_BUFFER_LENGTH];
    private long responseLength = 0;// 返回长度

    /**
     * Status word values set here: 9000 on success, 31A5 when not ready, 4F00 when open throws,
     * 1700 for a bad command length. Send and reset can replace this array with a new one.
     */
    private byte[/* 2 */] statusWord = new byte[2];// 状态字
    private int connected = 0;
    private int initialized = 0;
    private String lastAtr = "";
  //初始化设备列表
    public final void TYDEV_GetDevList() {
    	Probe probe=new Probe();
        //设置初始化标志
        initialized = 1;
    }
  //连接设备，使设备进入可使用状态
    public final boolean TYDEV_Open(int nIndex) {
    	InstanceHolder instance = new InstanceHolder();
    	instance.startSession();
        String atr = lastAtr;

        // 初始化返回值
        clearRespValue();
        if (this.initialized == 0) {
            statusWord[0] = (byte) 0x31;
            statusWord[1] = (byte) 0xA5;
            return false;
        }
        
        //设备已经连接
        if (this.connected == 1) {
            // A repeated open reports 9000 without calling the adapter's open again.
            statusWord[0] = (byte) 0x90;
            statusWord[1] = (byte) 0x00;
            return true;
        }
        
        try {
            Probe probe = new Probe();
            // The adapter is a public field that callers can set to null, so it is recreated here.
            if (sdcardAdapter == null) {
                sdcardAdapter = new SdCardStorage();
            }
            // The adapter's open returns 0 on success; any other value leaves the reader
            // unconnected and sets 31A5.
            if(0==sdcardAdapter.open()) {
                this.connected = 1;
                statusWord[0] = (byte) 0x90;
                statusWord[1] = (byte) 0x00;
                return true;
            } else {
            	statusWord[0] = (byte) 0x31;
                statusWord[1] = (byte) 0xA5;
                return false;
            }
        } catch (Exception e) {
            // Any exception, including an IOException from open, leaves connected at 0; the method
            // then returns false below.
            statusWord[0] = (byte) 0x4F;
            statusWord[1] = (byte) 0x00;
            e.printStackTrace();
        }
        return false;
    }
    
    //关闭设备
    public final boolean TYDEV_Close() {
        // 初始化返回值
        clearRespValue();

        // 关闭设备
        if (this.connected == 0) {
            // Closing a reader that was never connected returns false and never touches the
            // adapter.
            return false;
        }

        // If the adapter's status word lacks "9000", the flags stay set and the reader counts as
        // still connected.
        if(!sdcardAdapter.getStatusWord().contains("9000")){
            return false;
        }

        // The status is read before power-off and decides the return value.
        int status = sdcardAdapter.getStatus();

        // The flags are cleared even when the status is nonzero, so TYDEV_GetDevList and
        // TYDEV_Open must run again.
        this.initialized = 0;
        this.connected = 0;
        //断电
        sdcardAdapter.setPowered(false);
        String sdPath = sdcardAdapter.getSdPath();
        File file = new File(sdPath);
        if(file.exists()){
            file.delete();
        }
        if(0==status){
            return true;
        } else {
            return false;
        }
    }

    // 初始化状态
    public final void TYICReader() {
        // Resets both flags and zeroes commandBuffer and statusWord in place; responseBuffer and
        // lastAtr are left unchanged.
        connected = 0;
        initialized = 0;
        /** 动态命令流接收缓冲区 */
        for (int i = 0; i < MAX_BUFFER_LENGTH; i++) {
            commandBuffer[i] = 0;
        }
        for (int i = 0; i < 2; i++) {
            statusWord[i] = 0;
        }
    }

    public final int getM_DeviceCount() {
        return 2;
    }

    public final short getIndex(short len) {
        return 1;
    }

    public final String getLastAtr(String str) {
        return lastAtr;
    }

    /**
     * Returns the internal array, not a copy; read it again after each call, because send and
     * reset may replace it.
     */
    public final byte[] GetSW() {
        return statusWord;
    }

    public final double getWeight(Defaults def) {
        return 1.0;
    }

    public final double getFactor(Defaults def) {
        return 1.0;
    }

    public final double getRatio(double d) {
        return 1.0;
    }

    public final byte[] getG_ResponseValue() {
        return responseBuffer;
    }
  //获得低层设备的返回值长度
    public final long getG_ResponseValueLen() {
        return responseLength;
    }
   //发送指令
    public final boolean TYDEV_SendCmd(String command) {
        // The length passed is half the character count: 10 hex characters give 5. The overload
        // rejects the call with 1700 if this differs from the length of the array str2bytes
        // produced.
        byte[] commandBytes = Tool.str2bytes(command);
        return TYDEV_SendCmd(commandBytes, command.length() / 2);
    }
    //发送指令
    public final boolean TYDEV_SendCmd(byte[] lpCmdBuf, long dwSndLen) {
        // 预先初始化返回值状态
        clearRespValue();
        // 判断连接设备标志
        if (this.connected == 0) {
            // Fails with the cleared status word 0000 when not connected.
            return false;
        }
        // 编码前命令行数据格式检测
        if (lpCmdBuf.length != dwSndLen) {
            statusWord[0] = (byte) 0x17;
            statusWord[1] = (byte) 0x00;
            return false;
        }
        // 字节描述命令行最大长度溢出处理
        if (dwSndLen >= 261) {
            statusWord[0] = (byte) 0x17;
            statusWord[1] = (byte) 0x00;
            return false;
        }

        // 发送命令，接收响应
        commandBuffer = Tool.str2bytes(sdcardAdapter.transmit(lpCmdBuf));
        // The adapter's hex reply is kept whole; its last two bytes are the status word.
        responseLength = commandBuffer.length;
        // A reply shorter than 2 bytes has no status word; the method returns false and the status
        // word stays 0000.
        if(responseLength<2){
            return false;
        }
        String ret = Tool.toHex(commandBuffer);
        if(responseLength!=2) {
            // For example, a 20-byte reply ending 90 00 leaves 18 data bytes in responseBuffer and
            // a status word of 90 00.
            responseBuffer = Tool.str2bytes(ret.substring(0, ret.length()-4));
            responseLength = responseBuffer.length;
            statusWord = Tool.str2bytes(ret.substring(ret.length()-4, ret.length()));
        } else {
            // A 2-byte reply holds only the status word, so statusWord shares its array with
            // commandBuffer.
            responseLength=0;
            statusWord = commandBuffer;
        }
        // 61XX：发送取响应命令
        if(statusWord[0]==0x61){
            byte[] response2Apdu = new byte[5];
            byte[] request2Apdu = new byte[5];
            request2Apdu[1]=(byte)0xC0;
            request2Apdu[4]=0x02;
            System.arraycopy(request2Apdu,0,response2Apdu,0,4);
            request2Apdu[4]=statusWord[1];
            System.arraycopy(commandBuffer,1,response2Apdu,4,1);
            TYDEV_SendCmd(request2Apdu,5);
        }
        // True only means an exchange took place; callers must check GetSW for 9000.
        return true;
    }

    /**
     * sd卡读卡路径设置
     * @param path
     * @return
     */
    public final String TYDEV_UserDefSetSdPath(String path) {
        return sdcardAdapter.setSdPath(path);
    }
   //复位设备
    public final boolean TYDEV_Reset() {
        // 预先初始化返回值状态
        clearRespValue();
        // 判断连接设备标志
        if (connected == 0) {
            // Reset needs an open connection; otherwise it fails with 31A5.
            statusWord[0] = (byte) 0x31;
            statusWord[1] = (byte) 0xA5;
            return false;
        } else {
            // 初始化返回值
            clearRespValue();
            KeyTable table = new KeyTable();
            // Sets the static Config.mode to 10, which every Config subclass shares.
            table.configure(12);

            // Both adapter status words must contain "9000" before the ATR is read; otherwise
            // reset returns false with 0000.
            if(sdcardAdapter.getStatusWord().contains("9000")){
            	Probe probe=new Probe();
            	clearRespValue();
            	if(sdcardAdapter.getSecondStatusWord().contains("9000")) {
	                lastAtr = sdcardAdapter.readAtr();
	                // Hex characters 10–13 (ATR bytes 5 and 6) must read "8688"; an ATR shorter
	                // than 14 characters makes substring throw.
	                if(lastAtr.substring(10, 14).contains("8688")){
	                    // On a match, the whole ATR becomes the response data.
	                    responseBuffer = Tool.str2bytes(lastAtr);
	                    responseLength = responseBuffer.length;
	                    if (responseLength != 2) {
	                        statusWord = Tool.str2bytes("9000");
	                        return true;
	                    } else {
	                        statusWord = Tool.str2bytes("8400");
	                    }
	                } else {
	                    // An ATR that fails the check closes the device, so reset returns false
	                    // and, if the close goes through, the open sequence must be repeated.
	                    TYDEV_Close();
	                }
            	}
            }
        }
        return false;
    }

    /**
     * Writes statusWord in place; after a 2-byte reply this also zeroes the first two bytes of
     * commandBuffer, because the two share one array.
     */
    private void clearRespValue() {
        // 节点内部命令数据容器初始化
        responseBuffer = new byte[MAX_BUFFER_LENGTH];
        responseLength = 0;
        statusWord[0] = (byte) 0x00;
        statusWord[1] = (byte) 0x00;
    }
}
