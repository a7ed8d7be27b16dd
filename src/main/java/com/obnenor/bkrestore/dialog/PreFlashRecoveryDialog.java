/*
 * Shows the shell command that will write a recovery image to this device, chooses that command
 * from the device code, and starts flashing when the user confirms. The constructor calls
 * getCommand first, which sets the device label, an optional warning, whether flashing is offered
 * and whether a reboot follows; the views are then filled from those fields. Listed devices get a
 * dd command to a fixed block partition, a listed set gets a not-supported message with the flash
 * button hidden, and any other device falls back to flash_image. On confirm, the text shown in the
 * command view is handed to FlashRecoveryAsync with the image path and the reboot flag, and the
 * dialog closes.
 */
package com.obnenor.bkrestore.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.obnenor.bkrestore.R;
import com.obnenor.bkrestore.async.FlashRecoveryAsync;
import com.stericson.RootTools.RootTools;

public class PreFlashRecoveryDialog extends Dialog implements View.OnClickListener {
	/**
	 * Image file path; it is quoted into the command text and also passed on to
	 * FlashRecoveryAsync.
	 */
	private String path;
	private String note;
	/**
	 * device_name and note are set only by getCommand(); when either stays null, its view is
	 * hidden.
	 */
	private String device_name;
	/**
	 * Becomes false only for devices that have no flashing method; the flash button and view3 are
	 * then hidden and the important view shows a fixed warning.
	 */
	private boolean supported;
	/**
	 * Stays true for dd commands and becomes false for both flash_image forms; the value is passed
	 * to FlashRecoveryAsync.
	 */
	private boolean needReboot;

	public PreFlashRecoveryDialog(Context context, String path) {
		super(context, R.style.DialogDark);
		this.setContentView(R.layout.dialog_pre_flash_recovery);
		findViewById(R.id.button1).setOnClickListener(this);
		findViewById(R.id.button2).setOnClickListener(this);
		this.path = path;
		// These defaults are set before getCommand() runs because getCommand() only ever sets them
		// to false. getCommand() must also run before the checks below, which read the fields it
		// fills.
		this.needReboot = true;
		this.supported = true;
		((TextView)findViewById(R.id.command)).setText(getCommand());
		((TextView)findViewById(R.id.device)).setText(Build.DEVICE);
		if (device_name != null)
			((TextView)findViewById(R.id.device_name)).setText(device_name);
		else
			((TextView)findViewById(R.id.device_name)).setVisibility(View.GONE);
		if (note != null)
			((TextView)findViewById(R.id.important)).setText("Important: "+note);
		else
			((TextView)findViewById(R.id.important)).setVisibility(View.GONE);
		// This block runs last, so it makes the important view visible again if it was hidden
		// above because note was null.
		if (!supported) {
			findViewById(R.id.button1).setVisibility(View.GONE);
			findViewById(R.id.view3).setVisibility(View.GONE);
			((TextView)findViewById(R.id.important)).setVisibility(View.VISIBLE);
			((TextView)findViewById(R.id.important)).setText("You must use your normal way to flash recovery! This device is not suppored using the current flash recovery methods!");
		}
	}

	/**
	 * Lower-cases Build.DEVICE and removes "gt-" wherever it occurs; for example, GT-I9300 becomes
	 * i9300 and matches the i9300 branch, and GT-N7100 becomes n7100.
	 */
	private String getDevice() {
		return Build.DEVICE.toLowerCase().replace("gt-", "");
	}

