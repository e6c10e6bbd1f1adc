/*
 * SQLite helper for one database holding four tables: playback verification records, lesson
 * viewing history, saved playback positions per video and user, and offline download records. Code
 * normally reaches it through getInstance, which builds it with APPConf.DB_NAME at version 1; each
 * method opens the database and runs its query or write at once. Verification counts and times are
 * URL-encoded, encrypted with TripleDES before storing, and decrypted on read. Offline rows carry
 * a download state string that is compared against the DownloadService state constants.
 */
package com.dorvonia.xwh.haoxue.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.dorvonia.xwh.haoxue.consts.APPConf;
import com.dorvonia.xwh.haoxue.entity.ClassVerification;
import com.dorvonia.xwh.haoxue.entity.DownGridViewEntity;
import com.dorvonia.xwh.haoxue.entity.DownVideoSecondListEntity;
import com.dorvonia.xwh.haoxue.service.DownloadService;
import com.dorvonia.xwh.haoxue.util.TripleDES;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

public class DbHelper extends SQLiteOpenHelper {
	/**
	 * Public constructor that lets a caller choose any file name and version; it is separate from
	 * the shared instance returned by getInstance.
	 */
	public DbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
	}
	
	/**
	 * 
	 * @param context
	 */
	private DbHelper(Context context) {
		// Used only by getInstance; the version is fixed at 1, so a new database file gets
		// onCreate.
		super(context, APPConf.DB_NAME, null, 1);
	}
	
	/**
	 * 版本1
	 * <p>建表class_verification，记录验证过的回放视频的时间，次数，以vid userid为主键
	 * <p>建表lesson_learn_history，video_position，offline_class_new
	 *
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		// Columns declared VERCHAR get text affinity in SQLite because the type name contains
		// CHAR. The composite key allows at most one row per vid and userid pair.
		db.execSQL("CREATE TABLE IF NOT EXISTS class_verification(vid VERCHAR NOT NULL,userid VERCHAR NOT NULL,bofangcishu VERCHAR,yanzhengshijian VERCHAR,beiyong VERCHAR,PRIMARY KEY (vid,userid))");
		// An INTEGER PRIMARY KEY column aliases the rowid, so inserts that leave out _id get an id
		// assigned automatically.
		db.execSQL("CREATE TABLE IF NOT EXISTS lesson_learn_history(_id INTEGER PRIMARY KEY,userId VERCHAR,classId VERCHAR,lessonId VERCHAR,title VERCHAR,playurl VERCHAR)");
		db.execSQL("CREATE TABLE IF NOT EXISTS video_position(_id INTEGER PRIMARY KEY,userId VERCHAR,videoId VERCHAR,position INTEGER)");
		// Also keyed on vid plus userid, so each user has at most one download record per video.
		db.execSQL("CREATE TABLE IF NOT EXISTS offline_class_new(vid VERCHAR NOT NULL,userid VERCHAR NOT NULL,uid VERCHAR,lession VERCHAR,title VERCHAR,success VERCHAR,start VERCHAR,end VERCHAR,classid VERCHAR,expired VERCHAR ,PRIMARY KEY (vid,userid))");
	} 

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// IF NOT EXISTS leaves any existing table unchanged. Only these two tables are created
		// here, and the id columns of lesson_learn_history are declared INTEGER, whereas onCreate
		// declares them VERCHAR.
		db.execSQL("CREATE TABLE IF NOT EXISTS class_verification(vid VERCHAR NOT NULL,userid VERCHAR NOT NULL,bofangcishu VERCHAR,yanzhengshijian VERCHAR,beiyong VERCHAR,PRIMARY KEY (vid,userid))");
		db.execSQL("CREATE TABLE IF NOT EXISTS lesson_learn_history(_id INTEGER PRIMARY KEY,userId INTEGER,classId INTEGER,lessonId INTEGER,title VERCHAR,playurl VERCHAR)");
	}
	
	public static final String TABLE_CLASS_VERIFICATION = "class_verification";
	public static final String TABLE_LESSON_HISTORY = "lesson_learn_history";
	public static final String TABLE_VIDEO_POSITION = "video_position";
	public static final String TABLE_OFF_LINE_CLASS_NEW = "offline_class_new";
	
	/*
	 	 * 插入回放视频验证次数，时间
	 	 */
	public void insertClassVerification(String vid,String userid,String beiyong){
		long currentTime=System.currentTimeMillis();
		SQLiteDatabase mSQLiteDatabase=this.getWritableDatabase();
		
		// A new record always starts with a play count of 0 and the current time in milliseconds.
		String bofangmax = String.valueOf(0);
		String baocuntime = String.valueOf(currentTime);
		Log.e("baocunshijian",baocuntime+","+bofangmax);
		try {
			// Each value is URL-encoded as UTF-8 and then encrypted. Decimal digits pass through
			// URL encoding unchanged, so getClassVerification can parse the decrypted text
			// directly. For example, the count 0 becomes "0" before encryption.
			baocuntime = TripleDES.keyEncrypt(URLEncoder.encode(baocuntime, "utf8"));
			bofangmax = TripleDES.keyEncrypt(URLEncoder.encode(bofangmax, "utf8"));
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		ContentValues cv = new ContentValues();
		cv.put("vid", vid);
		cv.put("userid", userid);
		cv.put("bofangcishu", bofangmax);
		cv.put("yanzhengshijian", baocuntime);
		cv.put("beiyong", beiyong);
		// insert returns -1 instead of throwing when the vid and userid pair already exists,
		// leaving the old row in place; an existing pair needs updateClassVerification.
		mSQLiteDatabase.insert(DbHelper.TABLE_CLASS_VERIFICATION, null, cv);
		
	}
	/*
	     * 根据vid和用户id获取回放视频验证次数，时间
	     */
	public ClassVerification getClassVerification(String vid,String userid){
		// Stays null when no row matches, which is the result callers see for an unknown pair.
		ClassVerification mClassVerification = null;
		int bofangmax = 0;
		long baocuntime = 0L;
		SQLiteDatabase mSQLiteDatabase=this.getReadableDatabase();
		String[] params = {String.valueOf(vid),String.valueOf(userid)};
		Cursor mCursor = mSQLiteDatabase.rawQuery("SELECT * FROM class_verification where vid=? and userid=?", params);
		if (mCursor != null && mCursor.getCount() != 0) {
			mCursor.moveToFirst();
			// The primary key allows at most one matching row, so the loop builds a single
			// ClassVerification.
			while(!mCursor.isAfterLast()){
				// Decrypts the stored text and parses it as a number. Text that does not parse
				// throws NumberFormatException out of this method.
				bofangmax = Integer.valueOf(TripleDES.keyDecrypt(mCursor.getString(mCursor.getColumnIndex("bofangcishu"))));
				baocuntime = Long.valueOf(TripleDES.keyDecrypt(mCursor.getString(mCursor.getColumnIndex("yanzhengshijian"))));
				mClassVerification = new ClassVerification(bofangmax, baocuntime);
				mCursor.moveToNext();
			}
			mCursor.close();
			return mClassVerification;
		}
		mCursor.close();
		// On a miss, the database handle is closed as well; the next getReadableDatabase call on
		// this helper reopens it.
		mSQLiteDatabase.close();
		return null;
	}
	
	
	
	/**
	     * 根据vid和用户id修改回放视频验证次数，时间
	     */
	public void updateClassVerification(String vid,String userid){
		long currentTime=System.currentTimeMillis();
		// getReadableDatabase normally returns the same writable handle as getWritableDatabase,
		// and that is what lets the update below succeed.
		SQLiteDatabase mSQLiteDatabase=this.getReadableDatabase();
		// Resets the play count to 0 and the verification time to now, using the same encoding as
		// insertClassVerification.
		String bofangmax = String.valueOf(0);
		String baocuntime = String.valueOf(currentTime);
		try {
			baocuntime = TripleDES.keyEncrypt(URLEncoder.encode(baocuntime, "utf8"));
			bofangmax = TripleDES.keyEncrypt(URLEncoder.encode(bofangmax, "utf8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		ContentValues cv = new ContentValues();
		cv.put("bofangcishu", bofangmax);
		cv.put("yanzhengshijian", baocuntime);
		String[] whereArgs = {String.valueOf(vid),String.valueOf(userid)};
		// If no row matches, nothing is changed and no row is inserted.
		mSQLiteDatabase.update(DbHelper.TABLE_CLASS_VERIFICATION, cv, "vid=? and userid=?", whereArgs);

	}
	
	
	/**
	     * 根据vid和用户id修改播放次数
	     */
	public void updateClassVerificationOfbofang(String vid,String userid,int bofangcishu){
		SQLiteDatabase mSQLiteDatabase=this.getReadableDatabase();
		// Only the play count is replaced; the stored verification time is kept. For example,
		// bofangcishu 3 is stored as the encrypted form of "3".
		String bofang = String.valueOf(bofangcishu);
		try {
			bofang = TripleDES.keyEncrypt(URLEncoder.encode(bofang, "utf8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		ContentValues cv = new ContentValues();
		cv.put("bofangcishu", bofang);
		String[] whereArgs = {String.valueOf(vid),String.valueOf(userid)};
		mSQLiteDatabase.update(DbHelper.TABLE_CLASS_VERIFICATION, cv, "vid=? and userid=?", whereArgs);
		
	}
	
	
	/**
	 * 将点播历史存储，已存在则不处理
	 */
	public void addOrUpdateLessonHistory(String classId,String userId){
		// Check-then-insert: an existing classId and userId pair is left as it is, so despite its
		// name the method never updates. Only these two columns are filled, and lessonId, title
		// and playurl stay null.
		String sql = "SELECT * FROM lesson_learn_history WHERE classId=? and userId=?";
		String[] params = {String.valueOf(classId),String.valueOf(userId)};
		SQLiteDatabase mSQLiteDatabase=this.getReadableDatabase();
		Cursor cursor = mSQLiteDatabase.rawQuery(sql, params);
		boolean recordExist = cursor.getCount() != 0;
		cursor.close();
		
		if(!recordExist){
			ContentValues cv = new ContentValues();
			cv.put("classId", classId);
			cv.put("userId", userId);
			mSQLiteDatabase.insert(TABLE_LESSON_HISTORY, null, cv);
		}
	}
	/**
	 * 获得点播看过,返回true为看过
	 */
	public boolean	getLessonHistory(String classId,String userId ){
		// Starts as true and turns false only when no row matches the class and user.
		boolean flag=true;
		SQLiteDatabase mSQLiteDatabase=this.getReadableDatabase();
		String sql = "SELECT * FROM lesson_learn_history WHERE classId=? and userId=?";
		String[] params = {String.valueOf(classId),String.valueOf(userId)};
		Cursor mCursor = mSQLiteDatabase.rawQuery(sql, params);
		if (mCursor != null && mCursor.getCount() != 0) {
			mCursor.close();
		}else{
			mCursor.close();
			flag=false;
		}
		return flag;
	}
	/**
	 * 添加或者修改视频播放位置
	 */
	public void addOrUpdatePosition(String videoId,String userId, int position ){
		// Looks up the video and user first, then either inserts a new row or overwrites the
		// position. The table has no unique key on these columns, so this check is what keeps one
		// row per pair.
		String sql = "SELECT * FROM video_position WHERE videoId=? and userId=?";
		String[] params = {String.valueOf(videoId),String.valueOf(userId)};
		SQLiteDatabase mSQLiteDatabase=this.getReadableDatabase();
		Cursor cursor = mSQLiteDatabase.rawQuery(sql, params);
		boolean recordExist = cursor.getCount() != 0;
		cursor.close();
		
		if(!recordExist){
			ContentValues cv = new ContentValues();
			cv.put("videoId", videoId);
			cv.put("position", position);
			cv.put("userId", userId);
			mSQLiteDatabase.insert(TABLE_VIDEO_POSITION, null, cv);
		}else{
			//如果已经存在，执行更新操作
			ContentValues cv = new ContentValues();
			cv.put("position", position);
			String whereClause = "videoId=? and userId=?";
			String[] whereArgs = {videoId,userId};
			// Overwrites the position on every row matching the pair. For example, saving 5000
			// after 1200 leaves 5000.
			mSQLiteDatabase.update(TABLE_VIDEO_POSITION, cv, whereClause, whereArgs );
		}
	}
	
	
	
	/**
	 * 获得视频观看的位置
	 */
	public int getVideoPosition(String videoId,String userId){
		// Returns 0 when nothing is stored. If several rows match, the loop keeps the position
		// from the last row visited.
		SQLiteDatabase mSQLiteDatabase=this.getReadableDatabase();
		
		int result = 0;
		
		String sql = "SELECT * FROM video_position WHERE videoId=? and userId=?";
		String[] params = {String.valueOf(videoId),String.valueOf(userId)};
		
		Cursor mCursor = mSQLiteDatabase.rawQuery(sql,  params);
		
		if(mCursor==null || mCursor.getCount()==0){
			mCursor.close();
			return result;
		}
		
		mCursor.moveToFirst();
		while(!mCursor.isAfterLast()){
			
			result = mCursor.getInt(mCursor.getColumnIndex("position"));
			
			mCursor.moveToNext();
		}
		
		mCursor.close();
		
		return result;
	}
	
	/**
	 * 将离线启动的任务保存到离线表里
	 * @param vid
	 * @param uid
	 * @param userid
	 * @param lession
	 * @param title
	 * @param success
	 * @param start
	 * @param end
	 * @param classid
	 * @param expired
	 */
	public void insertOffLineVideo(String vid,String  uid,String userid,String lession,String title,String success,String start,String end, String classid,String expired){
		// The try only covers exceptions thrown by insert; a duplicate vid and userid pair makes
		// insert return -1 without throwing.
		SQLiteDatabase mSQLiteDatabase=this.getReadableDatabase();
		ContentValues cv = new ContentValues();
		cv.put("vid", vid);
		cv.put("userid", userid);
		cv.put("uid", uid);
		cv.put("lession", lession);
		cv.put("title", title);
		cv.put("success", success);
		cv.put("start", start);
		cv.put("end", end);
		cv.put("classid", classid);
		cv.put("expired", expired);
		try{
			mSQLiteDatabase.insert(TABLE_OFF_LINE_CLASS_NEW, null, cv);
		}catch (Exception e){
			e.printStackTrace();
		}
	}
	/**
	 * 查询所有离线视频列表
	 * @return
	 */
	public  ArrayList<DownGridViewEntity>  getVideoOffLineList(){
		// Reads every offline row for all users. It returns null, not an empty list, when the
		// table is empty, so callers must check for null.
		SQLiteDatabase mSQLiteDatabase=this.getReadableDatabase();
		
		String sql = "SELECT * FROM offline_class_new";
		Cursor mCursor = mSQLiteDatabase.rawQuery(sql, null);
		
		if (mCursor != null && mCursor.getCount() != 0) {
			ArrayList<DownGridViewEntity> mArrayList=new ArrayList<DownGridViewEntity>();
			mCursor.moveToFirst();
			while(!mCursor.isAfterLast()){
				String vid = mCursor.getString(mCursor.getColumnIndex("vid"));
				String title = mCursor.getString(mCursor.getColumnIndex("title"));
				String uid = mCursor.getString(mCursor.getColumnIndex("uid"));
				String userid = mCursor.getString(mCursor.getColumnIndex("userid"));
				String lession = mCursor.getString(mCursor.getColumnIndex("lession"));
				String success = mCursor.getString(mCursor.getColumnIndex("success"));
				String start = mCursor.getString(mCursor.getColumnIndex("start"));
				String end = mCursor.getString(mCursor.getColumnIndex("end"));
				String classid = mCursor.getString(mCursor.getColumnIndex("classid"));
				// The stored expired column is not read; each entity gets an empty string here,
				// and both leading flags are false.
				String expired = "";
				DownGridViewEntity mDownGridViewEntity=new DownGridViewEntity(false, false, vid,uid,userid,lession,title,success,start,end,classid,expired);
				mArrayList.add(mDownGridViewEntity);
				mCursor.moveToNext();
			}
			mCursor.close();
			return mArrayList;
			
		}
		mCursor.close();
		return null;
	}
	/**
	 * 按照视频vid和用户id修改表中视频下载状态
	 * @param vid
	 * @param userid
	 * @param success
	 */
	public void updateOfflineVideoState(String vid,String userid,String success){
		// Changes only the success state of the row for this video and user.
		SQLiteDatabase mSQLiteDatabase=this.getReadableDatabase();
		ContentValues cv = new ContentValues();
		cv.put("success", success);
		String[] whereArgs = {String.valueOf(vid),String.valueOf(userid)};
		mSQLiteDatabase.update(DbHelper.TABLE_OFF_LINE_CLASS_NEW, cv, "vid=? and userid=?", whereArgs);
	}
	/**
	 * 按照vid和uid修改数据库下载进度
	 * @param vid
	 * @param uid
	 * @param start
	 * @param end
	 * @param success
	 */
	public void updateOfflineVideoProgress(String vid,String  uid,String start,String end,String success){
		// Matches on the uid column rather than userid, so every row with this vid and uid gets
		// the new start, end and success values.
		SQLiteDatabase mSQLiteDatabase=this.getReadableDatabase();
		ContentValues cv = new ContentValues();
		cv.put("start", start);
		cv.put("end", end);
		cv.put("success", success);
		String[] whereArgs = {String.valueOf(vid),String.valueOf(uid)};
		mSQLiteDatabase.update(DbHelper.TABLE_OFF_LINE_CLASS_NEW, cv, "vid=? and uid=?", whereArgs);
	}
	/**
	 * 根据 vid删除离线视频id
	 * @param vid
	 */
	public void deleteVideoByVid(String vid){
		SQLiteDatabase mSQLiteDatabase=this.getReadableDatabase();
		// Removes the video for every user, because only vid is matched.
		mSQLiteDatabase.execSQL("delete from offline_class_new where vid=?", new Object[]{String.valueOf(vid)});
	}
	/**
		 * 获取该用户离线视频数量
		 * @return
		 */
	public int[] getVideoOffLineListCount(String userid,String classname){
		// Counts per state for one user and one lession value: index 0 holds downloading or
		// waiting, index 1 paused, and index 2 finished. Rows in any other state are not counted.
		// For example, the states doing, wait and finish give {2, 0, 1}.
		int count[]=new int[3];
		SQLiteDatabase mSQLiteDatabase=this.getReadableDatabase();
		String[] params = {String.valueOf(userid),String.valueOf(classname)};
		Cursor mCursor = mSQLiteDatabase.rawQuery("SELECT success FROM offline_class_new where userid=? and lession=?", params);
		if (mCursor != null && mCursor.getCount() != 0) {
			mCursor.moveToFirst();
			while(!mCursor.isAfterLast()){
				if (mCursor.getString(mCursor.getColumnIndex("success")).equals(DownloadService.DOWN_DOING)||mCursor.getString(mCursor.getColumnIndex("success")).equals(DownloadService.DOWN_WAIT)) {
					count[0]++;
				}
				else if (mCursor.getString(mCursor.getColumnIndex("success")).equals(DownloadService.DOWN_PAUSE)) {
					count[1]++;
				}
				else if (mCursor.getString(mCursor.getColumnIndex("success")).equals(DownloadService.DOWN_FINISH)) {
					count[2]++;
				}
				mCursor.moveToNext();
			}
			mCursor.close();
			return count;
		}
		mCursor.close();
		count[2]=0;
		count[1]=0;
		count[0]=0;
		return count;
	}

	/**
	 * 获取单个视频下载状态
	 * @param userid
	 * @param vid
	 * @return
	 */
	public String getVideoOffLineSuccessState(String userid,String vid){
		// Returns null when no row matches, and the stored success string otherwise.
		String state=null;
		SQLiteDatabase mSQLiteDatabase=this.getReadableDatabase();
		String[] params = {String.valueOf(userid),String.valueOf(vid)};
		Cursor mCursor = mSQLiteDatabase.rawQuery("SELECT success FROM offline_class_new where userid=? and vid=?", params);
		if (mCursor != null && mCursor.getCount() != 0) {
			mCursor.moveToFirst();
			state = "";
			while(!mCursor.isAfterLast()){
				state = mCursor.getString(mCursor.getColumnIndex("success"));
				mCursor.moveToNext();
			}
			mCursor.close();
			return state;
		}
		mCursor.close();
		return state;
	}
	/**
	 * 获取班级下所有离线视频列表
	 * @return
	 */
	public ArrayList<DownVideoSecondListEntity> getVideoOffLineListByClassName(String userid,String classname){
		// Unlike getVideoOffLineList, this always returns a list, which is empty when the user has
		// nothing stored under that lession value.
		ArrayList<DownVideoSecondListEntity> mArrayList=new ArrayList<DownVideoSecondListEntity>();
		SQLiteDatabase mSQLiteDatabase=this.getReadableDatabase();
		String[] params = {String.valueOf(userid),String.valueOf(classname)};
		Cursor mCursor = mSQLiteDatabase.rawQuery("SELECT * FROM offline_class_new where userid=? and lession=?", params);
		if (mCursor != null && mCursor.getCount() != 0) {
			mCursor.moveToFirst();
			while(!mCursor.isAfterLast()){
				// The final argument is always false for a newly read entity.
				DownVideoSecondListEntity mDownVideoSecondListEntity=new DownVideoSecondListEntity(mCursor.getString(mCursor.getColumnIndex("title")), mCursor.getString(mCursor.getColumnIndex("vid")), mCursor.getString(mCursor.getColumnIndex("start")),mCursor.getString(mCursor.getColumnIndex("end")), mCursor.getString(mCursor.getColumnIndex("success")), false);
				mArrayList.add(mDownVideoSecondListEntity);
				mCursor.moveToNext();
			}
			mCursor.close();
			return mArrayList;
		}
		mCursor.close();
		return mArrayList;
	}
	
	//删除该用户的离线视频记录
	public void  deleteAllTablesAndOfflineClass(String userid){
		SQLiteDatabase mSQLiteDatabase=this.getReadableDatabase();
		// Only offline_class_new rows for this user are deleted; the other three tables keep their
		// data.
		mSQLiteDatabase.delete(TABLE_OFF_LINE_CLASS_NEW, "userid=?", new String[]{String.valueOf(userid)}) ;
	}
	/**
	 * Shared instance created lazily by getInstance.
	 */
	private static DbHelper instance;
	
	public static DbHelper getInstance(Context mContext) {
		// The first call creates the helper with the context it is given; the context passed on
		// later calls is ignored.
		if(null == instance) {
			instance = new DbHelper(mContext);
		}
		return instance;
	}
	
}
