/*
 * Describes one backup directory by asking a root shell for its modification date and for a
 * listing of the regular files in it. Size and file queries are then answered from that listing.
 * Both commands finish inside the constructor, so the date and the FFile list stay fixed
 * afterwards. rename moves the directory with su mv and repoints root only on success.
 */
package com.obnenor.bkrestore.data;

import com.stericson.RootTools.RootTools;
import com.stericson.RootTools.execution.Command;

import java.io.DataOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SBackup extends Backup {

	private String raw_date = "000";
	private String date = "Unknown";
	private List<FFile> file = new ArrayList<FFile>();

	public SBackup(File f) {
		super(f);

		// The date is the second space-separated token of stat's Modify line; a parse error or no
		// output leaves "Unknown".
		Command c = new Command(0, "busybox stat " + shellQuote(f.getAbsolutePath()) + " | busybox grep Modify") {
			@Override
			public void output(int arg0, String line) {
				try {
					String[] parts = line.split(" ");
					date = parts[1];
				} catch (Exception e) {
					date = "Unknown";
				}
			}
		};

		// Keeps only lines starting with "-", i.e. regular files; a line FFile cannot parse is
		// dropped.
		Command c2 = new Command(0, "busybox ls -1l " + shellQuote(f.getAbsolutePath()) + "/*") {
			@Override
			public void output(int arg0, String line) {
				try {
					if (line.startsWith("-")) {
						FFile temp = new FFile(line);
						file.add(temp);
					}
				} catch (Exception e) {

				}
			}
		};

		try {
			// Date first, then listing; any shell error leaves the defaults and an empty list.
			RootTools.getShell(true).add(c).waitForFinish();
			RootTools.getShell(true).add(c2).waitForFinish();
		} catch (Exception e) {
		}
	}

	private static String shellQuote(String s) {
		// Wraps s in single quotes and turns each ' into '\'', so a'b becomes 'a'\''b'.
		return "'" + s.replace("'", "'\\''") + "'";
	}

	@Override
	public String getDate() {
		return date;
	}

	@Override
	public String getDateRaw() {
		return raw_date;
	}

	@Override
	public String totalSize() {
		long fsize = 0;
		for (FFile i : file) {
			fsize += Long.parseLong(i.size);
		}
		return formatBytes(fsize);
	}

	@Override
	public String totalSizeRaw() {
		long fsize = 0;
		for (FFile i : file) {
			fsize += Long.parseLong(i.size);
		}
		return "" + fsize;
	}

	@Override
	public File[] getFiles() {
		// An empty listing gives null, not an empty array.
		if (file.size() != 0) {

			List<File> f = new ArrayList<File>();
			for (FFile i : file) {
				// Keeps only the last path component of each listed name and resolves it against
				// the current root.
				f.add(new File(root, new File(i.name).getName()));
			}

			return f.toArray(new File[f.size()]);
		}
		return null;
	}

	@Override
	public boolean rename(String name) {
		Process p;
		try {
			p = Runtime.getRuntime().exec("su");

			DataOutputStream os = new DataOutputStream(p.getOutputStream());

			os.writeBytes("mv " + shellQuote(root.getAbsolutePath()) + " "
					+ shellQuote(new File(root.getParent(), name).getAbsolutePath()) + "\n");
			os.writeBytes("exit\n");
			os.close();
			if (p.waitFor() != 0) {
				return false;
			}

			// new directory to use
			root = new File(root.getParent(), name);
		} catch (Exception e) {
			e.printStackTrace();
			// Returns false when starting su or writing to it fails; root then stays
			// unchanged.
			return false;
		}

		return true;
	}

	public static class FFile {
		public String size;
		public String name;
		public String date;

		/**
		 * Splits on single spaces, so runs of spaces give empty tokens that the loops skip. Size
		 * is the third non-empty token. The name is the rest of the line from where the token
		 * after the three date parts first appears.
		 */
		public FFile(String s) {
			String[] parts = s.split(" ");

			int i = 1;

			// account for extra spaces
			while (parts[i].length() <= 0) {
				i++;
			}
			i++;
			while (parts[i].length() <= 0) {
				i++;
			}

			size = parts[i];

			// this should be date
			i++;
			date = parts[i];

			// account for spaces
			i++;
			while (parts[i].length() <= 0) {
				i++;
			}
			date = date + " " + parts[i];

			// should be second half of date
			while (parts[i].length() <= 0) {
				i++;
			}
			i++;
			date = date + " " + parts[i];

			// whatever is remaining is the file name
			i++;
			name = s.substring(s.indexOf(parts[i]));
		}
	}

}
