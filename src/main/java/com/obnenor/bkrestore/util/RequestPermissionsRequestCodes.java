/*
 * A constant request code used when asking for call log write permission.
 */
package com.obnenor.bkrestore.util;

public class RequestPermissionsRequestCodes {

    public static final int REQUEST_CODE_CALL_LOG_WRITE = 4085;
}
