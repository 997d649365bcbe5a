/*
 * A SQLite helper stores sets of stamp images by name, one row per name, with up to four PNG
 * blobs, the download time, the server's last-modified value and a sort index. freeDataDownload
 * drives the main path: it reads the server's Last-Modified header for the stamp's info.json and
 * compares it with the stored value. If they match, it only syncs the sort index; otherwise it
 * downloads each image listed and writes them through addData. The data methods each open and
 * close their own database handle and catch exceptions, reporting failure as -1, null, false or an
 * empty list where they return anything. The ...FromDB methods simply delegate.
 */
package jp.melvoza.imagelib.grafitti.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;

public class DataDB extends SQLiteOpenHelper {

    /**
     * コンストラクタ(DB名はDB_melvoza_imagelib_stamp)
     * @param context Context
     */
    public DataDB(Context context) {
        // The database is version 2. An existing database with an older version goes through
        // onUpgrade, which drops all stored rows.
        super(context, "DB_melvoza_imagelib_stamp", null, 2);
    }

    /**
     * @see  SQLiteOpenHelperクラスを継承時
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
    	 try{
    		// name has no unique constraint. addData keeps one row per name by querying before it
    		// inserts. If the statement fails, the exception is swallowed, so later queries throw
    		// and their methods return their failure values.
    		String sql = "create table " + TABLENAME + " (";
    	
    		sql += ID + " integer primary key autoincrement, ";
    		sql += NAME + " text not null, ";
    		// This creates exactly four image slots, data0 to data3, so addData accepts at most
    		// four bitmaps and getData's scale must be 0 to 3.
    		for(byte counter = 0; counter < 4; counter++){
    			sql += DATA + counter + " blob, ";
    		}
    		sql += DATA_DOWNLOAD_DATE + " text, ";
    		sql += SERVER_DATA_DATE + " text, ";
    		sql += SORT_INDEX + " integer)";
    		
    		db.execSQL(sql);
    	}catch(Exception e){}
    }
    
    /**
     * @see  SQLiteOpenHelperクラスを継承時
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    	// The table is dropped and rebuilt whatever the old and new versions are, so all
    	// downloaded stamps must be fetched again.
    	String sql = "drop table if exists " + TABLENAME;
    	db.execSQL(sql);
        this.onCreate(db);
    }
    
    /**
     * 情報の追加
     * @param name 画像の名前
     * @param bitmap ビットマップの配列
     * @param server_data_date 画像の最終更新日(サーバ側)
     * @param sort_index ソート順を決めるためのindex
     * @return 失敗 -1 成功 それ以外
     */
    public long addData(String name, Bitmap[] bitmap,
                        long server_data_date, int sort_index) {
    	// Arrays with 0 or more than 4 bitmaps are rejected before the database is opened.
    	if(bitmap.length < 1 || bitmap.length > 4) return -1;//ビットマップの数が1〜4でない場合は失敗
        long result = -1;
    	SQLiteDatabase db = null;
    	Cursor cs = null;
    	ContentValues cv = null;
        ByteArrayOutputStream bos = null;
    	try {
    		db = getWritableDatabase();
    		cv = new ContentValues();
            //ContentValuesの設定
    		cv.put(NAME, name);
    		// Slots beyond the array are set to NULL explicitly. This way an update that replaces
    		// four images with two also clears data2 and data3.
    		for(byte counter = 0; counter < 4; counter++){
    			if(counter >= bitmap.length){
    				cv.putNull(DATA + counter);
    			}else{
    				bos = new ByteArrayOutputStream();
                    // PNG is lossless, so the quality value 100 has no effect. A null element
                    // makes this line throw NullPointerException, which is caught below and gives
                    // -1.
                    bitmap[counter].compress(Bitmap.CompressFormat.PNG, 100, bos);
                    cv.put(DATA + counter, bos.toByteArray()); 
                    IOUtils.closeQuietly(bos);
                    bos = null;
    			}
    		}
    		// Times are stored as decimal strings of epoch milliseconds. The getters read them
    		// back with Cursor.getLong, which lets SQLite convert the text.
    		cv.put(DATA_DOWNLOAD_DATE, String.valueOf(System.currentTimeMillis()));
    		cv.put(SERVER_DATA_DATE, String.valueOf(server_data_date));
    		cv.put(SORT_INDEX, sort_index);
    		
    		// An existing row with the name is updated and otherwise a new row is inserted. update
    		// returns the number of rows changed, and insert returns the new row id or -1, so any
    		// value of 0 or more counts as success.
    		cs = db.query(TABLENAME, new String[] {NAME}, NAME + " = ?", new String[] {name}, null, null, null);
    	
    		if(cs.moveToFirst()){
    			result = db.update(TABLENAME, cv, NAME + " = ?", new String[] {name});
    		}else{
    			result = db.insert(TABLENAME, null, cv);
    	   	}

        }catch(Exception e){
        	// Any exception, including one from compress, makes the method return -1.
        	result = -1;
        }finally{
	    	if(cs != null) cs.close();
	    	if(db != null) db.close();
	        if(cv != null) cv.clear();
            if(bos != null) IOUtils.closeQuietly(bos);
        }
    	return result;
    }

