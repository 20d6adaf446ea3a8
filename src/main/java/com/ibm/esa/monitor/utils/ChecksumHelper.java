/*
 * Reads a whole file in 8192-byte chunks and feeds it to a java.util.zip Checksum (CRC32 or
 * Adler-32) or to a MessageDigest, returning the checksum value or the digest bytes. The MD5
 * variant also renders its digest as lowercase hex. Both readers check their arguments first and
 * close the stream even on failure, ignoring close errors.
 */
package com.ibm.esa.monitor.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.zip.Adler32;
import java.util.zip.CRC32;
import java.util.zip.Checksum;

/**
 * checksum helper
 */
public class ChecksumHelper {
	
	public static long computeCRC32(File file) throws IOException {
		return computeChecksum(file, new CRC32());
	}
	
	public static long computeAlder32(File file) throws IOException {
		return computeChecksum(file, new Adler32());
	}
	
	/**
	 * digest() resets the MessageDigest, so the same instance can be reused for another file.
	 */
	public static byte[] computeDigest(File file, MessageDigest mdigest) throws IOException {
		if ( file == null )
			throw new IllegalArgumentException( "File is null" );
		if ( mdigest == null )
			throw new IllegalArgumentException( "MessageDigest is null" );
		if( !file.exists() || ! file.isFile() )
			throw new IllegalArgumentException( "Invalid File " + file.getAbsolutePath() );
		
		FileInputStream fis = null;
		int len = 0;
		byte buf[] = new byte[BUFSIZ];
		try {
			fis = new FileInputStream(file);
			while (( len = fis.read(buf) ) > 0 ) {
				mdigest.update(buf, 0, len);
			} // end of reading file
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (Exception e) {
				}
			}
		}
		return mdigest.digest();
	}
	
	public static String computeMD5Checksum( File file ) throws Exception {
		return convert2HexString(computeDigest(file, MessageDigest.getInstance("MD5")));
	}
	
	/**
	 * Adding 0x100 forces three hex digits, and substring(1) drops the leading 1, leaving two
	 * zero-padded digits. For example, 0x0A gives "10a" then "0a", and -1 masks to 0xFF, giving
	 * "1ff" then "ff". A 16-byte MD5 digest thus becomes 32 characters.
	 */
	public static String convert2HexString( byte[] bytes ) {
		StringBuffer sb = new StringBuffer();
		for( int i = 0; i < bytes.length; i++ ) {
			sb.append( Integer.toHexString( 0x0100 + ( bytes[i] & 0x00FF ) ).substring( 1 ) );
		}
		return sb.toString();
	}
	
	/**
	 * The engine is not reset first, so an engine already updated by the caller yields a value
	 * that also covers that earlier data.
	 */
	public static long computeChecksum(File file, Checksum checksumEngine ) throws IOException {
		if ( file == null )
			throw new IllegalArgumentException( "File is null" );
		if ( checksumEngine == null )
			throw new IllegalArgumentException( "checksumEngine is null" );
		if( !file.exists() || ! file.isFile() )
			throw new IllegalArgumentException( "Invalid File " + file.getAbsolutePath() );
		
		FileInputStream fis = null;
		int len = 0;
		byte buf[] = new byte[BUFSIZ];
		try {
			fis = new FileInputStream(file);
			while (( len = fis.read(buf) ) > 0 ) {
				checksumEngine.update(buf, 0, len);
			} // end of reading file
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (Exception e) {
				}
			}
		}
		return checksumEngine.getValue();
	}
	
	private static final String COPYRIGHT = "(C) Copyright Sample Vendor 2006.";
	
	private static int BUFSIZ = 8192;
	
	static final long serialVersionUID = 10000L;
}
