/*
 * Computes MD5 digests of files, either as a hex string through a third-party MD5 class or as raw
 * bytes through the JDK's MessageDigest, and turns a 16-byte digest into lowercase hex text.
 */
package com.dalretra.gsc.teleporter;

import com.twmacinta.util.MD5;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5Helper {
	
	public static String computeFileMD5String(String strFilePath) throws Exception {
		return MD5.asHex(MD5.getHash(new File(strFilePath)));
	}
	
	public static byte[] computeFileMD5Bytes(String strFilePath) throws IOException {

		byte[] vbResult = null;
		
		try {
		
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			BufferedInputStream bis = new BufferedInputStream(new FileInputStream(strFilePath));
			try {
				// Every byte read through the DigestInputStream updates md5, so draining the
				// stream to -1 hashes the whole file before digest() is taken.
				DigestInputStream dis = new DigestInputStream(bis, md5);
				while (dis.read() != -1);	// read() returns -1 after reading the last byte from the stream
				vbResult = md5.digest();
			} finally {
				bis.close();
			}
			
		} catch (NoSuchAlgorithmException nsa) {
			// This case only prints a message, so the method returns null.
			System.out.println("Unable to create MD5 object.");
		} catch(FileNotFoundException fnf) {
			System.out.printf("%s not found.\n", strFilePath);
			throw fnf;
		} catch(IOException ioe) {
			System.out.printf("IO error occurred while processing %s.\n", strFilePath);
			throw ioe;
		}
		
		return vbResult;
	}
	
	public static String MD5Hash2String(byte[] vbHash) throws Exception {

		if (vbHash.length != 16) throw new Exception("Invalid MD5 hash length.");
		
		String strResult = "";
		
		// Each byte becomes two lowercase hex digits, with negatives taken as unsigned: -1 gives
		// ff and 10 gives 0a, so 16 bytes yield 32 characters.
		for (Byte bb : vbHash) strResult += String.format("%02x", bb);
		
		return strResult;
	}
	
}
