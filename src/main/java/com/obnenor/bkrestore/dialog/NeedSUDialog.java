/*
 * A plain dialog with no content or behavior beyond the base Dialog.
 */
package com.obnenor.bkrestore.dialog;

import android.app.Dialog;
import android.content.Context;

public class NeedSUDialog extends Dialog {

    public NeedSUDialog(Context context) {
        super(context);
    }

}
