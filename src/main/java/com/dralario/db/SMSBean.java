/*
 * Holds one row of the message table: id, account, contact, text, inbound flag and creation time.
 * setInboundFlag accepts only the two flag constants and throws on any other value. toString
 * returns the message text, so default list adapters display it.
 */
package com.dralario.db;

public class SMSBean {

	private long _id;
	private String account;
	private String contact;
	private String message;
	private int inbound_flag;
	private String created;

	public long _id() {
		return _id;
	}

	public void setId(long _id) {
		this._id = _id;
	}

	public String account() {
		return account;
	}

	public void setAccount(String username) {
		this.account = username;
	}

	public String contact() {
		return contact;
	}

	public void setContact(String contact) {
		this.contact = contact;
	}

	public String message() {
		return message;
	}
	
	public void setMessage(String message) {
		this.message = message;
	}

	public boolean inboundFlag() {
		// Any nonzero stored value reads as inbound, although the setter admits only 0 or 1.
		return (this.inbound_flag != 0); 
	}
	
	/**
	 * A value of 2, for example, throws and leaves the current flag unchanged.
	 */
	public void setInboundFlag(int flag) throws Exception {
		if ((flag == SMSDatabaseHelper.FLAG_SET) || (flag == SMSDatabaseHelper.FLAG_UNSET))
			this.inbound_flag = flag;
		else throw new Exception("Invalid Flag Value");
	}
	
	public String created() {
		return created;
	}

	public void setCreated(String created) {
		this.created = created;
	}

	// Will be used by the ArrayAdapter in the ListView
	@Override
	public String toString() {
		// Returns null when no message has been set.
		return message;
	}
}
