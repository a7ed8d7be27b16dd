package com.obnenor.bkrestore.compat;

/**
 * Has no fields or methods, so it carries no state or behaviour.
 */
public class CompatTelephonyThreads {
    private CompatTelephonyThreads() {} // This class is not publicly instantiable.
}
