/*
 * Sums the byte lengths of every file under a path, recursively.
 */
package com.dorvonia.xwh.haoxue.util;

import java.io.File;

/**
 * 计算文件夹下所有文件的字节数
 */
public class GetFolderSpaceUtil {
	public static long getFolderSpace(File folder) {
		long space = 0;
		File[] children = folder.listFiles();
		// listFiles is null for a plain file, so its length counts; a missing or unreadable path
		// adds 0.
		if (children == null) {
			return folder.isFile() ? folder.length() : 0;
		}
		for (File child : children) {
			space += getFolderSpace(child);
		}
		return space;
	}
}
