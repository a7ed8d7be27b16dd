/*
 * Reads an Android boot-format recovery image in the background and fills a RecoveryImage with
 * what it finds. doInBackground runs the steps in a fixed order: parseHeader reads the sizes,
 * saveRamdisk copies the gzip ramdisk into the cache directory, default.prop is unpacked with
 * busybox cpio and parsed for build properties, the ramdisk is classified as TWRP, CWM or Unknown,
 * and recovery.fstab is unpacked and parsed for the recovery partition. The steps share state
 * through instance fields: the header sizes, the error text and the log writer. onPostExecute
 * removes the temporary files and then either hands the result to the listener or shows an alert.
 */
package com.obnenor.bkrestore.async;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.obnenor.bkrestore.Main;
import com.obnenor.bkrestore.R;
import com.obnenor.bkrestore.ext.AppLogger;
import com.obnenor.bkrestore.recovery.RecoveryImage;
import com.stericson.RootTools.RootTools;
import com.stericson.RootTools.execution.Command;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Formatter;
import java.util.List;
import java.util.StringTokenizer;

/**
 * The Boolean result says whether every required step succeeded; error holds the failing step's
 * message plus any shell output lines appended by the extract commands.
 */
public class ReadRecoverImageAsync extends AsyncTask<Void, Void, Boolean> {

	/**
	 * Collects every parsed value; the listener receives this same object.
	 */
	private RecoveryImage img = new RecoveryImage();
	private static final String MAGIC = "ANDROID!";
	private ProgressDialog prj;
	private String error;
	private Context c;
	private String file;
	/**
	 * Header values set by parseHeader and needed by saveRamdisk to find and size the ramdisk.
	 */
	private int page_size;
	private int kernal_size;
	private int ramdisk_size;
	private ReadRecoveryListener listener;
	/**
	 * Fixed temporary location read by every extract command and deleted in onPostExecute.
	 */
	private static final String ramdisk_path = Main.cache_dir + "/ramdisk.gz";
	/**
	 * Debug log writer opened in the constructor and closed only in onPostExecute; it stays null
	 * if the file could not be opened.
	 */
	private FileWriter out;

	public interface ReadRecoveryListener {
		void onRead(boolean success, String errorMsg, RecoveryImage img);
	}

