package com.lorsalia.schs.restapi;

/**
 * Shares the software-version and device fields with ScanCollection, but carries scan duration and
 * error count in place of vital-sign results.
 */
public class UsageCollection {
	
	//Software Versions
	public long ssa_version_id; //Version of the Signal Processing library
	public String ssa_version_string; //Version of the Signal Processing library
	public String stm_version; //Version of the firmware on the STM
	
	//Device Info
	public long profile_id;          //Subject ID
	public String ssm_system_uuid;  //Device UUID associated with the SSM
	public String ssm_schs_identifier; //Internal name
	public String ble_version;
	public String os_version;
	public String phone_model; //Model name of the phone
	
	public double scan_elapsed_time; //Number of seconds elapsed during the scan
	public int num_scan_errors;             //Number of errors during the scan
	
	public String id;
}
