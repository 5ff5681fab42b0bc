/*
 * Serializable holder for clockIn and clockOut ints, their matching time strings and a
 * manuallyModify int, read and written only through getters and setters.
 */
package com.melbevex.ipioffice.model;

import java.io.Serializable;

/**
 * No serialVersionUID is declared, so the JVM derives one from the class shape; adding or changing
 * a field changes it and breaks earlier serialized data.
 */
public class ClockRemind implements Serializable {

	private int clockIn;
	private int clockOut;
	
	private String clockInTime;
	private String clockOutTime;
	
	private int manuallyModify;
	public int getClockIn() { 
		return clockIn;
	}
	public int getClockOut() {
		return clockOut;
	}
	public String getClockInTime() {
		return clockInTime;
	}
	public String getClockOutTime() {
		return clockOutTime;
	}
	public int getManuallyModify() {
		return manuallyModify;
	}
	public void setClockIn(int clockIn) {
		this.clockIn = clockIn;
	}
	public void setClockOut(int clockOut) {
		this.clockOut = clockOut;
	}
	public void setClockInTime(String clockInTime) {
		this.clockInTime = clockInTime;
	}
	public void setClockOutTime(String clockOutTime) {
		this.clockOutTime = clockOutTime;
	}
	public void setManuallyModify(int manuallyModify) {
		this.manuallyModify = manuallyModify;
	}
	@Override
	public String toString() {
		// manuallyModify is left out of this output.
		return "ClockRemind{" +
				"clockIn=" + clockIn +
				", clockOut=" + clockOut +
				", clockInTime='" + clockInTime + '\'' +
				", clockOutTime='" + clockOutTime + '\'' +
				'}';
	}
}