	private String getCommand() {
		String command;
		// Uses the same single-quote wrapping as PathsDialog.shellQuote, so spaces or quotes in
		// the image path stay within one shell argument.
		String spath = "'" + path.replace("'", "'\\''") + "'";
		String board = getDevice();
		// Each branch compares the normalized device code case-insensitively, and the first match
		// wins. Matched devices with a dd command keep needReboot true and write the image to a
		// fixed block partition.
		if (board.equalsIgnoreCase("p990")) {
			command = "dd if=" + spath + " of=/dev/block/mmcblk0p7";
			device_name = "LG Optimus-2X";
		} else if (board.equalsIgnoreCase("blaze")) {
			command = "dd if=" + spath + " of=/dev/block/mmcblk0p5";
			device_name = "Kindle Fire";
		} else if (board.equalsIgnoreCase("tf201")) {
			command = "dd if=" + spath + " of=/dev/block/mmcblk0p4";
			device_name = "ASUS Transformer Prime";
			note = "If you have updated to the JB OTA bootloader then you must use the -JB version of the recovery, flashing the non -JB version could potentially permanently brick your device.";
		} else if (board.equalsIgnoreCase("tf700t")) {
			command = "dd if=" + spath + " of=/dev/block/mmcblk0p4";
			device_name = "ASUS Transformer Infinity";
		} else if (board.equalsIgnoreCase("tf101")) {
			command = "dd if=" + spath + " of=/dev/block/mmcblk0p4";
			device_name = "ASUS Transformer";
		} else if (board.equalsIgnoreCase("p4wifi")) {
			command = "dd if=" + spath + " of=/dev/block/mmcblk0p2";
			device_name = "Samsung Galaxy Tab 10.1 (WIFI)";
		} else if (board.equalsIgnoreCase("tf300t")) {
			command = "dd if=" + spath + " of=/dev/block/mmcblk0p4";
			device_name = "ASUS Transformer TF300T";
			note = "If you have taken the official Asus Jellybean OTA then be sure to install the '-JB' version of the recovery for your device - and only flash roms that are based on the Asus OTA.";
		} else if (board.equalsIgnoreCase("tf300tg")) {
			command = "dd if=" + spath + " of=/dev/block/mmcblk0p4";
			device_name = "ASUS Transformer TF300TG";
			note = "If you have taken the official Asus Jellybean OTA then be sure to install the '-JB' version of the recovery for your device - and only flash roms that are based on the Asus OTA.";
		} else if (board.equalsIgnoreCase("skyrocket")) {
			command = "dd if=" + spath + " of=/dev/block/mmcblk0p22";
			device_name = "AT&T Skyrocket";
		} else if (board.equalsIgnoreCase("epic4g")) {
			// This text is only displayed; with supported false, the flash button that would pass
			// it on is hidden.
			command = "Not supporetd!";
			device_name = "Epic4G";
			supported = false;
		} else if (board.equalsIgnoreCase("fascinate")) {
			command = "Not supported!";
			device_name = "Galaxy S Fascinate";
			supported = false;
		} else if (board.equalsIgnoreCase("tenderloin")) {
			command = "Not supported!";
			device_name = "HP Touchpad";
			supported = false;
		} else if (board.equalsIgnoreCase("jewel")) {
			command = "dd if=" + spath + " of=/dev/block/mmcblk0p22";
			device_name = "HTC Evo 4G LTE";
		} else if (board.equalsIgnoreCase("p970")) {
			command = "dd if=" + spath + " of=/dev/block/mmcblk0p4";
			device_name = "LG Optimus Black";
		} else if (board.equalsIgnoreCase("jordan")) {
			command = "Not supported!";
			device_name = "Motorola Defy";
			supported = false;
		} else if (board.equalsIgnoreCase("encore")) {
			command = "Not supported!";
			device_name = "Nook Color";
			supported = false;
		} else if (board.equalsIgnoreCase("t0ltecan")) {
			command = "dd if=" + spath + " of=/dev/block/mmcblk0p9";
			device_name = "Samsung Galaxy Note (Canada)";
		} else if (board.equalsIgnoreCase("p4notewifi")) {
			command = "dd if=" + spath + " of=/dev/block/mmcblk0p6";
			device_name = "Samsung Galaxy Note 10.1";
		} else if (board.equalsIgnoreCase("t0ltespr")) {
			command = "dd if=" + spath + " of=/dev/block/mmcblk0p9";
			device_name = "Samsung Galaxy Note 2 (Sprint)";
		} else if (board.equalsIgnoreCase("t0ltetmo")) {
			command = "dd if=" + spath + " of=/dev/block/mmcblk0p9";
			device_name = "Samsung Galaxy Note 2 (T-Mobile)";
		} else if (board.equalsIgnoreCase("t0ltevzw")) {
			command = "dd if=" + spath + " of=/dev/block/mmcblk0p9";
			device_name = "Samsung Galaxy Note 2 (Verizon)";
		} else if (board.equalsIgnoreCase("n7100")) {
			command = "dd if=" + spath + " of=/dev/block/mmcblk0p9";
			device_name = "Samsung Galaxy Note 2 (N7100)";
		} else if (board.equalsIgnoreCase("t0lte")) {
			command = "dd if=" + spath + " of=/dev/block/mmcblk0p9";
			device_name = "Samsung Galaxy Note 2 (N7105)";
		} else if (board.equalsIgnoreCase("sgh-i717")) {
			command = "dd if=" + spath + " of=/dev/block/mmcblk0p22";
			device_name = "Samsung Galaxy Note (SGH-I717)";
		} else if (board.equalsIgnoreCase("d2att")) {
			command = "dd if=" + spath + " of=/dev/block/mmcblk0p18";
			device_name = "Samsung Galaxy S3 (AT&T)";
		} else if (board.equalsIgnoreCase("i9300")) {
			command = "dd if=" + spath + " of=/dev/block/mmcblk0p6";
			device_name = "Samsung Galaxy S3 (International i9300)";
		} else if (board.equalsIgnoreCase("d2mtr")) {
			command = "dd if=" + spath + " of=/dev/block/mmcblk0p18";
			device_name = "Samsung Galaxy S3 (Metro PCS)";
		} else if (board.equalsIgnoreCase("d2spr")) {
			command = "dd if=" + spath + " of=/dev/block/mmcblk0p18";
			device_name = "Samsung Galaxy S3 (Sprint)";
		} else if (board.equalsIgnoreCase("d2tmo")) {
			command = "dd if=" + spath + " of=/dev/block/mmcblk0p18";
			device_name = "Samsung Galaxy S3 (T-Mobile USA)";
		} else if (board.equalsIgnoreCase("d2usc")) {
			command = "dd if=" + spath + " of=/dev/block/mmcblk0p18";
			device_name = "Samsung Galaxy S3 (US Cellular)";
		} else if (board.equalsIgnoreCase("d2vzw")) {
			command = "dd if=" + spath + " of=/dev/block/mmcblk0p18";
			device_name = "Samsung Galaxy S3 (Verizon)";
		} else if (board.equalsIgnoreCase("jaspervzw")) {
			command = "dd if=" + spath + " of=/dev/block/mmcblk0p18";
			device_name = "Samsung Galaxy Stellar 4G (SCH-i200 Verizon)";
		} else if (board.equalsIgnoreCase("p6810")) {
			command = "dd if=" + spath + " of=/dev/block/mmcblk0p6";
			device_name = "Samsung Galaxy Tab 7.7";
		} else if (board.equalsIgnoreCase("p6800")) {
			command = "dd if=" + spath + " of=/dev/block/mmcblk0p6";
			device_name = "Samsung Galaxy Tab 7.7";
		} else if (board.equalsIgnoreCase("i815")) {
			command = "dd if=" + spath + " of=/dev/block/mmcblk0p6";
			device_name = "Samsung Galaxy Tab 7.7 (Verizon i815)";
		} else if (board.equalsIgnoreCase("comanche")) {
			command = "dd if=" + spath + " of=/dev/block/mmcblk0p18";
			device_name = "Samsung Rughby Pro";
		} else if (board.equalsIgnoreCase("p999")) {
			command = "Not Supported!";
			device_name = "T-Mobile G2x";
			supported = false;
		} else if (board.equalsIgnoreCase("hercules")) {
			command = "dd if=" + spath + " of=/dev/block/mmcblk0p22";
			device_name = "T-Mobile Samsung Hurcules";
		} else if (board.equalsIgnoreCase("SGH-T879")) {
			command = "dd if=" + spath + " of=/dev/block/mmcblk0p22";
			device_name = "T-Mobile Galaxy Note";
		} else if (board.equalsIgnoreCase("harmony")) {
			command = "Not Supported!";
			device_name = "Viewsonic GTab";
			supported = false;
		} else if (board.equalsIgnoreCase("n7000")) {
			command = "Not Supported!";
			device_name = "Samsung Galaxy Note (GT-N7000)";
			supported = false;
		} else if (RootTools.findBinary("flash_image")) {
			command = "flash_image recovery " + spath;
			Log.d("zzz", "flash_image found");
			needReboot = false;
			return command;
		} else {
			command = "/data/data/com.obnenor.bkrestore/files/flash_image recovery " + spath;
			needReboot = false;
		}

		return command;
	}


	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button1:
			// The command is read back from the TextView, so the text shown to the user is exactly
			// what gets passed on.
			FlashRecoveryAsync task = new FlashRecoveryAsync(getContext(),path,
					((TextView)findViewById(R.id.command)).getText().toString(),
					needReboot);
			task.execute();
			// falls through: the dialog closes once flashing has started
		case R.id.button2:
			dismiss();
			break;
		}
	}
}
