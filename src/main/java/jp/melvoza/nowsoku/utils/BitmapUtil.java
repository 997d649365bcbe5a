/*
 * Static helpers that scale, centre-crop, rotate and JPEG-save Android bitmaps, and shrink an
 * image file under a byte limit. resizeAndCrop chains resize and cropBitmap and recycles the
 * scaled intermediate. reduction decodes a file, then repeatedly calls resize and saveImage until
 * a saved copy is small enough. An OutOfMemoryError is caught rather than thrown: it becomes a
 * null result, or the unchanged source in rotate, so callers must check what they get back.
 */
package jp.melvoza.nowsoku.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Environment;
import android.os.StatFs;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;

import jp.melvoza.nowsoku.logic.GATrackerV2;
import jp.melvoza.nowsoku.logic.ImageLogic;

import org.apache.commons.io.IOUtils;

public final class BitmapUtil {
	
	private static final String TAG = BitmapUtil.class.getSimpleName();

	private BitmapUtil() {
		
	}
	
	/**
	 * 画像をリサイズ
	 * @param original
	 * @param resizeWidth
	 * @param resizeHeight
	 * @return
	 */
	public static Bitmap resize(Bitmap original, float resizeWidth, float resizeHeight) {
		// Sizes are truncated toward zero, so 99.9f becomes 99. Both must end up at least 1 for
		// createScaledBitmap.
		int width = (int)resizeWidth;
	    int height = (int)resizeHeight;
	    Bitmap resized = null;
	    try {
	    	resized = Bitmap.createScaledBitmap(original, width, height, true);
	    } catch (OutOfMemoryError oome) {
	    	oome.printStackTrace();
	    }
	    // Null here means the scaled copy could not be allocated, and reduction treats that as
	    // failure.
	    return resized;
	}
	
	
	/**
	 * 指定された長さを基に中心部分をcrop
	 * @param bitmap
	 * @param length
	 * @return
	 */
	public static Bitmap cropBitmap(final Bitmap bitmap, final int length) {
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		// The square's side is the smallest of length, width and height. For example, a 300x200
		// bitmap with length 150 gives side 150, x = 75 and y = 25; with length 500 it gives side
		// 200, x = 50 and y = 0.
		int min = Math.min(length, Math.min(w, h));
		int x = 0;
		int y = 0;
		
		if(w != min) {
			x = (w - min)/2;
		}
		if(h != min) {
			y = (h - min)/2;
		}
		Bitmap result = null;
		try {
			// createBitmap may return the source object itself when the square covers the whole
			// bitmap, which is why resizeAndCrop compares references before recycling.
			result = Bitmap.createBitmap(bitmap, x, y, min, min);
		} catch (OutOfMemoryError oome) {
			oome.printStackTrace();
		}
		return result;
	}
	
	/**
	 * 画像を拡大縮小し、中心からクロップする
	 * @param original
	 * @param length
	 * @return
	 */
	public static Bitmap resizeAndCrop(Bitmap original, int length) {
		int width = original.getWidth();
		int height = original.getHeight();
		// The bitmap is scaled so its shorter side equals length. For example, 400x300 with length
		// 150 gets f = 0.5, is scaled to 200x150, then cropped to 150x150 starting at x = 25.
		int min = Math.min(width, height);
	    float f;
	    if (width == min) {
	        f = (float)length / width;
	    } else {
	        f = (float)length / height;
	    }
	    Bitmap resizeResult = resize(original, width * f, height * f);
	    Bitmap cropResult = cropBitmap(resizeResult, length);
	    if (resizeResult != cropResult) resizeResult.recycle(); //ここでノータイムで開放が必要
	    return cropResult;
	}
	
