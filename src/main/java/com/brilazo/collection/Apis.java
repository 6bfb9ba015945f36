/*
 * Holds shared string constants for the server hosts and for joining URL parts: separators and the
 * two scheme prefixes.
 */
package com.brilazo.collection;

public class Apis {
	// Constant
	public static final String BASE_HOST = "http://travel-app.example";
	public static final String HOST = "http://travel-app.example/api2";
	public static final String IMAGE_HOST = "http://travel-app.example/image";

	public static final String URL_SEPARATOR = "/";
	public static final String URL_UNDERLINE = "_";
	public static final String HTTP = "http://";
	public static final String HTTPS = "https://";
}
