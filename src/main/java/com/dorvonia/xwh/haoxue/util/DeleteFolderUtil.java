/*
 * Deletes a path and everything under it, depth first.
 */
package com.dorvonia.xwh.haoxue.util;

import java.io.File;

/**
 * 删除文件夹及其下所有内容
 */
public class DeleteFolderUtil {
	public static void delFolder(String folderPath) {
		delete(new File(folderPath));
	}

	private static void delete(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				delete(child);
			}
		}
		// Runs only after the children are gone, because File.delete fails on a non-empty
		// directory; its false result is ignored, and a missing path, for which listFiles returns
		// null, does nothing.
		file.delete();
	}
}
