/*
 * Public-field pair of a video title and link string.
 */
package com.evmerex.beans;

public class DeviceVideos {
	public String VideoTitle;
	public String VideoLink;
}
