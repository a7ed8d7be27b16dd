package com.obnenor.bkrestore.interfaces;

/**
 * A screen that handles Back itself while it is shown; MainActivity asks it first.
 */
public interface OnBackPressedListener {
    /**
     * @return true when Back was consumed
     */
    boolean onBackPressed();
}
