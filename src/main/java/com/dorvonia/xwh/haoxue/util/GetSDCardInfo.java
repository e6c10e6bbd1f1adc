/*
 * Reads the external storage's size through StatFs and returns it in bytes as total, available and
 * used.
 */
package com.dorvonia.xwh.haoxue.util;

import android.os.Environment;
import android.os.StatFs;

/**
 * SD卡空间：[0] 总量，[1] 剩余，[2] 已用，单位字节
 */
public class GetSDCardInfo {
	public static long[] getSdCardInfo() {
		StatFs statFs = new StatFs(Environment.getExternalStorageDirectory().getPath());
		long blockSize = statFs.getBlockSizeLong();
		// Block count times block size, e.g. 1000 blocks of 4096 bytes give 4,096,000 bytes; used
		// is total minus available, so reserved blocks count as used.
		long total = statFs.getBlockCountLong() * blockSize;
		long free = statFs.getAvailableBlocksLong() * blockSize;
		return new long[] { total, free, total - free };
	}
}
