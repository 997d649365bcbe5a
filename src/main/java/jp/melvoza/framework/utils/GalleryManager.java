/*
 * Builds intents for picking an image from a gallery and for cropping it, and checks what comes
 * back. The static helpers turn a pick result into a usable URI or file path. An instance is bound
 * to one output path: its constructor makes the parent directory with a .nomedia marker, every
 * crop intent writes to that path, and the getters read the result from it once cropping has
 * finished.
 */
package jp.melvoza.framework.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * ギャラリーや外部カメラ関連のユーティリティクラス.
 */
public class GalleryManager {

	/** TAG */
	public static final String TAG = "GalleryManager";
	/** DEBUG */
	public static final boolean DEBUG = true;

	/**
	 * .nomedia Fileで、メディアスキャナによる自動取り込みを無効化
	 */
	private static final String NOMEDIA = ".nomedia";
	
	/** トリミング後ファイルパス */
	private final String mFilePath;

	/**
	 * URIからファイルパス文字列を取得する
	 *
	 * @param context 	context
	 * @param uri		ファイルURI
	 *
	 * @return ファイルパス
	 */
	public static String getPathFromUri(Context context, Uri uri) {

		ContentResolver resolver = context.getContentResolver();

		String[] projection = {MediaStore.Images.Media.DATA};
		Cursor cursor = resolver.query(uri, projection, null, null, null);
		try {
			// getColumnIndexOrThrow throws IllegalArgumentException when the provider has no DATA
			// column; the finally block still closes the cursor.
			int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);

			cursor.moveToFirst();
			return cursor.getString(column_index);
		} finally {
			cursor.close();
		}

	}

	/**
	 * ギャラリー呼出しIntentを返す.
	 *
	 * @return	ギャラリーを呼び出すIntent
	 */
	public static Intent callGallery()
	{

	    Intent intent = new Intent();
	    intent.setType("image/*");
	    intent.setAction(Intent.ACTION_GET_CONTENT);

	    return intent;

	}

	/**
	 * ギャラリーIntent実行の返り値Intentから選択された画像URIを取り出す.
	 * URIのスキームがcontentまたはfileで、内容が参照できれば、そのURIを、そうでなければ nullを返す。
	 * @param data 		ギャラリーが返してきたIntent
	 * @param context	context
	 * @return 指定された画像URIのURIクラス、URIが無効ならnull
	 */
	public static Uri getUriFromGallery(final Intent data, final Context context)
	{

		Uri uri = null;

		// The assignment in the condition keeps uri null when data is null or carries no URI, so
		// null is returned.
		if (data != null
			&& (uri = data.getData()) != null)
		{
			if (!"content".equals(uri.getScheme()) && !"file".equals(uri.getScheme()))
			{
				if (DEBUG) {
					Log.d(TAG, "getUriFromGallery scheme is not content or file. uri = " + uri);
				}

				uri = null;
			}
			else if (!isAvailableContents(context.getContentResolver(), uri))
			{
				if (DEBUG) {
					Log.d(TAG, "getUriFromGallery content resolver is not available" + uri);
				}

				uri = null;
			}
			else;

		}

		return uri;

	}

	public GalleryManager(String path) {
		// The directory is made before any crop intent is built so the cropping activity can write
		// there; its result is not kept, so construction succeeds even if it fails.
		mFilePath = path;
		createParentDirectory(new File(mFilePath));
	}
	
	
	/**
	 * 正方形でトリミングするIntentを返す.
	 * @param uri		元々画像
	 * @param width		画像の一辺のサイズ
	 * @return			トリミングIntent
	 */
	public Intent callImageCroppingSquare(Uri uri, int width)
	{
		// Width fills both output sides and the aspect is 1:1; width 300 gives a 300 by 300
		// output.
		return callImageCropping(uri, width, width, 1, 1, true);
	}

	/**
	 * トリミングIntent呼出するIntentを返す.
	 * @param uri		元々画像
	 * @param width		画像横サイズ
	 * @param height	画像縦サイズ
	 * @return			トリミングIntent
	 */
	public Intent callImageCropping(Uri uri, int width, int height)
	{
		// The output size doubles as the aspect; 640 by 480 gives aspectX 640, aspectY 480.
		return callImageCropping(uri, width, height, width, height, true);
	}

	/**
	 * トリミングIntent呼び出すIntentを返す.
	 * @param uri			元々画像のuri
	 * @param width			取得画像の幅
	 * @param height		取得画像の高さ
	 * @param aspectWidth	アスペクト比(横)
	 * @param aspectHeight	アスペクト比(縦)
	 * @param scale			画像を拡大縮小するか
	 * @return	トリミングIntent
	 */
	public Intent callImageCropping(final Uri uri, final int width, final int height, final int aspectWidth, final int aspectHeight, final boolean scale) {
		// All four sizes must be positive; zero or negative values throw before any Intent is
		// built.
		if (uri == null) throw new NullPointerException("uri is null.");

		if(width <= 0) throw new IllegalArgumentException("width > 0");
		if(height <= 0) throw new IllegalArgumentException("height > 0");
		if(aspectWidth <= 0) throw new IllegalArgumentException("aspectX > 0");
		if(aspectHeight <= 0) throw new IllegalArgumentException("aspectY > 0");

		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setData(uri);
		intent.putExtra("outputX", width);
		intent.putExtra("outputY", height);
		intent.putExtra("aspectX", aspectWidth);
		intent.putExtra("aspectY", aspectHeight);
		intent.putExtra("scale", scale );
		// With return-data false the image is not placed in the result Intent; EXTRA_OUTPUT
		// instead sends it to the file at mFilePath, which the getters read.
		intent.putExtra("return-data", false );
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(mFilePath)));

		return intent;  
	}

	/**
	 * トリミング終了後画像を取得する.
	 * @return 画像BitMap
	 */
	public Bitmap getCroppedBitmap() {

		// BitmapFactory.decodeFile returns null when the file is missing or cannot be decoded, for
		// example if cropping was cancelled.
		return BitmapFactory.decodeFile(mFilePath);

	}

	/**
	 * 今回保存した画像のuriを返却する.
	 *
	 * @return uri トリミングした画像の URI
	 */
	public Uri getCroppedImageUri() {

		return Uri.fromFile(new File(mFilePath));
	}

	/**
	 * 今回保存した画像のファイルパスを返却する.
	 */
	public String getCroppedFilePath() {

		return mFilePath;      		

	}
	
	/**
	 * UriのContentが参照できるものかチェックする。
	 * inputStreamのavailableが0より大きいことを条件に参照可能とする。
	 * @param contentResolver	contentResolver
	 * @param uri				チェックするUri
	 * @return	参照可能かどうか
	 */
	private static boolean isAvailableContents(ContentResolver contentResolver, Uri uri)
	{
		boolean result = false;

		InputStream img = null;

		String  methodName = "isAvailableContents";

		try
		{
			img = contentResolver.openInputStream(uri);

			int available = img.available();

			if (0 < available)
			{
				result = true;
			}
			else
			{
				Log.d(methodName, "available is less than or equal 0");
				
				result = false;
			}

		}
		catch(FileNotFoundException fe)
		{
			fe.printStackTrace();
		}
		catch(IOException ioe)
		{
			ioe.printStackTrace();
		}
		finally
		{
			// img stays null when opening threw, so only an opened stream is closed; errors on
			// close are ignored.
			if (img != null)
			{
				try
				{
					img.close();
				}
				catch(IOException ioe) {}
			}
			else;
		}

		return result;
	}

	/**
	 * 指定のfileが属すディレクトリを作成し、.nomediaファイルを置く。既にある場合はtrueを返却する
	 * @param file ファイル
	 * @return boolean ディレクトリが存在するか作成できたかどうか
	 */
	private static final boolean createParentDirectory(File file)
	{
		boolean result = false;

		String methodName = "createParentDirectory";

		if (file == null)
		{
			Log.d(methodName, "file is null");
		}
		else
		{

			File parentDir = file.getParentFile();

			// A bare name such as crop.jpg has no parent, so nothing is created and false is
			// returned.
			if (parentDir == null)
			{
				Log.d(methodName, "cant get parent directory");
			}
			else if(parentDir.exists())
			{
				Log.d(methodName, "parent directory already exists");
				// An existing directory counts as success; no .nomedia file is added to it.
				result = true;
			}
			else
			{

				Log.d(methodName, "mkdirs :"+parentDir.getAbsolutePath());

				if (parentDir.mkdirs())
				{

					File nomedia = new File(parentDir, NOMEDIA);

					if (!nomedia.exists()) {

						try
						{
							// A failure here is only logged; the directory exists, so the result
							// is still true.
							nomedia.createNewFile();
						}
						catch(IOException ioe)
						{
							Log.d(methodName, "Unable to create nomedia file.");
						}
					}
					else;

					result = true;
				}
				else;
			}
		}
		return result;
	}

}
