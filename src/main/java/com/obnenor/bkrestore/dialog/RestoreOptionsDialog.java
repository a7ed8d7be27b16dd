/*
 * Wraps a view the caller built in a dark-styled dialog that closes on the back key or a touch
 * outside its window.
 */
package com.obnenor.bkrestore.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;

import com.obnenor.bkrestore.R;

public class RestoreOptionsDialog extends Dialog
{
	public RestoreOptionsDialog(Context context, View root)
	{
		super(context, R.style.DialogDark);
		setContentView(root);
		
		setCancelable(true);
		setCanceledOnTouchOutside(true);
	}
}
