/*
 * Copies one stream into another through a fixed buffer until the input ends, and sums the byte
 * length of a file or, recursively, of every file under a directory.
 */
package fr.galvirio.flegtWatch.app.utils.io;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class IOTools {

	/**
	 * 64ko buffer size
	 */
	public static void copy(InputStream input, OutputStream output) throws IOException {
		copy(input, output, 0x10000);
	}

	/**
	 * Each pass writes only the readByte bytes just filled, so a short last read copies no stale
	 * bytes; neither stream is closed here.
	 */
	public static void copy(InputStream input, OutputStream output, int bufferSize) throws IOException {
		byte[] buffer = new byte[bufferSize];
		int readByte = input.read(buffer);
		while (readByte >= 0) {
			output.write(buffer, 0, readByte);
			readByte = input.read(buffer);
		}
	}
	
	public static long getLength(File f){
		long size = 0;
		if (f.isDirectory()) {
			for (File subfile : f.listFiles()) {
				size += getLength(subfile);
			}
		} else {
			size = f.length();
		}
		return size;
	}

}
