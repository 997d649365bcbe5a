/*
 * Drives a camera capture through MediaStore. callCapture inserts an empty image row and returns
 * an ACTION_IMAGE_CAPTURE intent whose EXTRA_OUTPUT is that row's Uri, kept in mUri. After the
 * camera returns, getUriFromCapture picks mUri if it now holds readable data, otherwise falls back
 * to the Uri in the result intent, while cancelCapture removes the inserted row and any file at
 * the configured path. callCapture must run first, since mUri stays null until then. The
 * constructor prepares the path's parent directory.
 */
package jp.melvoza.framework.utils;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class CameraManager {
	public static final String TAG = "CameraManager";
	public static final boolean DEBUG = true;
	/**
	 * Used for the row title, the parent directory and deletion in cancelCapture; the camera is
	 * pointed at mUri, not at this path.
	 */
	private final String mFilePath;
	private Uri mUri = null;
	private static final String NOMEDIA = ".nomedia";
	
	/**
	 * コンストラクタ
	 * @param path ファイルパス
	 */
	public CameraManager(String path) {
		mFilePath = path;
		createParentDirectory(new File(mFilePath));
	}

	/**
	 * カメラを起動（カメラの撮影結果を指定したURIに保存されるインテントを生成）
	 * @param context Context
	 * @return カメラを起動のインテント
	 */
	public Intent callCapture(Context context) {
		final Intent intent = new Intent();
		intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
        
        File file = new File(mFilePath);

		final ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.TITLE, file.getName());
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");

        // カメラに撮影後の画像の保存先のURIを指定する
        ContentResolver resolver = context.getContentResolver();
        // The row is inserted before launching so the camera has a content Uri to write into; a
        // second callCapture replaces the Uri held here.
        mUri = resolver.insert(
        		MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		if (DEBUG) Log.d(TAG, "callCapture uri = " + mUri);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, mUri);
        return intent;
	}
	
	/**
	 * キャンセル保存候補のユリ
	 * 
	 * @param context Context
	 */
	public void cancelCapture(Context context) {
		// キャンセル時はContentProviderを消す
		deleteImageFromContentResolver(mUri, context);
		
		// Runs after the row deletion, which does nothing when mUri is null, so any file at
		// mFilePath goes too.
		File file = new File(mFilePath);
		if (file != null && file.exists()) {
			file.delete();
		}
	}
	
	/**
	 * カメラを起動の結果からURIを取得
	 * 
	 * @param data Intent
	 * @param context Context
	 * @return URI
	 */
	public Uri getUriFromCapture(Intent data, Context context) {
		Uri uri = null;

		// カメラで撮影したuriが返ってきた場合
		if (mUri != null &&
				(ContentResolver.SCHEME_CONTENT.equals(mUri.getScheme()) || ContentResolver.SCHEME_FILE.equals(mUri.getScheme())) &&
				isAvailableContents(context.getContentResolver(), mUri)) {
			if (DEBUG) Log.d(TAG, "getUriFromCamera mUri = " + mUri);
			// The pre-inserted row counts as the result only with a content or file scheme and at
			// least one readable byte.
			uri = mUri;
		} else {
			// カメラで撮影したuriが返ってこなかった場合
			uri = (data != null) ? data.getData() : null;
			// Fallback for a camera that wrote its own entry: the Uri comes from the result
			// intent, or is null when there is no intent.
			if (DEBUG) Log.d(TAG, "getUriFromCamera data = " + data + " , uri = " + uri);

			if (uri != null && 
					(ContentResolver.SCHEME_CONTENT.equals(uri.getScheme()) || ContentResolver.SCHEME_FILE.equals(uri.getScheme()))
					&& isAvailableContents(context.getContentResolver(), uri)) {
				// The intent supplied its own Uri, so the pre-inserted row is unused;
				// cancelCapture deletes it and the file at mFilePath before this Uri is returned.
				if (DEBUG) Log.d(TAG, "getUriFromCamera data.getData() = " + uri);
				// URIが取得できたため未保存のファイルは削除
				cancelCapture(context);
			} else {
				// uriが取得できなかったため、URIなしで返す
				if (DEBUG) Log.d(TAG, "getUriFromCaputure error. mUri = " + mUri
						+ ", uri  = " + uri);
				// Neither Uri is usable: null is returned and the row at mUri stays in place.
				uri = null;
			}
		}		
		return uri;
	}
	
	/**
	 * 取得したユリ
	 * 
	 * @return取得したユリ
	 */
	public Uri getCapturedImageUri() {
		return mUri;
	}

	/**
	 * 指定したUriのデータをContentResolverから削除する.
	 * 
	 * @param uri Uriオブジェクト
	 * @param context Context
	 */
	private static void deleteImageFromContentResolver(Uri uri, Context context) {
		try {
			if (uri != null && context != null) {
				context.getContentResolver().delete(uri, null, null);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 渡されたUriからContentsが取り出せるかどうか調べる.
	 * 
	 * @param cr ContentResolver
	 * @param uri Uriオブジェクト
	 * @return 取れる:true, 取れない:false
	 */
	private static boolean isAvailableContents(ContentResolver cr, Uri uri) {
        boolean result = false;
		InputStream in = null;
		try {
			in = cr.openInputStream(uri);
			// available() above zero is the test for content; an empty row or a URI that cannot be
			// opened gives false.
			int available = in.available();
			if (available <= 0) {
				result = false;
				if (DEBUG) Log.d(TAG, "isAvailableContents available is less than or equal 0");
			} else {
				result = true;
			}
		} catch (FileNotFoundException e) {
			if (DEBUG) e.printStackTrace();
			result = false;
		} catch (IOException e) {
			if (DEBUG) e.printStackTrace();
			result = false;
		} finally {
			// クローズ
			if (in != null) {
				try { in.close(); } catch(IOException e) {}
			}
		}
		return result;
	}
	
    /**
     * ファイルの親のディレクトリを作成する
     * 
     * 
     * @param file 対象となるファイル
     * @return 作成できたとき、あるいは親ディレクトリが存在する場合にtrue
     */
    private static final boolean createParentDirectory(final File file) {
        boolean status = false;
        if (file == null) {
            Log.d("createParentDirectory", "file is null");
        } else {
        	final File parentFolder = file.getParentFile();
        	if (parentFolder == null) {
                Log.d("createParentDirectory", "cant get parent directory");
        	} else if (parentFolder.exists()) {
                Log.d("createParentDirectory", "parent directory already exists");
        		status = true;
        	} else {
                Log.d("createParentDirectory", "mkdirs :"
                    + parentFolder.getAbsolutePath());
        		// .nomedia is written only into a newly created directory, marking it for the
        		// media scanner to skip; failing to create it is only logged and still returns
        		// true.
        		if (parentFolder.mkdirs()) {
        		    File noMedia = new File(parentFolder, NOMEDIA);
        		    if (!noMedia.exists()) {
        		        try {
        		            noMedia.createNewFile();
        		        } catch (IOException e) {
                            Log.d("createParentDirectory", "Unable to create nomedia file.");
        		            
        		        }
        		    }
        			status = true;
        		}
        	}
        }
        
        return status;
    }
}