    /**
     * ソートインデックスのみ更新
     * @param name 画像の名前
     * @param sort_index ソート順を決めるためのindex
     * @return 失敗の場合 -1
     * 0以上----成功した場合に更新した行数
     */
    public long updateOnlySortIndex(String name, int sort_index){
        long result = -1;
        SQLiteDatabase db = null;
        ContentValues cv = null;
        Cursor cs = null;

        try{
            db = getWritableDatabase();
            cv = new ContentValues();

            cv.put(SORT_INDEX, sort_index);
            // The result is the number of rows changed. It is 0, not -1, when no row has this
            // name.
            result = db.update(TABLENAME, cv, NAME + " = ?", new String[] {name});

        }catch(Exception e){
            result = -1;
        }finally{
            if(cs != null) cs.close();
            if(cv != null) cv.clear();
            if(db != null) db.close();
        }
        return result;
    }

    /**
     * 画像データの取得
     * @param name 画像の名前
     * @param scale どの画像データか
     * @return 失敗の場合null 成功の場合そのbitmap
     */
    public Bitmap getData(String name, int scale) {
        Bitmap returnBitmap = null;
        SQLiteDatabase db = null;
        Cursor cs = null;
	    try {
	    	db = getReadableDatabase();
  
    	    // scale picks the column data<scale>. A value outside 0 to 3 names a column that does
    	    // not exist, so the query throws and the method returns null.
    	    cs = db.query(TABLENAME, 
                new String[] {NAME, DATA + scale}, 
                NAME + " = ?", new String[] {name}, null, null, null);
    
    	    if(cs.moveToFirst()){
    		    byte []bArray = cs.getBlob(cs.getColumnIndex(DATA + scale));
    		    // A slot left empty by addData holds NULL, so asking for it returns null just like
    		    // a failure.
    		    if(bArray == null){
    		    	returnBitmap = null;
    	        }else{
    	            // decodeByteArray returns null for bytes it cannot decode.
    	            returnBitmap = BitmapFactory.decodeByteArray(bArray, 0, bArray.length);
    	        }  
    	    }

	    }catch(Exception e){
	    	returnBitmap = null;
	    }finally{
	    	if(cs != null) cs.close();
	    	if(db != null) db.close();
	    }
        return returnBitmap;
    }
 
    /**
     * 画像をダウンロードした時間を取得する
     * @param name 画像の名前
     * @return 失敗の場合-1 成功の場合1970/1/1からの経過ミリ秒数
     */
    public long getDataDownloadDate(String name){
    	// The method returns -1 both when no row has the name and when the query fails.
    	long returnValue = -1;
    	SQLiteDatabase db = null;
    	Cursor cs = null;
        try {
        	db =getReadableDatabase();
        	cs = db.query(TABLENAME, 
                new String[] {NAME, DATA_DOWNLOAD_DATE}, 
                NAME + " = ?", new String[] {name}, null, null, null);
        	if(cs.moveToFirst()){
        		returnValue = cs.getLong(cs.getColumnIndex(DATA_DOWNLOAD_DATE));
        	}
        }catch(Exception e){
        	returnValue = -1;
        }finally{
        	if(cs != null) cs.close();
        	if(db != null) db.close();
        }
        return returnValue;
    }
    
