/*
 * Shows the build details of a recovery image and lets the user flash it after a warning. MTD
 * partitions are flashed with flash_image. Other partitions are written with dd to a block path,
 * chosen first from the saved KEY_FLASH_PATH preference, then the partition's realPath, then
 * device1. The change button edits that path for this dialog only, and the confirmed command
 * string goes to FlashRecoveryAsync to run.
 */
package com.obnenor.bkrestore.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.obnenor.bkrestore.R;
import com.obnenor.bkrestore.async.FlashRecoveryAsync;
import com.obnenor.bkrestore.recovery.RecoveryImage;
import com.stericson.RootTools.RootTools;

public class RecoveryImageInfoDialog extends Dialog implements View.OnClickListener
{
	private RecoveryImage img;
	/**
	 * Preference key for a user-set flash target; the stored key string is used exactly as written
	 * here.
	 */
	public final static String KEY_FLASH_PATH = "KEY_FLAHS_PATH";
	/**
	 * When non-null, this path overrides the partition's own paths; it starts from the preference
	 * and is replaced by the change-path prompt.
	 */
	private String path;

	public RecoveryImageInfoDialog(Context context, RecoveryImage img)
	{
		super(context, R.style.DialogDark);
		this.img = img;
		setContentView(R.layout.dialog_recovery_image_info);

		findViewById(R.id.button1).setOnClickListener(this);
		findViewById(R.id.button2).setOnClickListener(this);
		findViewById(R.id.view_bld_nfo).setOnClickListener(this);

		((TextView) findViewById(R.id.title)).setText(img.getName());
		((TextView) findViewById(R.id.android_version)).setText(img.android_ver + " (SDK " + img.sdk + ")");
		((TextView) findViewById(R.id.device)).setText(img.device);
		((TextView) findViewById(R.id.model)).setText(img.model);
		((TextView) findViewById(R.id.build_date)).setText(img.build_date);
		((TextView) findViewById(R.id.recovery_type)).setText(img.recovery_type);

		path = PreferenceManager.getDefaultSharedPreferences(getContext()).getString(KEY_FLASH_PATH, null);

		// On an MTD partition textView3 is hidden and change_flash gets no listener, so the target
		// cannot be edited there.
		if(img.part.type != null && img.part.type.equalsIgnoreCase("mtd"))
		{
			((TextView) findViewById(R.id.flash_info)).setText(Html.fromHtml("Recovery 映像将使用 flash_image 刷入！"));
			findViewById(R.id.textView3).setVisibility(View.GONE);
		}
		else
		{
			// Resolves to path if set, otherwise realPath if present, otherwise device1; the
			// prompt and the dd command use the same precedence.
			String p = path;
			if(img.part.realPath != null && path == null)
				p = img.part.realPath;
			
			if(p == null)
				p = img.part.device1;
			
			((TextView) findViewById(R.id.flash_info)).
					setText(Html.fromHtml("Recovery 映像将刷入到 <font color=\"#FF4444\">" + p + "</font> 使用 dd。"));

			findViewById(R.id.change_flash).setOnClickListener(this);
		}
	}

	@Override
	public void onClick(View view)
	{
		switch(view.getId())
		{
			case R.id.button1:
				showFlashRecoveryWarning();

			case R.id.button2:
				dismiss();
				break;

			case R.id.change_flash:
				final EditText txt = new EditText(getContext());
				// Prefills the prompt with the same resolved target the dd command would use, so
				// the user edits the real current value.
				String p = path;
				
				if(p == null)
					p = img.part.device1;
				
				if(img.part.realPath != null && path == null)
					p = img.part.realPath;
				
				txt.setText(p);

				new AlertDialog.Builder(getContext()).setMessage("为 recovery 输入新的 block 路径。").
						setView(txt).setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface diag, int id)
					{
						// The new path is kept only in this field and is not written back to the
						// preference, so it is gone once the dialog is recreated.
						path = txt.getText().toString();
						((TextView) findViewById(R.id.flash_info)).
								setText(Html.fromHtml("Recovery image will be flashed to <font color=\"#FF4444\">" + path + "</font> using dd."));
					}
				}).setNegativeButton(R.string.button_close, null).show();

				break;

			case R.id.view_bld_nfo:
				// Shows the image's default_prop text in a separate info dialog.
				new InfoDialog(getContext(), img.default_prop, "编译信息").show();
				break;
		}
	}

	private void showFlashRecoveryWarning()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		builder.setTitle("警报").setMessage("刷入 recovery 可能会损坏您的设备！在继续之前务必知道自己在做什么。对此操作造成的损坏我不负任何责任！点击继续自担风险继续刷入。");
		builder.setPositiveButton("继续", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				String cmd = "";
				
				if(img.part.type != null && img.part.type.equalsIgnoreCase("mtd"))
				{
					// Uses a flash_image binary found on the system if there is one, else the copy
					// under the app's files directory.
					if(RootTools.findBinary("flash_image"))
						cmd = "flash_image recovery " + shellQuote(img.path);
					else
						cmd = "/data/data/com.obnenor.bkrestore/files/flash_image recovery " + shellQuote(img.path);
				}
				else
				{
					String p = path;
					if(p == null)
						p = img.part.device1;
					
					if(img.part.realPath != null && path == null)
						p = img.part.realPath;
					
					// Both paths are shell-quoted so spaces or shell characters stay inside a
					// single argument.
					cmd = "dd if=" + shellQuote(img.path) + " of=" + shellQuote(p);
				}
				
				FlashRecoveryAsync async = new FlashRecoveryAsync(getContext(), img.path, cmd, false);
				async.execute();
			}
		});
		builder.setNegativeButton(R.string.button_cancel, null);
		builder.show();
	}

	/**
	 * Wraps s in single quotes and rewrites each embedded quote as '\'' (close quote, escaped
	 * quote, reopen), so a'b becomes 'a'\''b'; a null becomes the quoted text 'null'.
	 */
	private static String shellQuote(String s)
	{
		return "'" + String.valueOf(s).replace("'", "'\\''") + "'";
	}
}
