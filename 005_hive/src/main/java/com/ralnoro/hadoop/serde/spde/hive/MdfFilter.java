package com.ralnoro.hadoop.serde.spde.hive;

import java.io.IOException;

import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.PathFilter;

/**
 * Accepts files named &lt;name&gt;.mdf.*.spds9 (either all lower or all upper case suffixes).
 */
class MdfFilter implements PathFilter {
	private final String filterFirstPart;
	private final FileSystem fs;
	private final int filterPartLen;

	final private static String mdf_u = "MDF.";
	final private static String mdf_l = "mdf.";
	final private static String spds_l = ".spds9";
	final private static String spds_u = ".SPDS9";

	public MdfFilter(String name, FileSystem fs) {
		filterFirstPart = name;
        this.fs = fs;
        filterPartLen = filterFirstPart.length();
	}

	/**
	 * Only regular files are accepted, and an IOException from the file-system check counts as a
	 * rejection.
	 */
	public boolean accept(Path path) {
		try {
			if (!fs.isFile(path)) // ignore directories
				return false;

			String fileName = path.getName();

			// This rejects names without a dot and names that start with one.
			int firstDot = fileName.indexOf('.');
			if (firstDot <= 0) 
				return false;

			int fileNameLen = fileName.length();

			// filename up to first '.' must have length == filterFirstPart
			// and the name prefix must be the same
			// at least 16 more characters must follow the prefix
			if (filterPartLen != firstDot || fileNameLen < filterPartLen + 16)
				return false;

			String fileFirstPart = fileName.substring(0, firstDot);
			// These are the four characters right after the first dot, for example "mdf." in
			// "tbl.mdf.0.0.0.spds9". With a prefix of 3 that name has length 19, the smallest that
			// passes the 16-character check.
			String fileMdfPart = fileName.substring(firstDot+1, firstDot+5);
			// the last six characters hold the possible .spds9 suffix
			String fileSpdsPart = fileName.substring(fileNameLen - 6);

			// The prefix match is case-sensitive. The "mdf." and ".spds9" parts are each checked
			// for case on their own.
			return fileFirstPart.equals(filterFirstPart) && (fileMdfPart.equals(mdf_l) || fileMdfPart.equals(mdf_u))
					&& (fileSpdsPart.equals(spds_l) || fileSpdsPart.equals(spds_u));

		} catch (IOException e) {
			return false;
		}

	}
}
