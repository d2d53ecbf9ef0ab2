/*
 * Creates and versions the local SQLite database for tags, users, messages and questions, building
 * each table's DDL from the column names in Schema. SQLiteOpenHelper calls onCreate on first open
 * and onUpgrade when the stored version is lower than DATABASE_VERSION. An upgrade drops all four
 * tables and recreates them through onCreate, so stored rows do not survive a version change.
 */
package org.ixnozo.question.sqlite;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class QuestionSqliteHelper extends SQLiteOpenHelper implements Schema{

	public static final String DATABASE_NAME = "ixnozo_question.db";
	/**
	 * Raising this number makes existing installs run onUpgrade the next time the database is
	 * opened.
	 */
	public static final int DATABASE_VERSION = 2013080301;
	
	
	public static final String CREATE_TAG_DDL = "CREATE TABLE IF NOT EXISTS  "+ITag.TABLE_NAME+
			"("+ITag.ID+" INTEGER PRIMARY KEY,"+ITag.USER_ID+" LONG,"+ITag.TYPE+" INTEGER,"+ITag.TEXT+" TEXT "+")";
	public static final String DROP_TAG_DDL = "DROP TABLE IF EXISTS "+ITag.TABLE_NAME;
	
	// 创建user
	public static final String CREATE_USER_DDL = "CREATE TABLE IF NOT EXISTS  "+IUser.TABLE_NAME+
			"("+IUser.ID+" INTEGER PRIMARY KEY,"+IUser.CREATE_TIME+" LONG,"+IUser.USERNAME+" TEXT,"+IUser.PASSWORD+" TEXT,"
			+IUser.NAME+" TEXT,"+IUser.S_MOBILE+" TEXT,"+IUser.P_MOBILE+" TEXT,"
			+IUser.CLASS+" TEXT,"+IUser.GRADE+" TEXT,"+IUser.SERVICE_CODE+" TEXT"+")";
	public static final String DROP_USER_DDL = "DROP TABLE IF EXISTS "+IUser.TABLE_NAME;
	
	// 创建消息
	public static final String CREATE_MESSAGE_DDL = "CREATE TABLE IF NOT EXISTS  "+IMessage.TABLE_NAME+
			"("+IMessage.ID+" INTEGER PRIMARY KEY,"+IMessage.CREATE_TIME+" LONG,"+IMessage.USER_ID+" LONG,"
			+IMessage.CONTENT+" TEXT,"+IMessage.RECEIVED_DATE+" LONG,"+IMessage.READ+" INTEGER "+")";
	public static final String DROP_MESSAGE_DDL = "DROP TABLE IF EXISTS "+IMessage.TABLE_NAME;
	
	// 创建question
	public static final String CREATE_QUESTION_DDL = "CREATE TABLE IF NOT EXISTS  "+IQuestion.TABLE_NAME+
			"("+IQuestion.ID+" INTEGER PRIMARY KEY,"+IQuestion.CREATE_TIME+" LONG,"+IQuestion.USER_ID+" LONG,"
			+IQuestion.TITLE+" TEXT,"+IQuestion.MIME_TYPE+" TEXT,"
			+IQuestion.REMARK+" TEXT,"+IQuestion.STATUS+" TEXT,"+IQuestion.DIFFICULTY+" INTEGER,"
			+IQuestion.TAGS+" TEXT,"+IQuestion.SERVER_ID+" TEXT,"+IQuestion.DELETED+" INTEGER,"+IQuestion.PHOTO_ID+" TEXT,"+IQuestion.CATEGORY+" TEXT)";
	public static final String DROP_QUESTION_DDL = "DROP TABLE IF EXISTS "+IQuestion.TABLE_NAME;
	
	/**
	 * Passing null as the cursor factory makes SQLite use its default cursors.
	 */
	public QuestionSqliteHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Each statement uses IF NOT EXISTS, which lets onUpgrade call this method right after its
		// drops.
		db.execSQL(CREATE_TAG_DDL);
		db.execSQL(CREATE_USER_DDL);
		db.execSQL(CREATE_MESSAGE_DDL);
		db.execSQL(CREATE_QUESTION_DDL);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// The drops must come before onCreate, because the create statements skip any table that
		// already exists, and a table left in place would keep its old columns.
		if(oldVersion != newVersion){
			db.execSQL(DROP_TAG_DDL);
			db.execSQL(DROP_MESSAGE_DDL);
			db.execSQL(DROP_QUESTION_DDL);
			db.execSQL(DROP_USER_DDL);
			onCreate(db);
		}
	}

}
