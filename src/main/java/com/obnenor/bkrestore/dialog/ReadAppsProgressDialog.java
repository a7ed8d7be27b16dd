/*
 * Shows a progress dialog that cannot be cancelled and starts indeterminate, with only a status
 * line visible. To show progress, callers switch to the determinate bar with showProgress, set its
 * maximum with setProgress, then push values through updateProgress. mode chooses how the number
 * label under the bar is formatted. The cancel button stays hidden until showCancel is called, and
 * setOnClickListener supplies its action.
 */
package com.obnenor.bkrestore.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obnenor.bkrestore.R;

public class ReadAppsProgressDialog extends Dialog
{

	/**
	 * 0 gives a count label and 1 a percent label; any other value leaves the label text unchanged
	 * on updates.
	 */
	public int mode;

	public ReadAppsProgressDialog(Context context)
	{
		super(context, R.style.DialogDark);
		setContentView(R.layout.dialog_read_apps_progress);
		
		setCancelable(false);
		
		((TextView)findViewById(R.id.txt)).setText("正在读取备份...");
		
		// The display does not time out while this dialog's window is showing.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		// Starts indeterminate, so the bar, its label, the cancel button and View01 are hidden
		// until the matching show methods run.
		findViewById(R.id.progressBar2).setVisibility(View.GONE);
		findViewById(R.id.prog).setVisibility(View.GONE);
		findViewById(R.id.button1).setVisibility(View.GONE);
		findViewById(R.id.View01).setVisibility(View.GONE);
		
		mode = 0;
		
	}
	
	public void setMode(int m)
	{
		mode = m;
	}

	public void setTitle(String title)
	{
		((TextView)findViewById(R.id.title)).setText(title);
	}
	
	public void updateText(String name)
	{
		((TextView)findViewById(R.id.txt)).setText(name);
	}
	
	public void setOnClickListener(View.OnClickListener click)
	{
		findViewById(R.id.button1).setOnClickListener(click);
	}
	
	public void showCancel()
	{
		findViewById(R.id.button1).setVisibility(View.VISIBLE);
		findViewById(R.id.View01).setVisibility(View.VISIBLE);
	}
	
	public void showProgress()
	{
		findViewById(R.id.progressBar2).setVisibility(View.VISIBLE);
		findViewById(R.id.prog).setVisibility(View.VISIBLE);
		findViewById(R.id.ind).setVisibility(View.GONE);
	}
	
	public void hideProgress()
	{
		findViewById(R.id.progressBar2).setVisibility(View.GONE);
		findViewById(R.id.prog).setVisibility(View.GONE);
		findViewById(R.id.ind).setVisibility(View.VISIBLE);
	}
	
	/**
	 * Sets only the bar's maximum, not its value; call it before updateProgress so the label's
	 * total is right.
	 */
	public void setProgress(int max)
	{
		((ProgressBar)findViewById(R.id.progressBar2)).setMax(max);
	}
	
	public void updateProgress(int prog)
	{
		((ProgressBar)findViewById(R.id.progressBar2)).setProgress(prog);
		ProgressBar p = (ProgressBar)findViewById(R.id.progressBar2);
		// The label reads back the bar's own value, which ProgressBar clamps to 0..max, so with
		// max 200 an update of 250 shows "200 of 200". In mode 1 the raw value gets a "%" suffix,
		// so 50 shows "50%", and the max should be 100 for that to read as a percentage.
		if(mode == 0)
			((TextView)findViewById(R.id.prog)).setText(p.getProgress() + " of " + p.getMax());
		else if(mode == 1)
			((TextView)findViewById(R.id.prog)).setText(p.getProgress() + "%");
	}
}