    /**
     * サーバ上の画像の最終更新日を取得する
     * @param name 画像の名前
     * @return 失敗の場合-1 成功の場合1970/1/1からの経過ミリ秒数
     */
    public long getServerDataDate(String name){
    	long returnValue = -1;
    	SQLiteDatabase db = null;
    	Cursor cs = null;
        try {
        	db =getReadableDatabase();
        	cs = db.query(TABLENAME,
                new String[] {NAME, SERVER_DATA_DATE}, 
                NAME + " = ?", new String[] {name}, null, null, null);
        	if(cs.moveToFirst()){
        		// This holds the Last-Modified value that freeDataDownload last stored. For a name
        		// with no row it returns -1, which forces a full download there.
        		returnValue = cs.getLong(cs.getColumnIndex(SERVER_DATA_DATE));
        	}
        }catch(Exception e){
        	returnValue = -1;
        }finally{
        	if(cs != null) cs.close();
        	if(db != null) db.close();
        }
        return returnValue;
    }

    /**
     * ソートインデックスを取得
     * @param name 画像の名前
     * @return ソートインデックス -1だったら失敗
     */
    public int getSortIndex(String name){
        int sortIndex = -1;
    	SQLiteDatabase db = null;
    	Cursor cs = null;
    	try {
    		db =getReadableDatabase();
    		cs = db.query(TABLENAME,
                new String[] {NAME, SORT_INDEX}, 
                NAME + " = ?", new String[] {name}, null, null, null);
    
    		if(cs.moveToFirst()){
    			// A name with no row gives the -1 initial value.
    			sortIndex = cs.getInt(cs.getColumnIndex(SORT_INDEX));
    		}
    	}catch(Exception e){
    		sortIndex = -1;
    	}finally{
    		if(cs != null) cs.close();
    		if(db != null) db.close();
    	}
        return sortIndex;	
    }
    
    /**
     * データベースにある全ての画像の名前をArrayListに入れて返す
     * @return 画像の名前
     */
    public ArrayList<String> getAllStampName(){
        // Names come back in SQLite's row order, because there is no ORDER BY. If an exception
        // occurs partway, the names read so far are still returned.
        ArrayList<String> returnList = new ArrayList<>(0);
        SQLiteDatabase db = null;
        Cursor cs = null;
        try{
            db = getReadableDatabase();
            cs = db.query(TABLENAME, new String[]{NAME}, null, null, null, null, null);

            boolean Completed = cs.moveToFirst();
            while(Completed){
            	returnList.add(cs.getString(cs.getColumnIndex(NAME)));
            	Completed = cs.moveToNext();
            }

            return returnList;
        }catch(Exception e){}
        finally{
        	if(cs != null) cs.close();
        	if(db != null) db.close();
        }
        return returnList;
    }

