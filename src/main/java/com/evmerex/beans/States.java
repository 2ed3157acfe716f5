package com.evmerex.beans;

/**
 * Plain holder with public fields. StateID is a short, so ids must fit in -32768..32767.
 */
public class States {
//Beans to hold states
	public short StateID;
	public String StateName;
}
