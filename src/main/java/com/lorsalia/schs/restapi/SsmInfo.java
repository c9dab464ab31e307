/*
 * Plain public-field record holding two long values, an enrollment flag and two string
 * identifiers.
 */
package com.lorsalia.schs.restapi;

public class SsmInfo {
	public long dateadd;
	public long datemod;
	public boolean isEnrolled;
	public String id;
	public String deviceId;
}