    /**
     * stampの画像をダウンロードする.
     * @param downloadURL ダウンロードしてくるURL
     * @param pathName ダウンロードして画像を取得して来る子フォルダの名前
     * @param sortIndex ソートするときの順番
     * @param Timeout ダウンロードのタイムアウト
     * @return -2----URLの取得または接続に失敗 -1----ダウンロードまたは保存に失敗 0----更新なし 1----ダウンロードして保存した
     */
    public byte freeDataDownload(String downloadURL, String pathName, int sortIndex, int Timeout){

        //定数の宣言
        final byte RETRY = 3;

        //各インスタンスの宣言
        byte counter = 0;

        // A value of 0 means "not yet obtained" for the header loop below.
        // URLConnection.getLastModified also returns 0 when the header is missing, which ends in
        // -2.
        long ServerLastModified = 0;
        int num = -1;

        /*
	     ==ダウンロードするデータの構成==
	    info.json・・・画像が何枚あるかのデータ
	    data0.png, data1.png, ...・・・画像データ
         */

        URLConnection connection = null;

        //URLの取得
        URL url = null;//インフォファイルのURL
        URL imageURL;//画像ファイルのURL
        // new URL only throws for a malformed string, and the string is the same on each pass. The
        // base needs a trailing slash: base "b/" and name "cat" give "b/stamp/cat/info.json".
        while((counter < RETRY) && (url == null)){
            try{
                url = new URL(downloadURL + "stamp/" + pathName + "/info.json");
                break;
            }catch(Exception e){
                url = null;
                counter++;
            }
        }
        // -2 means the URL could not be built or the connection could not be set up.
        if(url == null){
            return -2;
        }

        //ネットワークからデータをダウンロードして来るクラス
        InputStream is = null;
        //ダウンロードしたデータを文字列で受け取るクラス
        BufferedReader br = null;
        //インフォファイルをいったん文字列で受け取るクラス
        String infoJSONString = "";

        //最終更新日を取得するのに必要
        long oldDataDate;//前登録したときの日

            //接続する
            counter = 0;
            // openConnection only creates the connection object. Network access first happens when
            // getLastModified reads the header.
            while((counter < RETRY) && (connection == null)){
                try{
                    connection = url.openConnection();
                    break;
                }catch(Exception e){
                    connection = null;
                    counter++;
                }
            }
            if(connection == null){
                return -2;
            }
                // The read timeout is in milliseconds, and 0 means wait without limit.
                connection.setReadTimeout(Timeout);

                // For a name not yet stored this is -1, so the equality test below fails and a
                // full download follows.
                oldDataDate = getServerDataDate(pathName);//前に登録したときのサーバ上の最終更新日を取得する

                //ダウンロードする前に、サーバ側の最終更新日を取得する
                counter = 0;
                // counter also rises on success, so getLastModified is called at most three times
                // on the same connection, stopping early once it returns a nonzero value.
                while((counter < RETRY) && (ServerLastModified == 0)){
                    try{
                        ServerLastModified = connection.getLastModified();
                        counter++;
                    }catch(Exception e){
                        ServerLastModified = 0;
                        counter++;
                    }
                }
                if(ServerLastModified == 0){
                    return -2;
                }

                // An unchanged timestamp means the stored images are current, so no image is
                // fetched and the method returns 0.
                if(ServerLastModified == oldDataDate){//今のサーバ上の最終更新日が前登録したときの最終更新日と変わっていなかったら、それ以上する必要なし

                    //ソート順が変わっていないか確認する
                    if( sortIndex != getSortIndex(pathName)){
                    	// The update's result is not checked, and 0 is returned either way.
                    	updateOnlySortIndex(pathName, sortIndex);//ソート順が変わっていたら書き換える
                    }
                    return 0;
                }

                //ファイルが最終更新日が変わっていたら丸ごとダウンロード開始
                counter = 0;
                // The connection from above is used only for its header; the body is fetched again
                // through a new connection with the same read timeout.
                while((counter < RETRY) && (br == null)){
                    try{
                        connection = url.openConnection();
                        connection.setReadTimeout(Timeout);
                        is = connection.getInputStream();
                        br = new BufferedReader(new InputStreamReader(is));
                        break;
                    }catch(Exception e){
                        br = null;
                        counter++;
                        // is is non-null here only when getInputStream succeeded but building the
                        // reader failed, so the open stream is closed before the next try.
                        if(is != null){
                            IOUtils.closeQuietly(is);
                            is = null;
                        }
                    }
                }

                // A body failure returns -1, not -2, because the header request already succeeded.
                if(br == null){
                    return -1;
                }

                counter = 0;
                String line = "";
                // Lines are joined without separators, which JSON tolerates between tokens. The
                // loop ends at end of stream when readLine returns null, or after three
                // IOExceptions.
                while((counter < RETRY) && (line != null)){
                    try{
                        line = "";
                        line = br.readLine();
                        if(line != null) infoJSONString += line;
                    }catch(Exception e){
                        counter++;
                    }
                }
                if(br != null) IOUtils.closeQuietly(br);
                if(is != null) IOUtils.closeQuietly(is);

                //Jsonオブジェクトにいったんぶち込む
                if(infoJSONString.equals("")){
                    // An empty body counts as a download failure.
                    return -1;
                }

                counter = 0;
                num = -1;
                while((counter < RETRY) && (num == -1)){
                    try{
                        JSONObject json = new JSONObject(infoJSONString);
                        // info.json must be an object with an integer "num". For example,
                        // {"num":3} leads to fetching data0.png to data2.png. A missing key or a
                        // num of -1 ends in -1.
                        num = json.getInt("num");
                        break;
                    }catch(Exception e){
                        num = -1;
                        counter++;
                    }
                }

                if(num == -1){
                    return -1;
                }

                //存在する画像データを1枚ずつダウンロードしてくる
                Bitmap downloadBitmap[] = new Bitmap[num];
                // The images are stored through addData, which takes only 1 to 4 bitmaps. So num 0
                // or num above 4 gets through the download but fails at the write and returns -1.
                for(byte imageIndex = 0; imageIndex < num; imageIndex++){
                    counter = 0;
                    imageURL = null;

                    //URLの取得
                    while((counter < RETRY) && (imageURL == null)){
                        try{
                            // Image URLs follow the pattern <base>stamp/<name>/data<i>.png.
                            imageURL = new URL(downloadURL + "stamp/" + pathName + "/data" + imageIndex + ".png");
                            break;
                        }catch(Exception e){
                            imageURL = null;
                            counter++;
                        }
                    }
                    if(imageURL == null){
                        //ダウンロードできなかった場合は途中までの画像をデータベースに書き込まないので、
                        //今までダウンロードしてきた画像があったらここでリサイクルする
                        for(byte i = 0; i < imageIndex; i++){
                            if(downloadBitmap[i] != null) {
                                downloadBitmap[i].recycle();
                                downloadBitmap[i] = null;
                            }
                        }
                        return -2;
                    }

                    //接続する
                    counter = 0;
                    connection = null;
                    while((counter < RETRY) && (connection == null)){
                        try{
                            connection = imageURL.openConnection();
                            break;
                        }catch(Exception e){
                            connection = null;
                            counter++;
                        }
                    }
                    if(connection == null){
                        //リサイクルコーナー
                        for(byte i = 0; i < imageIndex; i++){
                            if(downloadBitmap[i] != null) {
                                downloadBitmap[i].recycle();
                                downloadBitmap[i] = null;
                            }
                        }
                        return -2;
                    }

                    // Image connections get a connect timeout, while the info.json body connection
                    // above got a read timeout.
                    connection.setConnectTimeout(Timeout);

                    //接続
                    is = null;
                    counter = 0;
                    // getInputStream makes the actual connection. A failure is retried on the same
                    // connection object up to three times.
                    while((counter < RETRY) && (is == null)){
                        try{
                            is = connection.getInputStream();
                        }catch(Exception e){
                            is = null;
                            counter++;
                        }
                    }

                    if(is == null){
                        //リサイクルコーナー
                        for(byte i = 0; i < imageIndex; i++){
                            if(downloadBitmap[i] != null) {
                                downloadBitmap[i].recycle();
                                downloadBitmap[i] = null;
                            }
                        }
                        return -1;
                    }

                    counter = 0;
                    while((counter < RETRY) && (downloadBitmap[imageIndex] == null)){
                        try{
                            // break runs even when decodeStream returns null for data it cannot
                            // decode. A null result therefore ends this loop after one try and
                            // leads to -1 below.
                            downloadBitmap[imageIndex] = BitmapFactory.decodeStream(is);
                            break;
                        }catch(Exception e){
                            downloadBitmap[imageIndex] = null;
                            counter++;
                        }
                    }

                    // The stream is closed before the null check, so it is closed on both the
                    // success and the failure path.
                    IOUtils.closeQuietly(is);
                    if(downloadBitmap[imageIndex] == null){
                        //リサイクルコーナー
                        for(byte i = 0; i < imageIndex; i++){
                            if(downloadBitmap[i] != null) {
                                downloadBitmap[i].recycle();
                                downloadBitmap[i] = null;
                            }
                        }
                        return -1;
                    }
                }

                long returnLong = -1;
                byte outCounter = 0;
                // The write is tried up to ten times. Any result above -1 (a row id or an
                // updated-row count) counts as stored.
                while((outCounter < 10) && (returnLong == -1)){
                	returnLong = addData(pathName, downloadBitmap, ServerLastModified, sortIndex);
                	if(returnLong > -1) break;
                	outCounter++;
                }

                //写真をリサイクルして終了
                for(byte i = 0; i < num; i++){
                    // addData has already turned each bitmap into PNG bytes, so the decoded
                    // bitmaps are no longer needed once it returns.
                    if(downloadBitmap[i] != null) {
                        downloadBitmap[i].recycle();
                        downloadBitmap[i] = null;
                    }
                }
                if(returnLong == -1) return -1;//データベースへの書き込みに失敗

        // 1 means new images were downloaded and saved.
        return 1;
    }
    