	/**
	 * 画像を回転
	 * @param srcBitmap
	 * @param degrees
	 * @return
	 */
	public static Bitmap rotate(Bitmap srcBitmap, int degrees) {
		if (degrees == 0 || srcBitmap == null) {
			return srcBitmap;
		}
	    int w = srcBitmap.getWidth();
	    int h = srcBitmap.getHeight();
	    Matrix matrix = new Matrix();
	    // Rotation is about the centre, and createBitmap sizes the output to the rotated bounds,
	    // so 90 degrees swaps width and height.
	    matrix.setRotate(degrees, w / 2f, h / 2f);
	    
		// Starting from the source means an allocation failure returns the unrotated bitmap, so
		// callers must compare references before recycling the source.
		Bitmap result = srcBitmap;
		try {
			result = Bitmap.createBitmap(srcBitmap, 0, 0, w, h, matrix, true);
		} catch (OutOfMemoryError oome) {
			oome.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Bitmapファイルを保存する
	 * @param bitmap
	 * @return
	 * @throws FileNotFoundException
	 */
	public static File saveImage(final Bitmap bitmap) throws FileNotFoundException {
		// The target file comes from ImageLogic, and a FileNotFoundException from opening it goes
		// to the caller.
		File file = ImageLogic.makeEmptyImageFile();
		//画像を保存
        BufferedOutputStream bos = null;
        try {
        	final OutputStream fos = new FileOutputStream(file);
            bos = new BufferedOutputStream(fos, 8192);
            // The image is written as quality-100 JPEG through an 8 KB buffer, and the stream is
            // closed quietly in finally whatever happens.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
            
            //SDカードの空き容量の検査
            String sdcardPath = Environment.getExternalStorageDirectory().getAbsolutePath();
            StatFs stat = new StatFs(sdcardPath);
            // With no free blocks left on external storage, the written file is deleted and null
            // is returned, which reduction reads as failure.
            int sdMemoryLength = stat.getAvailableBlocks();
            if (sdMemoryLength == 0) {
            	if (!file.delete()) {
            		DLog.critical(TAG, "failed to delete file : %s", file.getAbsolutePath());
            	}
            	file = null;
            }
        } finally {
            IOUtils.closeQuietly(bos);
        }
        return file;
	}
	
	/**
	 * 指定された大きさに画像を落とす
	 * @param path
	 * @param fileSize
	 * @return
	 */
	public static String reduction(final String path, final long fileSize) {
		String newFilePath = path;
		//ファイルサイズ計測
		File file = new File(path);
		// Files already below fileSize are left alone and their own path is returned. Otherwise a
		// smaller copy goes to a new file and the source is not overwritten.
		if (org.apache.commons.io.FileUtils.sizeOf(file) >= fileSize) {
			Bitmap resizeBitmap;
			//ファイルサイズを落とす
			final Bitmap original = BitmapFactory.decodeFile(path);
			float resizeWidth = original.getWidth();
			float resizeHeight = original.getHeight();
			try {
				while (true) {
					// Each pass rescales the decoded original to 90% of the previous target, so
					// 1000x800 becomes 900x720, then 810x648, then 729x583. Quality loss therefore
					// does not compound across passes.
					final float multiplyCoefficient = 0.9f;
					resizeWidth = resizeWidth * multiplyCoefficient;
					resizeHeight = resizeHeight * multiplyCoefficient;

					//リサイズする
					resizeBitmap = resize(original, resizeWidth, resizeHeight);
					// resize gives null when memory runs out, and saveImage gives null when storage
					// is full: either fails the reduction.
					if (resizeBitmap == null) {
						newFilePath = null;
						break;
					}
					final File newFile = saveImage(resizeBitmap);
					
					// The scaled bitmap is recycled right after saving, since each pass allocates
					// a fresh one.
					resizeBitmap.recycle();
					if (newFile == null) {
						newFilePath = null;
						break;
					}
					//break
					if (org.apache.commons.io.FileUtils.sizeOf(newFile) < fileSize) {
						newFilePath = newFile.getAbsolutePath();
						break;
					} else {
						// Oversized attempts are deleted so only the final result file remains.
						if (!newFile.delete()) {
							DLog.critical(TAG, "cannot delete file : %s", newFile.getAbsolutePath());
						}
					}
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				GATrackerV2.trackEventHandledExcepton(e);
				newFilePath = null;
			} finally {
				// The decoded original is recycled on every exit path, including errors.
				original.recycle();
			}
		}
		return newFilePath;
	}

}
