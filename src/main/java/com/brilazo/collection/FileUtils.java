/*
 * Walks a file tree depth-first, either to add up the bytes of every file or to delete everything
 * bottom-up. Both methods accept a plain file as well as a directory.
 */
package com.brilazo.collection;

import java.io.File;

/**
 * Directory size and recursive delete.
 */
public class FileUtils {

	/**
	 * 目录(或文件)的总字节数, 不存在时为0
	 */
	public static long getDirSize(File dir) {
		if (dir == null || !dir.exists()) {
			return 0;
		}
		if (!dir.isDirectory()) {
			return dir.length();
		}
		long size = 0;
		// listFiles gives null on an I/O error or a denied read, and such a directory then counts
		// as 0.
		File[] files = dir.listFiles();
		if (files != null) {
			for (File file : files) {
				size += getDirSize(file);
			}
		}
		return size;
	}

	public static long getDirSize(String path) {
		return getDirSize(new File(path));
	}

	/**
	 * 删除目录及其中全部内容
	 */
	public static boolean deleteDir(String path) {
		return deleteDir(new File(path));
	}

	private static boolean deleteDir(File dir) {
		// Children are deleted first because File.delete fails on a non-empty directory. A failure
		// inside a child is ignored, so only the top-level result is returned.
		File[] files = dir.listFiles();
		if (files != null) {
			for (File file : files) {
				deleteDir(file);
			}
		}
		return dir.delete();
	}
}