    /**
     * DBから画像データをもらう
     * @param name 画像の名前
     * @param scale どの画像データか
     * @return 失敗の場合null 成功の場合そのbitmap
     */
    public Bitmap getDataFromDB(String name, int scale){
    	return getData(name, scale);
    }

    /**
     * mImageNameListに画像名を追加する
     * @param name 画像名
     */
    public void addStampNameToListFromDB(String name, int sort_id){
        addStampNameToList(name, sort_id);
    }

    /**
     * 画像をダウンロードした時間を取得する
     * @return 失敗の場合-1 成功の場合1970/1/1からの経過ミリ秒数
     */
    public long getDataDownloadDateFromDB(String name){
    	return getDataDownloadDate(name);
    }
    
    /**
     * ソートインデックスを取得
     * @return ソートインデックス -1だったら失敗
     */
    public int getSortIndexFromDB(String name){
    	return getSortIndex(name);
    }
    
    /**
     * データベースにある全ての画像の名前をArrayListに入れて返す
     * @return 画像の名前
     */
    public ArrayList<String> getAllStampNameFormDB(){
    	return this.getAllStampName();
    }
    
    /**
     * DBの全データを削除するモジュール
     */
    public void deleteAllDataFromDB(){
    	deleteAllData();
    }
    
    /**
     * DBの使用していないデータを削除するモジュール
     * @param nameArrayList 使用しているデータ名のArrayList
     */
    public void deleteNotUsingDataFromDB(ArrayList<String> nameArrayList){
    	deleteNotUsingData(nameArrayList);
    }