	public ReadRecoverImageAsync(Context c, String file,
			ReadRecoveryListener l) {
		img.path = file;
		this.c = c;
		this.file = file;
		this.listener = l;

		try {
			out = new FileWriter(Main.cache_dir + "/Read_Recovery.log");
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onPreExecute() {
		prj = new ProgressDialog(c);
		prj.setTitle(R.string.title_please_wait);
		prj.setMessage("正在读取 " + img.getName() + "...");
		prj.setCancelable(false);
		prj.show();
	}

	/**
	 * Renders the bytes as hex in reverse order, so a little-endian field becomes a big-endian hex
	 * string; for example bytes 00 08 00 00 give "00000800", which parseHeader reads as 2048.
	 */
	public static String toHext(byte[] bytes) {
		StringBuilder sb = new StringBuilder(bytes.length * 2);
		Formatter formatter = new Formatter(sb);
		for (int i = bytes.length - 1; i >= 0; --i)
			formatter.format("%02x", bytes[i]);
		return sb.toString();
	}

	private boolean parseHeader() {
		try {
			InputStream in = new FileInputStream(file);
			byte[] mag = new byte[8];
			byte[] uint = new byte[4];

			in.read(mag);
			String magic = new String(mag);

			if (!magic.equalsIgnoreCase(MAGIC)) {
				error = "Not a recovery.img file! Invalid magic value: " + magic;
				return false;
			}

			// After the magic come little-endian 32-bit fields in boot image header order; only
			// kernel size, ramdisk size and page size are kept, and the other reads just advance
			// the stream.
			in.read(uint); // kernel_size
			// A field of 0x80000000 or more is out of int range for parseInt and throws, which
			// lands in the catch below and fails the step.
			kernal_size = Integer.parseInt(toHext(uint), 16);
			in.read(uint); // kernel_addr
			in.read(uint); // ramdisk_size
			ramdisk_size = Integer.parseInt(toHext(uint), 16);
			in.read(uint); // ramdisk_addr
			in.read(uint); // second_size
			in.read(uint); // second_addr
			in.read(uint); // tags_addr
			in.read(uint); // page_size
			page_size = Integer.parseInt(toHext(uint), 16);
			in.close();
			return true;
		} catch (Exception e) {
			error = "Read Error: possibly corrupt file?";
			e.printStackTrace();
		}
		return false;
	}

	private boolean saveRamdisk() {
		try {
			InputStream in = new FileInputStream(file);
			OutputStream out = new FileOutputStream(ramdisk_path);

			// The header fills the first page and the kernel is padded to whole pages, so the
			// ramdisk starts after 1 + ceil(kernel_size / page_size) pages; for page_size 2048 and
			// kernel_size 5000, n is 3 and the offset is 2048 + 6144 = 8192.
			int n = (kernal_size + page_size - 1) / page_size;
			int ramdisk_offset = page_size + (page_size * n);

			in.skip(ramdisk_offset);
			int read = 0;
			byte[] buf = new byte[page_size];
			int len = 0;
			// Stops once at least ramdisk_size bytes are counted or at end of file; a short file
			// still returns true.
			while (read < ramdisk_size) {
				len = in.read(buf);
				if (len <= 0)
					break;

				out.write(buf);
				read += len;
			}

			out.close();
			in.close();
			return true;
		} catch (Exception e) {
			error = "Unable to extract ramdisk from recovery image!";
			e.printStackTrace();
		}
		return false;
	}

	private String extractBuild() {
		String path = Main.cache_dir + "/default.prop";
		// Runs in the cache directory so cpio writes default.prop there; gzip -dc streams the
		// ramdisk into cpio, which extracts only that entry.
		Command command = new Command(0, "cd " + Main.cache_dir,
				"/data/data/com.obnenor.bkrestore/files/busybox gzip -dc " + ramdisk_path
						+ " | /data/data/com.obnenor.bkrestore/files/busybox cpio -i default.prop") {
			@Override
			public void output(int id, String line) {
				// Every output line is appended to error, so error can be non-null even when this
				// step succeeds.
				Log.d("zzz", "ectract build Output: " + line);
				if (error == null)
					error = line + "\n";
				else
					error += line + "\n";
			}
		};
		try {
			RootTools.getShell(false).add(command).waitForFinish();
		} catch (Exception e) {
			e.printStackTrace();
			Log.d("zzz", String.valueOf(e.getLocalizedMessage()));
			error = "Extract default.prop failed!\n" + e.getMessage();
			return null;
		}

		// Command completion says nothing about success, so the result is judged by whether the
		// file now exists.
		File file = new File(path);
		if (!file.exists()) {
			path = null;
		}
		return path;
	}

	private String extractRecoveryFstab() {
		String path = Main.cache_dir + "/etc/recovery.fstab";
		// Creates the etc directory before extraction; onPostExecute empties and removes it
		// afterwards.
		File f = new File(Main.cache_dir + "/etc");
		f.mkdir();
		Command command = new Command(0, "cd " + Main.cache_dir,
				"/data/data/com.obnenor.bkrestore/files/busybox gzip -dc " + ramdisk_path
						+ " | /data/data/com.obnenor.bkrestore/files/busybox cpio -i etc/recovery.fstab") {
			@Override
			public void output(int id, String line) {
				write("rec fstab Output: " + line + "\n");

				if (error == null)
					error = line + "\n";
				else
					error += line + "\n";
			}
		};
		try {
			// Unlike extractBuild, this runs in the root shell.
			RootTools.getShell(true).add(command).waitForFinish();
		} catch (Exception e) {
			e.printStackTrace();
			Log.d("zzz", String.valueOf(e.getLocalizedMessage()));
			error = "Extract recovery.fstab failed!\n" + e.getMessage();
			return null;
		}

		// recovery.fstab may also sit directly in the ramdisk root
		f = new File(Main.cache_dir + "/recovery.fstab");
		if (f.exists())
			path = Main.cache_dir + "/recovery.fstab";
		else {
			File file = new File(path);
			if (!file.exists()) {
				path = null;
			}
		}
		return path;
	}

	private boolean processBuildProp(String path) {
		StringBuilder sb = new StringBuilder();
		try {
			BufferedReader br = new BufferedReader(new FileReader(path));

			String line = "";
			while ((line = br.readLine()) != null) {
				sb.append(line + "\n");
				if (line.startsWith("ro.build.version.sdk")) {
					// split with limit -1 keeps empty pieces and index 1 is the text between the
					// first and second '='; ro.build.version.sdk=19 gives 19, while a matching
					// line with no '=' throws and fails the step.
					img.sdk = line.split("=", -1)[1];
				} else if (line.startsWith("ro.build.version.release")) {
					img.android_ver = line.split("=", -1)[1];
				} else if (line.startsWith("ro.build.date=")) {
					img.build_date = line.split("=", -1)[1];
				} else if (line.startsWith("ro.product.model")) {
					img.model = line.split("=", -1)[1];
				} else if (line.startsWith("ro.product.device")) {
					img.device = line.split("=", -1)[1];
				}
			}
			// The whole file is kept as text as well as the selected values.
			img.default_prop = sb.toString();
			br.close();
		} catch (Exception e) {
			e.printStackTrace();
			AppLogger.log(e);
			error = "Read default.prop error.";
			// default.prop is deleted whether or not parsing succeeds.
			File f = new File(path);
			f.delete();
			return false;
		}
		File f = new File(path);
		f.delete();

		return true;
	}

	// Wraps a value in single quotes so the root shell treats it as one literal argument
	private static String shellQuote(String s) {
		// For example O'x becomes 'O'\''x': the quote closes, an escaped quote is added, and the
		// quote reopens.
		return "'" + String.valueOf(s).replace("'", "'\\''") + "'";
	}

	/**
	 * Returns the symlink target of a device path using the root shell; a non-link, an empty stat
	 * result or any failure gives null.
	 */
	private String getRealPath(String link) {
		String ret = null;

		write("Getting real path of recovery\n");

		final StringBuilder sb = new StringBuilder();
		final StringBuilder sb2 = new StringBuilder();
		try {
			// stat -c %A prints the permission string, whose first character is l for a symbolic
			// link.
			Command cmd = new Command(0, "stat -c %A " + shellQuote(link)) {
				@Override
				public void output(int id, String line) {
					if (line.length() > 0)
						sb.append(line);
				}
			};
			write("sb1: " + sb.toString() + "\n");

			RootTools.getShell(true).add(cmd).waitForFinish();

			if (sb.toString().startsWith("l")) {
				Command cmd2 = new Command(0, "busybox readlink " + shellQuote(link)) {
					@Override
					public void output(int id, String line) {
						if (line.length() > 0)
							sb2.append(line);
					}
				};
				RootTools.getShell(true).add(cmd2).waitForFinish();
				write("sb2: " + sb2.toString().trim() + "\n");
				return sb2.toString().trim();
			}
		} catch (Exception e) {
			write(e.getLocalizedMessage() + "\n");
			e.printStackTrace();
			return ret;
		}

		write("null returned...\n");
		return ret;
	}

	/**
	 * Turns a space-separated fstab line into the tab layout processRecoveryFstab splits on,
	 * keeping only the first three fields; /recovery emmc /dev/block/X becomes /recovery TAB emmc
	 * TAB TAB /dev/block/X. Lines with fewer than three fields come back unchanged.
	 */
	private String removeSpaces(String s) {
		List<String> fields = new ArrayList<String>();
		for (String r : s.split(" ")) {
			if (r.length() > 0)
				fields.add(r);
		}
		if (fields.size() >= 3) {
			StringBuilder sb = new StringBuilder();
			sb.append(fields.get(0));
			sb.append('\t');
			sb.append(fields.get(1));
			sb.append("\t\t");
			sb.append(fields.get(2));
			return sb.toString();
		}

		return s;
	}

	private boolean processRecoveryFstab(String path) {
		write("Process recocvery.fstab\n");
		try {
			BufferedReader br = new BufferedReader(new FileReader(path));

			String line = "";
			while ((line = br.readLine()) != null) {
				write("xLine: " + line + "\n");
				// Lines starting with /recovery use the mount point, type, device layout,
				// optionally followed by a second device.
				if (line.startsWith("/recovery")) {
					write("Recovry line found: " + line + "\n");
					if (line.contains(" ")) {
						line = removeSpaces(line);
					}
					RecoveryImage.RecoveryPartition pt = img.part;
					// Splitting on single tabs leaves an empty entry where tabs repeat, so the
					// device is in parts[2] or, after a double tab, in parts[3]; a line with fewer
					// than three fields throws and fails the step.
					String[] parts = line.split("\t");
					for (String s : parts)
						write("Line: " + s + "\n");
					pt.type = parts[1];
					pt.device1 = parts[2].length() > 0 ? parts[2] : parts[3];
					// Only a five-field line sets device2.
					if (parts.length == 5)
						pt.device2 = parts[4];
				} else if (line.contains("/recovery")) {
					// "device mountpoint type" layout
					StringTokenizer st = new StringTokenizer(line);
					String device = st.nextToken();
					String name = st.nextToken();
					String type = st.nextToken();
					
					// Only a mount point equal to /recovery, ignoring case, is taken; a line with
					// fewer than three tokens throws NoSuchElementException and fails the step.
					if (name.equalsIgnoreCase("/recovery")) {
						RecoveryImage.RecoveryPartition pt = img.part;
						pt.type = type;
						pt.device1 = device;
					}
				}
			}
			br.close();
			// Resolved after the whole file is read, so the last matching line decides device1;
			// realPath stays null unless device1 is a symlink.
			img.part.realPath = getRealPath(img.part.device1);
		} catch (Exception e) {
			write(e.getLocalizedMessage() + "\n");
			e.printStackTrace();
			AppLogger.log(e);
			error = "Read recovery.fstab error.\nPlease report to developer!";
			return false;
		}
		return true;
	}

	/**
	 * Lists the ramdisk entries with cpio -t and looks for file names typical of TWRP or CWM,
	 * falling back to a byte search when neither matches. Failures only set error and never stop
	 * doInBackground.
	 */
	public void getRecoveryType() {
		final StringBuilder sb = new StringBuilder();

		Command command = new Command(0, "cd " + Main.cache_dir,
				"busybox gzip -dc " + ramdisk_path
						+ " | /data/data/com.obnenor.bkrestore/files/busybox cpio -t") {
			@Override
			public void output(int id, String line) {
				sb.append(line + "\n");
			}
		};
		try {
			RootTools.getShell(false).add(command).waitForFinish();
		} catch (Exception e) {
			error = e.getMessage();
			e.printStackTrace();
			Log.d("zzz", String.valueOf(e.getLocalizedMessage()));
		}

		String ret = sb.toString();
		if (ret.contains("sbin/teamwin") || ret.contains("res/twrp")) {
			img.recovery_type = "TWRP";
		} else if (ret.contains("icon_clockwork")) {
			img.recovery_type = "CWM";
		}

		if (img.recovery_type == null)
			tryGrepFindRecovery();
	}

	/**
	 * grep -ai treats the binary stream as text and matches case-insensitively; a TWRP hit wins
	 * over a CWM hit, and no hit at all yields Unknown.
	 */
	private void tryGrepFindRecovery() {
		final StringBuilder sbCWM = new StringBuilder();
		final StringBuilder sbTWRP = new StringBuilder();
		Command grepCommandTWRP = new Command(0, "busybox gzip -dc "
				+ ramdisk_path + " | grep -ai twrp") {
			@Override
			public void output(int id, String line) {
				if (line.length() > 0)
					sbTWRP.append(line);
			}
		};

		// Output of both commands goes into the same builder, so a match for either cwm or
		// clockworkmod counts.
		Command grepCommandCWM1 = new Command(0, "busybox gzip -dc "
				+ ramdisk_path + " | grep -ai cwm",
				"busybox gzip -dc " + ramdisk_path + " | grep -ai clockworkmod") {
			@Override
			public void output(int id, String line) {
				if (line.length() > 0)
					sbCWM.append(line);
			}
		};

		try {
			RootTools.getShell(false).add(grepCommandTWRP).waitForFinish();
			RootTools.getShell(false).add(grepCommandCWM1).waitForFinish();
		} catch (Exception e) {
			e.printStackTrace();
			Log.d("zzz", String.valueOf(e.getLocalizedMessage()));
		}

		if (sbTWRP.toString().length() > 0) {
			img.recovery_type = "TWRP";
		} else if (sbCWM.toString().length() > 0) {
			img.recovery_type = "CWM";
		} else
			img.recovery_type = "Unknown";
	}

	/**
	 * Each step returns false on failure with error set; the header sizes are needed to cut out
	 * the ramdisk and every later step reads the saved ramdisk file, so this order is required.
	 */
	@Override
	protected Boolean doInBackground(Void... p) {
		// read header
		if (!parseHeader())
			return false;

		// save ramdisk from recovery.img
		if (!saveRamdisk())
			return false;

		String buildPath = null;
		if ((buildPath = extractBuild()) == null)
			return false;

		if (!processBuildProp(buildPath))
			return false;

		// Cannot fail the task; afterwards recovery_type is TWRP, CWM or Unknown.
		getRecoveryType();

		String recPath = extractRecoveryFstab();
		write("Save path of recovery.fstab: " + recPath + "\n");
		// A missing recovery.fstab fails the task.
		if (recPath != null) {
			if (!processRecoveryFstab(recPath))
				return false;
		} else
			return false;

		return true;
	}

	/**
	 * Writes to logcat and to the log file; write errors are printed and ignored.
	 */
	private void write(String s) {
		Log.d("zzz", s);
		try {
			out.write(s);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onPostExecute(Boolean result) {

		try {
			prj.dismiss();
		} catch (Exception e) {
		}

		// remove ramdisk
		File obj = new File(ramdisk_path);
		// Temporary files are removed whether the task succeeded or not.
		obj.delete();

		// remove etc
		obj = new File(Main.cache_dir + "/etc");
		// listFiles returns null when etc does not exist, and the directory must be emptied before
		// delete can remove it.
		File[] fls = obj.listFiles();
		if (fls != null)
			for (File f : fls)
				f.delete();
		obj.delete();

		try {
			out.flush();
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		// The listener gets result and error whenever a partition device or type was found, even
		// if a later step failed; otherwise only the alert is shown and the listener is not
		// called.
		if (img.part.device1 != null || img.part.type != null) {
			if (listener != null)
				listener.onRead(result, error, img);
		} else {
			new AlertDialog.Builder(c)
					.setTitle(R.string.alert)
					.setMessage(
							"The recovery image " + new File(file).getName()
									+ " cannot be flashed by this app!")
					.setPositiveButton(R.string.button_close, null).show();
		}
	}

}
