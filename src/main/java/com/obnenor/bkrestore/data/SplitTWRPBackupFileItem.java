package com.obnenor.bkrestore.data;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SplitTWRPBackupFileItem extends BackupFileItem {

	private List<File> files;

	public SplitTWRPBackupFileItem(File f, File[] all_files) {
		super(f);
		init(all_files);
	}

	private void init(File[] all_files) {
		files = new ArrayList<File>();

		// The prefix is the name without its last extension; every file in all_files starting with
		// it counts as a part, e.g. "data.ext4.win000" matches "data.ext4.win001", but not the
		// parts' .md5 and .sha2 files. A name with no dot throws.
		String sname = file.getName().substring(0, file.getName().lastIndexOf("."));
		for (File f : all_files) {
			if (f.getName().startsWith(sname) && !f.getName().endsWith(".md5") && !f.getName().endsWith(".sha2")) {
				files.add(f);
			}
		}
		Collections.sort(files);
	}

	@Override
	public Mode mode() {
		return Mode.TWRP_SPLIT;
	}

	@Override
	public String getName() {
		// Shows the set as one name: "data.ext4.win000" becomes "data.ext4.win".
		return file.getName().substring(0, file.getName().lastIndexOf(".")) + ".win";
	}

	@Override
	public String getSize() {

		long size = 0;
		for (File f : files) {
			size += f.length();
		}
		return formatBytes(size);
	}

	@Override
	public String getPath() {
		// Same joining as the CWM split item but prefixed "||"; a single part returns its plain
		// path.
		if (files.size() != 1) {

			StringBuilder s = new StringBuilder("||");
			for (int i = 0; i < files.size() - 1; i++) {
				s.append(files.get(i).getAbsolutePath() + "\" \"");
			}
			if (files.size() != 0)
				s.append(files.get(files.size() - 1).getAbsolutePath());

			return s.toString();
		}
		return files.get(0).getAbsolutePath();
	}

}
