/*
 * Integer status codes: pending, running, finished and error, numbered 0 to 3.
 */
package com.obnenor.bkrestore.ext;

/**Different possible status values**/
public class Status {

	public static final int PENDING = 0;
	public static final int RUNNING = 1;
	public static final int FINISHED = 2;
	public static final int ERROR = 3;
	
}
