/*
 * Holds one card command with its response and counters, and turns it to and from bytes with Java
 * data streams. toBytes and initFromBytes handle six fields in one order: pacNum, pacIndex,
 * apduNum, Index, apdu, resp. apduS, apdulen and resplen are not in the byte form, so an object
 * built from bytes has them at 0 or null.
 */
package com.welrarix.apdu;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public class APDUSTLV {

	private int pacNum;

	private int apduS;

	private int pacIndex;

	private int apduNum;

	private int Index;

	private String apdulen;

	private String apdu;

	private String resplen;

	private String resp;

	public APDUSTLV() {
		super();
	}

	public APDUSTLV(byte[] rec) {
		super();
		initFromBytes(rec);
	}

	public APDUSTLV(int pacNum, int apdus, int pacIndex, int apduNum,
			int Index, String apdu, String resp) {
		super();
		this.pacNum = pacNum;
		this.apduS = apdus;
		this.pacIndex = pacIndex;
		this.apduNum = apduNum;
		this.Index = Index;
		this.apdu = apdu;
		this.resp = resp;
	}

	/**
	 * Writes four 4-byte ints, then two strings, each as a 2-byte length plus modified UTF-8. With
	 * apdu "00B0840008" and resp "1234" that is 16 + 12 + 6 = 34 bytes. A null apdu or resp, as
	 * the no-argument constructor leaves them, makes writeUTF throw, so the trace is printed and
	 * null is returned.
	 */
	public byte[] toBytes() {
		byte[] data = null;
		ByteArrayOutputStream baos = null;
		DataOutputStream dos = null;
		try {
			baos = new ByteArrayOutputStream();
			dos = new DataOutputStream(baos);

			dos.writeInt(this.pacNum);
			dos.writeInt(this.pacIndex);
			dos.writeInt(this.apduNum);
			dos.writeInt(this.Index);
			dos.writeUTF(this.apdu);
			dos.writeUTF(this.resp);
			data = baos.toByteArray();
			baos.close();
			dos.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return data;
	}

	/**
	 * Reads back in toBytes order. If the input ends early, the exception is only printed and
	 * fields not yet reached keep their old values. A null array throws from the stream
	 * constructor, before the try.
	 */
	public void initFromBytes(byte[] rec) {
		ByteArrayInputStream bais = new ByteArrayInputStream(rec);
		DataInputStream dis = new DataInputStream(bais);
		try {
			this.pacNum = dis.readInt();
			this.pacIndex = dis.readInt();
			this.apduNum = dis.readInt();
			this.Index = dis.readInt();
			this.apdu = dis.readUTF();
			this.resp = dis.readUTF();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public int getApduS() {
		return apduS;
	}

	public void setApduS(int val) {
		apduS = val;
	}

	public int getIndex() {
		return Index;
	}

	public void setIndex(int val) {
		Index = val;
	}

	public String getApduLen() {
		return apdulen;
	}

	public void setApduLen(String val) {
		apdulen = val;
	}

	public String getApdu() {
		return apdu;
	}

	public void setApdu(String val) {
		apdu = val;
	}

	public int getApduNum() {
		return apduNum;
	}

	public void setApduNum(int val) {
		apduNum = val;
	}

	public int getPacIndex() {
		return pacIndex;
	}

	public void setPacIndex(int val) {
		pacIndex = val;
	}

	public int getPacNum() {
		return pacNum;
	}

	public void setPacNum(int val) {
		pacNum = val;
	}

	public String getRespLen() {
		return resplen;
	}

	public void setRespLen(String val) {
		resplen = val;
	}

	public String getResp() {
		return resp;
	}

	public void setResp(String val) {
		resp = val;
	}
}
