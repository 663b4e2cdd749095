package com.meltavex.qixunproject.socket.dbmaster;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 数据库帮助类<br>
 * msgSingle：一对一消息<br>
 * msgGroup：群组消息<br>
 * msgNotify：通知消息<br>
 * msgList：消息列表<br>
 * 
 */
public class DBHelper extends SQLiteOpenHelper {

	/**
	 * One file holds all four tables; each table keeps a uid column so rows from different
	 * logged-in users can sit side by side.
	 */
	private static final String DATABASE_NAME = "msg.db";
	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade on existing installs. New installs run
	 * only onCreate, so a column added in onUpgrade exists there only if onCreate also creates it.
	 */
	private static final int DATABASE_VERSION = 1;

	public DBHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	/**
	 * 创建新的数据表
	 * uid：当前登录用户 id	<br>
	 * tid：消息来源用户 id <br>
	 * isMe：该消息是否为本人发送 state：1：正在发送		0：已经发送		2：发送失败 
	 * 
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		// Runs only when msg.db does not exist yet. An INTEGER primary key is SQLite's rowid
		// alias, so an insert without _id gets the next id.
		String sql = "CREATE TABLE IF NOT EXISTS msgSingle"
				+ "(_id INTEGER primary key , " 		//聊天记录Id，会根据本地表情况自动递增
				+ "uid INTEGER , "					//当前登录用户hash值的id
				+ "tid INTEGER, " 					//发送该消息的人员id
				+ " msgType INTEGER, " 				//消息类型
				+ "msg TEXT, " 						//消息内容
				+ "stime TEXT, " 					//消息发送时间
				+ "tname TEXT, " 					//来至用户名
				+ "tlogo TEXT, " 					//头像
				+ "thumb TEXT, " 					//头像缩略图
				+ "state INTEGER,"                 //发送状态
				+ "isme INTEGER)"; 			//是否自己发送的 0：不是	1：自己
		db.execSQL(sql);
		sql = "CREATE TABLE IF NOT EXISTS msgGroup"
				+ "(_id INTEGER primary key  , "
				+ "uid INTEGER , "				//当前登录用户hash值的id
				+ "gid INTEGER, " 				//群组id
				+ " msgType INTEGER, " 			//消息类型
				+ "msg TEXT, " 					//消息内容
				+ "stime TEXT, "				//消息发送时间
				+ "gname TEXT, "				//群名
				+ "glogo TEXT, " 				//群头像
				+ "fname TEXT, " 				//来至用户名
				+ "flogo TEXT, " 				//来自用户头像
				+ "thumb TEXT, " 				//该消息关联图片
				+ "state int,"					//发送状态
				+ "isme INTEGER)";				//是否自己发送的 0：不是	1：自己
		db.execSQL(sql);
		sql = "CREATE TABLE IF NOT EXISTS msgNotify"
				+ "(_id INTEGER primary key  , "
				+ "uid INTEGER , "					//当前登录用户hash值的id
				+ "relatedID INTEGER, " 			//交友ID
				+ " msgType INTEGER, " 			//消息类型
				+ "msg TEXT, " 					    //消息内容
				+ "stime TEXT, " 					//消息发送时间
				+ "fname TEXT, "	 				//来至社区：社区名称	 来至个人：用户名
				+ "flogo TEXT, " 				    //来至社区：社区logo
				+ "state int,"	
				+ "isme INTEGER)";					//是否自己发送的 0：不是	1：自己
		db.execSQL(sql);
		sql = "CREATE TABLE IF NOT EXISTS msgList"
				+ "(_id INTEGER primary key  , "
				+ "uid INTEGER , "					//当前登录用户hash值的id
				+ "fid INTEGER, " 					//发送该消息的人员id
				+ " msgType INTEGER, " 			//消息类型
				+ "msg TEXT, " 						//消息内容
				+ "stime TEXT, "					//消息发送时间
				+ "flogo TEXT, " 			    	//来至用户头像
				+ "fname TEXT, "	 				//来至用户名
				+ "unread int,"	 					//未读信息数量
				+ "isme INTEGER)";					//是否自己发送的 0：不是	1：自己
		db.execSQL(sql);
	}

	/**
	 * The four ALTERs run on every call whatever oldVersion is. ADD COLUMN fails once the column
	 * exists, so each table can pass this step only once. SQLite gives the declared type STRING
	 * NUMERIC affinity, so text that looks like a number is stored as a number.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		String sql = "ALTER TABLE msgSingle ADD COLUMN other STRING";
		db.execSQL(sql);
		sql = "ALTER TABLE msgGroup ADD COLUMN other STRING";
		db.execSQL(sql);
		sql = "ALTER TABLE msgNotify ADD COLUMN other STRING";
		db.execSQL(sql);
		sql = "ALTER TABLE msgList ADD COLUMN other STRING";
		db.execSQL(sql);
	}
}
