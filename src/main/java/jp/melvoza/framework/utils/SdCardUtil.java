/*
 * Reports whether external storage is mounted, writable and has more than MIN_AVAILABLE_SIZE
 * kilobytes free.
 */
package jp.melvoza.framework.utils;

import android.os.Environment;
import android.os.StatFs;

import java.io.File;

/**
 * SDカード系のユーティリティクラス.
 */
public class SdCardUtil {
	
	/** 外部ストレージの書き込みの最小サイズ */
	private static final long MIN_AVAILABLE_SIZE = 5000L; // KB

	private SdCardUtil() {
	}
	
	
	/**
	 * sdcardに空き容量があるか入っているかのチェック
	 * @return true:使用可能 false:使用不可能
	 */
	public static boolean isSdAvailable() {

		 boolean isAvailable = false;

		 /* SDの状態を取得 */
		 if ( Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
		 {
			 File sdDir = Environment.getExternalStorageDirectory();

			 if (sdDir.canWrite()) {

				 /* 書き込み可能 */
				 StatFs statFs = new StatFs(sdDir.getAbsolutePath());

				 int blockSize = statFs.getBlockSize();
				 int availableBlocks = statFs.getAvailableBlocks();
				 // Free space in KB: 10240 blocks of 4096 bytes give 10 * 4096 = 40960 KB;
				 // dividing first truncates, so under 1024 free blocks counts as 0.
				 int availableSize = (availableBlocks / 1024) * blockSize;

				 // Exactly 5000 KB free still counts as too little.
				 isAvailable = availableSize > MIN_AVAILABLE_SIZE;

			 } else {

				 /* 書き込み不可能 */

			 }

		 }
		 else
		 {
			 /* 
			  * SDカード非対応など
			  */
		 }

		 return isAvailable;
	}

}
