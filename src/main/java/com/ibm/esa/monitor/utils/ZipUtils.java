package com.ibm.esa.monitor.utils;

import com.ibm.esa.logging.LogFactory;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * <p>
 * A set of utilities to zip and unzip strings, files, and byte arrays.
 * </p>
 */
public class ZipUtils {
	static final long serialVersionUID = 10000;

	private static final String COPYRIGHT =
		"(C) Copyright IBM Corp. 2006.";

	/** the logger to use */
	public static final Logger logger =
		Logger.getLogger(ZipUtils.class.getName());

	/** The "magic" first 2 bytes of a GZIP file */
	public static final int GZIP_MAGIC = 0x8b1f;

	/**
	 * ZipUtils constructor.
	 */
	public ZipUtils() {
		super();
		// The logger is static, so each construction resets its level for every user of this
		// class.
		logger.setLevel(LogFactory.getJavaLogLevel());
	}

	/**
	 * Compress the given byte array into a new byte
	 * array in GZIP format.
	 * @param input the input byte array
	 * @return the compressed byte array
	 * @exception IOException something went wrong in the compression
	 */
	public static byte[] compress(byte[] input) throws IOException {
		ByteArrayOutputStream bs = new ByteArrayOutputStream();
		GZIPOutputStream zos = new GZIPOutputStream(bs);

		// A null input throws NullPointerException here.
		int cnt = input.length;
		zos.write(input, 0, cnt);

		// Closing writes the GZIP trailer; the bytes are taken only after it, so the stream is
		// complete.
		zos.close();

		return bs.toByteArray();
	}

	/**
	 * Compress the contents of a file to another file.  If the directory
	 * of the output file does not exist, it will be created.
	 * @param inputFilename the name of the file to be compressed
	 * @param outputFilename the name of the file to receive the
	 *                       compressed file.
	 * @exception IOException something went wrong -- most probably a bad
	 *                        filename or some permission problem
	 */
	public static void compressFile(String inputFilename, String outputFilename)
		throws IOException {
		if (inputFilename == null || "".equals(inputFilename)) {
			throw new IOException(
				"ZipUtils.compressFile was given no input filename.");
		}
		if (outputFilename == null || "".equals(outputFilename)) {
			throw new IOException(
				"ZipUtils.compressFile was given no output filename.");
		}

		File f = new File(outputFilename);
		String dir = f.getParent();
		// create_dir rejects a null parent, so outputFilename needs a directory part; a bare name
		// such as "out.gz" throws IOException. The directory is created before the input file is
		// opened.
		create_dir(dir);

		doCompress(inputFilename, outputFilename);
	}

	/**
	 * Compress a String into a GZIP byte array, preceded by the length
	 * of the String's bytes. If the String is empty (it has zero length)
	 * or some other failure occurs, null is returned.
	 * 
	 * @param s the String to turn into a byte[] array
	 * @return the byte[] or null
	 */
	public static byte[] stringToByteArray(String s) {
		return stringToByteArray(s, null, true);
	}

	/**
	 * Compress the bytes of a String, optionally encoded with the given
	 * charset and optionally preceded by their length.
	 */
	private static byte[] stringToByteArray(
		String toZip,
		String charsetName,
		boolean writeLen) {

		// An empty string yields null rather than an empty GZIP stream; a null string throws
		// NullPointerException here.
		if (toZip.length() == 0) {
			return null;
		}

		ByteArrayOutputStream bs = null;
		GZIPOutputStream gs = null;
		DataOutputStream ds = null;

		try {
			bs = new ByteArrayOutputStream();
			gs = new GZIPOutputStream(bs);
			ds = new DataOutputStream(gs);

			byte[] buf;
			if (charsetName != null) {
				buf = toZip.getBytes(charsetName);
			} else {
				// Without a charset the platform default is used, which byteArrayToString also
				// decodes with, so both sides need the same default.
				buf = toZip.getBytes();
			}

			// write length header of the toZip bytes
			if (writeLen) {
				// writeInt emits 4 big-endian bytes, which byteArrayToString reads first; for
				// example "abc" gets 0,0,0,3 before its 3 bytes.
				ds.writeInt(buf.length);
			}

			ds.write(buf, 0, buf.length);
			// finish writes the GZIP trailer, so toByteArray below holds a complete stream.
			gs.finish();

			return bs.toByteArray();
		} catch (IOException e) {
			logger.severe(
				"Impossible exception thrown in ZipUtils.stringToByteArray(s,s,b)");
			return null;
		} finally {
			try {
				ds.close();
				gs.close();
				bs.close();
			} catch (IOException e) {
				logger.severe(
					"Couldn't successfully close stream(s) in ZipUtil.stringToByteArray(s,s,b)"
						+ e.toString());
			}
		}
	}

	/**
	 * Unzip a compressed byte array and return the uncompressed result
	 * to a String.
	 * 
	 * @param compressedContents a byte array with the compressed contents
	 * @return the same contents, uncompressed and returned in a String
	 */
	public static String byteArrayToString(byte[] compressedContents) {
		if (compressedContents == null) {
			return "";
		}

		GZIPInputStream gs = null;
		DataInputStream ds = null;
		try {
			gs = new GZIPInputStream(new ByteArrayInputStream(compressedContents));
			ds = new DataInputStream(gs);

			// This expects the layout written by stringToByteArray with the length header.
			// readFully throws EOFException if fewer bytes follow than the header claims.
			int uxbytesSize = ds.readInt();
			byte[] uxbytes = new byte[uxbytesSize];
			ds.readFully(uxbytes);

			return new String(uxbytes);
		} catch (IOException ioe) {
			logger.log(Level.SEVERE, "Problem zipping file: " + ioe.toString());
			return (compressedContents != null) ? new String(compressedContents) : "";
		} finally {
			try {
				if (ds != null) {
					ds.close();
				}
				if (gs != null) {
					gs.close();
				}
			} catch (IOException e) {
				logger.severe(
					"Can't close stream(s) in ZipUtils.byteArrayToString(ba): "
						+ e.toString());
			}
		} //end finally

	}

