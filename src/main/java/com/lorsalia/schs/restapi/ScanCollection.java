package com.lorsalia.schs.restapi;

/**
 * Plain data holder with public fields and no checks. Each vital sign pairs a value with a _limit
 * field, matching the value/limit pairs the bench screen reads from MeasurementSet. Unset numeric
 * fields stay 0 and unset strings stay null.
 */
public class ScanCollection {

	// Scan Time
	public long creationTime; // Time Scan was created
	public String scan_raw_data; // Scan raw data

	// Subject Info
	public long profile_id; // The id of the patient
	public double height;
	public double weight;
	public int sex;
	public double birthdate;

	// Software Versions
	public long ssa_version_id; // Version of the Signal Processing library
	public String ssa_version_string; // Version of the Signal Processing library
	public String stm_version; // Version of the firmware on the STM

	// Device Info
	public String ssm_system_uuid; // Device UUID associated with the SSM
	public String ssm_schs_identifier; // Internal name
	public String ble_version;
	public String os_version;
	public String phone_model; // Model name of the phone

	// Temperature
	public double temp_body;
	public double temp_body_limit;

	// Blood Pressure
	public double bp_syst;
	public double bp_syst_limit;
	public double bp_dias;
	public double bp_dias_limit;

	// Heart Rate
	public double ecg_hr;
	public double ecg_hr_limit;

	// SPO2
	public double ppg_spo2;
	public double ppg_spo2_limit;

	// PR
	public double ppg_pr;
	public double ppg_pr_limit;

}
