/*
 * Reads an InputStream to its end into memory in 1024-byte chunks and returns the bytes, or null
 * when reading fails. The stream is closed in both cases.
 */
package com.brilazo.collection;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class StreamUtil{
	public static byte[] readInputStream(InputStream inputStream) {
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(); 
		byte[] buffer = new byte[1024]; 
		int len = 0;  
		try {
			// read returns -1 at the end, and len limits each write to the bytes actually read in
			// that chunk.
			while((len=inputStream.read(buffer)) != -1) { 
				byteArrayOutputStream.write(buffer, 0, len); 
			} 
			return byteArrayOutputStream.toByteArray(); 
		} catch (IOException e) {
			// The finally block runs after either return, closing both streams and ignoring close
			// errors. A null inputStream fails at read with an exception that is not caught.
			return null;
		}finally{
			try {
				byteArrayOutputStream.close();
			} catch (IOException e) {
			}
			if(inputStream != null){
				try {
					inputStream.close();
				} catch (IOException e2) {
				}
			}
		}
	}
}
