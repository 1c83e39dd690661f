// Stand-in for the SIP engine the app links (not the real engine): an instant message received over SIP.
package com.csipsimple.api;

public class SipMessage {

	private final String from;
	private final String bodyContent;

	/** from is the sender's SIP URI, e.g. "sip:1001@gateway". */
	public SipMessage(String from, String bodyContent) {
		this.from = from;
		this.bodyContent = bodyContent;
	}

	public String getFrom() {
		return from;
	}

	public String getBodyContent() {
		return bodyContent;
	}
}