	/**
	 * Private method for creating a new directory.  If the directory pathname
	 * already exists, the method will return immediately.
	 * @param pathname the name of the directory, possibly hierarchical.  For
	 *                 example, "abc/bef/def".
	 */
	private static void create_dir(String pathname) throws IOException {
		if (pathname == null || "".equals(pathname)) {
			throw new IOException(
				"ZipUtils.create_dir: parent directory pathname is null");
		}

		File pathFile = new File(pathname);
		// An existing directory is accepted as is. If the path exists as a plain file, mkdirs
		// fails and an IOException is thrown.
		if (pathFile.isDirectory()) {
			// directory already exists
			return;
		}

		logger.log(
			Level.FINE,
			"Creating temp directory " + pathname + " in ZipUtils.create_dir");
		boolean success = pathFile.mkdirs();
		if (!success) {
			throw new IOException(
				"ZipUtils.create_dir: Cannot create directory "
					+ pathname
					+ " for output file.");
		}

	}

	/**
	 * This is the method that actually does the compression of
	 * input and output files using GZIP for the compression.
	 */
	private static void doCompress(String inputfile, String zipfile)
		throws IOException {
		BufferedInputStream bis = null;
		GZIPOutputStream zos = null;

		if (inputfile == null) {
			return;
		}

		try {
			logger.log(
				Level.FINE,
				"Compressing " + inputfile + " to " + zipfile);

			bis = new BufferedInputStream(new FileInputStream(inputfile));
			zos = new GZIPOutputStream(new FileOutputStream(new File(zipfile)));

			// 10 * 1024 gives a 10240-byte read buffer.
			int buffersize = 10 * 1024;
			byte buffer[] = new byte[buffersize];
			int cnt;

			// read returns -1 at end of file, which ends the loop.
			while ((cnt = bis.read(buffer)) > 0)
				zos.write(buffer, 0, cnt);
		} finally {
			if (bis != null) {
				bis.close();
			}

			if (zos != null) {
				// Closing the GZIP stream writes its trailer and closes the output file.
				zos.close();
			}
		}
	}
	
	/**
	   * Create a zip archive given a list of {@link File} objects.
	   *
	   * @param zipArchive the zip archive
	   * @param files the list of files
	   *
	   * @throws IOException if an error occurs
	   */
	public static void createZipArchive(File zipArchive, List files) throws IOException {
	    ZipOutputStream out = null;
	    try {
            
            // One buffer is reused for every file.
            byte[] buf = new byte[8192];
	        out = new ZipOutputStream(new FileOutputStream (zipArchive));

    	    // Compress the files
    	    for (int i = 0; i < files.size(); i++) {
    	      // Entries are named by file name only. Two files with the same name from different
    	      // directories make putNextEntry throw a ZipException for the duplicate entry.
    	      FileInputStream in = new FileInputStream((File)files.get(i));
    	      try {
    	        // Add the zip entry
    	        out.putNextEntry (new ZipEntry(((File)files.get(i)).getName()));

    	        // Transfer bytes from the file to the ZIP file
    	        int len;
    	        while ((len = in.read(buf)) > 0) {
    	          out.write (buf, 0, len);
    	        }

    	        // Complete the entry
    	        out.closeEntry();
    	      } finally {
    	        in.close();
    	      }
    	    }

	        // Closing writes the zip central directory, so an IOException from it reaches the
	        // caller.
	        out.close();
	    }
	    finally {
	        if (out != null) {
	            // After an earlier error the stream is still closed, and a second error is ignored.
	            try { out.close(); } catch (IOException e) {}
	        }
	    }
	  }
	
	/**
	 * Tests if a File is gzip-compressed
	 * 
	 * @param file the file to test
	 * @return boolean true if the file is gzip-compressed
	 * @throws IOException if an error occurs
	 */
	public static boolean isGZipFile(File file) throws IOException {
		FileInputStream fis = new FileInputStream(file);
		try {
			// readUShort is little-endian, so the first bytes 0x1f then 0x8b combine to 0x1f |
			// (0x8b << 8) = 0x8b1f, matching GZIP_MAGIC. A file shorter than two bytes throws
			// EOFException instead of returning false.
			int magic = readUShort(fis);
			if (magic == GZIP_MAGIC) {
				return true;
			} else {
				return false;
			}
		} finally {
			if (fis != null) {
				fis.close();
			}
		}
	}
	
	/**
	 * Reads an unsigned short in Intel byte order.
	 * 
	 * @param in the file to read from
	 * @return int the value of the unsigned short
	 * @throws IOException if an exception occurs
	 */
	private static int readUShort(InputStream in) throws IOException {
		int b = readUByte(in);
		// The first byte read is the low byte.
		return b | (readUByte(in) << 8);
	}

	/**
	 * Reads an unsigned byte.
	 * 
	 * @param in the file to read from
	 * @return int the value of the unsigned byte
	 */
	private static int readUByte(InputStream in) throws IOException {
		int b = in.read();
		if (b == -1) {
			throw new EOFException();
		}
		return b;
	}
	
}
