/*
 * Declares an empty public class in this package with no declared members.
 */
package com.obnenor.bkrestore.data.restore_nandroid;

public class dummy {
}
