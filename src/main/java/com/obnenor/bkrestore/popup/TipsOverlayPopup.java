/*
 * Full-screen, cancelable dialog that shows the given layout and closes when the view with id
 * button1 in that layout is tapped.
 */
package com.obnenor.bkrestore.popup;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup.LayoutParams;

import com.obnenor.bkrestore.R;

public class TipsOverlayPopup extends Dialog implements View.OnClickListener{
	
	public TipsOverlayPopup(Context context, int layout) {
		super(context, R.style.DialogDark);
		setCancelable(true);
		setContentView(layout);
		getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		// The layout must contain button1, otherwise findViewById returns null and this call
		// throws.
		findViewById(R.id.button1).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		this.dismiss();
	}
	
}
