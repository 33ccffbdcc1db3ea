/*
 * Plain holder pairing a contact's numeric id with its name; they stay 0 and null until set.
 */
package com.welrarix.SJYKT.SendMess;

/**
 * One contact of the picker: its id in the contacts provider and its display name.
 */
public class Person {
	private int personid;
	private String name;

	public int getPersonid() {
		return personid;
	}

	public void setPersonid(int personid) {
		this.personid = personid;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
