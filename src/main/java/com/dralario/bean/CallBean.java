/*
 * Holds one call-history row as six display strings, filled through the setters and read back
 * through the getters; nothing is parsed, converted or checked, so each value is shown exactly as
 * it was set.
 */
package com.dralario.bean;

/**
 * One call of the call history: when it was made, how long it lasted, where it went and what it
 * cost, all as display text.
 */
public class CallBean {

	/**
	 * A bean that was never given a value returns "" rather than null, so a partly filled call
	 * still shows blank text. A setter given null stores null, though, and that null is what its
	 * getter then returns.
	 */
	private String date = "";
	private String time = "";
	private String duration = "";
	private String destinationName = "";
	private String number = "";
	private String cost = "";

	/**
	 * Date the call was made, in the device's date format.
	 */
	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	/**
	 * Time of day the call was made, in the device's time format.
	 */
	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	/**
	 * Length of the call spelled out, for example "1 minute, 5 seconds".
	 */
	public String getDuration() {
		return duration;
	}

	public void setDuration(String duration) {
		this.duration = duration;
	}

	/**
	 * Name of the destination called, such as a country or network.
	 */
	public String getDestinationName() {
		return destinationName;
	}

	public void setDestinationName(String destinationName) {
		this.destinationName = destinationName;
	}

	/**
	 * Number called.
	 */
	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	/**
	 * Cost of the call as the server sent it.
	 */
	public String getCost() {
		return cost;
	}

	public void setCost(String cost) {
		this.cost = cost;
	}
}
