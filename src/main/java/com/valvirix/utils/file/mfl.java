package com.valvirix.utils.file;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.PathMatcher;
import java.nio.file.Paths;
import java.util.Arrays;

/**
 * Static file helpers: write, list by mask, delete.
 */
public class mfl {

	/**
	 * Creates missing parent folders. With overwrite the file is replaced; otherwise what is there
	 * is kept and a line of the separator character is appended before the data.
	 */
	public static void write(String fileName, byte[] data, char separator, boolean overwrite) throws IOException {
		File f = new File(fileName);
		if (f.getParentFile() != null) {
			f.getParentFile().mkdirs();
		}
		try (FileOutputStream fos = new FileOutputStream(f, !overwrite)) {
			if (!overwrite) {
				char[] line = new char[80];
				Arrays.fill(line, separator);
				fos.write(("\n" + new String(line) + "\n").getBytes());
			}
			fos.write(data);
		}
	}

	/**
	 * Names of the files in dir that match a mask such as "*.exe"; null when dir is not a folder.
	 */
	public static String[] list(String dir, String mask) {
		PathMatcher matcher = FileSystems.getDefault().getPathMatcher("glob:" + mask);
		return new File(dir).list((d, name) -> new File(d, name).isFile() && matcher.matches(Paths.get(name)));
	}

	public static boolean del(String fileName) {
		return new File(fileName).delete();
	}
}
