/*
 * Declares an empty helper class with no fields or methods.
 */
package com.obnenor.bkrestore.ext.helper;

public class FileHelper {
}
