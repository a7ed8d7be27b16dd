package com.stericson.RootTools.exceptions;

/**
 * Stand-in for RootTools' RootDeniedException (not served).
 */
public class RootDeniedException extends Exception {
    public RootDeniedException(String message) {
        super(message);
    }
}