    /**
     * stampNameListへ新しく追加
     * @param pName 追加する画像の名前
     */
    public void addStampNameToList(String pName, int pSortIndex) {

    }
   
    /**
     * DB全データの削除
     * @return true 成功 false 失敗
     */
    public boolean deleteAllData(){
    	SQLiteDatabase db = null;
    	try{
    		db = getWritableDatabase();
    		// The condition matches every autoincrement id. The method returns false both on error
    		// and when the table was already empty, because 0 rows are deleted in that case.
    		long result = db.delete(TABLENAME, ID + " >= 0", null);
    		if(result <= 0) return false;
    		else return true;
    		
    	}catch(Exception e){
    		
    	}finally{
    		if(db != null) db.close();
    	}
    	return false;
    }
 
    /**
     * 使用していない画像データの削除
     * @param nameArrayList 使用している画像の名前のArrayList
     */
    public void deleteNotUsingData(ArrayList<String> nameArrayList){//nullの時はすべて削除
        // A null or empty list means no name is in use, so every row is deleted.
        if(nameArrayList == null){
            deleteAllData();
            return;
        }
        if(nameArrayList.size() == 0){
            deleteAllData();
            return;
        }

    	ArrayList<Integer> deleteIdArrayList = new ArrayList<>(0);
    	SQLiteDatabase db = null;
    	Cursor cs = null;
        try{
        db = getWritableDatabase();

	    	// Ids to remove are collected first and deleted after the scan, so no row is removed
	    	// while the cursor is still reading.
	    	cs = db.query(TABLENAME, new String[] {ID, NAME}, null, null, null, null, null);
	    	
	    	boolean isFirst = cs.moveToFirst();
	    	
	    	while(isFirst){
	    		String databaseName = cs.getString(cs.getColumnIndex(NAME));
	    		// A row is marked only when the last list entry is reached without a match. With
	    		// list ["a","b"], row "c" is marked at counter 1, while row "b" breaks at counter
	    		// 1 before the mark.
	    		for(int counter = 0; counter < nameArrayList.size(); counter++){
	    			String nameArrayListName = nameArrayList.get(counter);
	    			if(databaseName.equals(nameArrayListName)){
	    				break;
	    			}else{
	    				if(counter == (nameArrayList.size() - 1)){
	    					//登録されていなかったら削除するためにリストに加えておく
	    					deleteIdArrayList.add(cs.getInt(cs.getColumnIndex(ID)));
	    				}
	    			}
	    		}
	    		isFirst = cs.moveToNext();
	    	}

        for(int counter = 0; counter < deleteIdArrayList.size(); counter++){
        	// The id comes from the integer column, so the WHERE clause is built from a number.
        	db.delete(TABLENAME, ID + " = " + String.valueOf(deleteIdArrayList.get(counter)), null);
        }
        
        }catch(Exception e){
        }finally{
        	if(cs != null) cs.close();
        	if(db != null) db.close();
        }
    }
    
    /**
     * Column names are instance fields. onCreate runs on the first getWritableDatabase or
     * getReadableDatabase call, after construction, so these fields are set by then.
     */
    private final String TABLENAME = "T_stamp";     //テーブル名
    private final String ID = "id";                             //ID名
    private final String NAME = "name";                         //名前
    private final String DATA = "data";                         //データ
    private final String DATA_DOWNLOAD_DATE = "data_download_date";      //何月何日にダウンロードしたか
    private final String SERVER_DATA_DATE = "server_data_date";
    private final String SORT_INDEX = "sort_index";//sortするときの番号


}
