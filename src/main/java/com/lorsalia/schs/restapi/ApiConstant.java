/*
 * Builds the REST endpoint URLs once, from a base URL read from the lorsalia.api.url system
 * property, with a default used when the property is unset.
 */
package com.lorsalia.schs.restapi;

public class ApiConstant {

    public static final String BASE_URL = System.getProperty("lorsalia.api.url", "https://api.vendor.example/v1");
    public static final String SCAN_COLLECTION_URL = BASE_URL + "/scancollection";
    public static final String USAGE_COLLECTION_URL = BASE_URL + "/usagecollection";
    public static final String SSM_INFO_URL = BASE_URL + "/ssminfo";

}
