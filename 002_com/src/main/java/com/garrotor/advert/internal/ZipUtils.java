/*
 * Packs a list of files into one flat zip archive and unpacks an archive into a directory,
 * streaming bytes in both directions. Failures are reported only through a return value or the
 * log.
 */
package com.garrotor.advert.internal;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class ZipUtils {

	/**
	 * Size of both the read chunk and the input stream buffer used when packing: 80 KB.
	 */
	private static final int BUFFER_SIZE = 80*1024;

	/**
	 * Function for zip compress a bunch of files
	 *
	 * @param files - Files that will be zipped
	 * @param zipFile - Name of the zip file that will be created
	 * @return boolean If operation succeded
	 */
	public static boolean zipFiles(String[] files, String zipFile){

		// Each entry is named by the part after the last forward slash, so folders are dropped;
		// two files with the same name give a duplicate entry, which ZipOutputStream rejects, and
		// the whole call then returns false.
		BufferedInputStream origin = null;
		boolean success = false;

		try {

			// Check if path of zipfile exists, create if not
			File newPath = new File(zipFile);
			File parentPath = newPath.getParentFile();
			if (!parentPath.exists()){
				parentPath.mkdirs();
			}

			// Output
			FileOutputStream dest = null;
			dest = new FileOutputStream(zipFile);
			ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(dest));

			// Data of file
			byte data[] = new byte[BUFFER_SIZE];

			// Add all files
			for(int i = 0; i < files.length; i++) {

				AdLog.debug("Compress", "Adding: " + files[i]);

				// Read file
				FileInputStream fi = null;
				fi = new FileInputStream(files[i]);
				origin = new BufferedInputStream(fi, BUFFER_SIZE);

				// Zip on out
				ZipEntry entry = new ZipEntry(files[i].substring(files[i].lastIndexOf("/") + 1));
				out.putNextEntry(entry);
				int count;

				while((count = origin.read(data, 0, BUFFER_SIZE)) != -1) {
					out.write(data, 0, count);
				}

				// Close file
				origin.close();
			}

			// Close out
			out.close()	;
			// Set only after the archive is closed, so any earlier exception leaves the result
			// false.
			success = true;

		} catch (Exception e) {
			e.printStackTrace();
		}

		return success;
	}

	/**
	 * Decompress a zip file
	 *
	 * @param zipFile - Complete name of zip file
	 * @param location - Complete path where files will be decompressed
	 */
	public static void unzip(String zipFile, String location) {

		// Create destination path
		_dirChecker(location);

		// Stream
		FileInputStream fin = null;
		// Location is joined to entry names by plain concatenation, so it must end with a
		// separator; "/d/" plus "a/b.txt" gives "/d/a/b.txt".
		ZipInputStream zin = null;

		try {
			// Set Stream
			fin = new FileInputStream(zipFile);
			zin = new ZipInputStream(fin);

			ZipEntry ze = null;

			// While has a new entry
			while ((ze = zin.getNextEntry()) != null) {

				// Skip entries that point outside of the destination path
				if (!_isEntryNameInside(ze.getName())) {
					AdLog.debug("Unzip", "Skipping entry: " + ze.getName());
					continue;
				}

				// Create folder
				if(ze.isDirectory()){
					_dirChecker(location + ze.getName());

				// If is a file
				}else{
					// Parent folders are created for file entries because an archive need not list
					// its directory entries before their files.
					String parentDir = new File(location + ze.getName()).getParent();
					if (parentDir != null) {
						_dirChecker(parentDir);
					}
					FileOutputStream fout = new FileOutputStream(location + ze.getName());

					// Get byte to byte from zipfile on out file
					int c = zin.read();
					while(c != -1){

						fout.write(c);
						c = zin.read();
					}

					// Close
					zin.closeEntry();
					fout.close();
				}
			}

			// Close the zipfile
			zin.close();

		} catch (Exception e) {
			// Errors are only logged, so the caller gets no signal, and files written before the
			// failure stay on disk.
			AdLog.debug("Unzip", e);
		}
	}

	/**
	 * Check if folder exists, if not it is created
	 *
	 * @param dir - Path that will be created
	 */
	private static void _dirChecker(String dir) {

		File f = new File(dir);

		// mkdirs also creates any missing parents; an existing directory is left alone.
		if(!f.isDirectory()) {
			f.mkdirs();
		}
	}

	/**
	 * Check that an entry name has no parent directory segments
	 *
	 * @param name - Name of the zip entry
	 * @return boolean If entry stays inside the destination path
	 */
	private static boolean _isEntryNameInside(String name) {
		// Splits on both forward and back slashes, so "a\..\b" is refused as well as "../b"; a
		// name like "..a" passes, because only an exact ".." segment counts.
		for (String part : name.split("[/\\\\]")) {
			if (part.equals("..")) {
				return false;
			}
		}
		return true;
	}
}
