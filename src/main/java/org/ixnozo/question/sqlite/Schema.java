/*
 * Central table names, column names and query strings, shared by QuestionSqliteHelper's DDL and by
 * the code that reads rows. Each nested interface covers one table, and its Sql constants are
 * positional queries whose ? marks the caller fills in order. Every query except
 * FIND_MARK_DELETED_QUESTION_SERVER_ID selects _id first and then *, so each returned row carries
 * the id column twice.
 */
package org.ixnozo.question.sqlite;

import org.ixnozo.question.model.Question;

public interface Schema {
	
	public interface ITag{
		public static final String TABLE_NAME = "tag";
		public static final String ID = "_id";
		public static final String USER_ID = "user_id";
		public static final String TEXT = "text";
		public static final String TYPE = "type";
		
		public interface Sql {
			/**
			 * Rows come back newest id first; the single ? is the user id.
			 */
			public static final String FIND_TAG_BY_USER=	"select "+ID+", * from "
					+TABLE_NAME+" where "+USER_ID+" = ? order by "+ID+" desc";		
			public static final String FIND_TAG_BY_ID=	"select "+ID+", * from "
					+TABLE_NAME+" where "+ID+" = ?";
			/**
			 * Parameters go text first, then user id, matching the order of the ? marks.
			 */
			public static final String FIND_TAG_BY_TEXT= "select "+ID+", * from "
					+TABLE_NAME+" where "+TEXT+" = ? and "+USER_ID+" = ?";
		}

	}
	
	public interface IUser{
		public static final String TABLE_NAME = "user";
		public static final String ID = "_id";
		public static final String CREATE_TIME = "create_time";
		public static final String USERNAME = "username";
		public static final String PASSWORD = "password";
		public static final String NAME = "name";
		public static final String S_MOBILE = "s_mobile";
		public static final String P_MOBILE = "p_mobile";
		public static final String CLASS = "class";
		public static final String GRADE = "grade";
		public static final String SERVICE_CODE = "service_code";
		
		public interface Sql {
			/**
			 * The single ? is the username, and the match is on that column alone.
			 */
			public static final String FIND_USER_BY_USERNAME ="select "+ID+",* from "+TABLE_NAME+" where "+USERNAME+" = ?";
		}
	}
	
	public interface IMessage{
		public static final String TABLE_NAME = "message";
		public static final String ID = "_id";
		public static final String CREATE_TIME = "create_time";
		public static final String USER_ID = "user_id";
		public static final String CONTENT = "content";
		public static final String RECEIVED_DATE = "received_date";
		public static final String READ = "is_read";
		
		public interface Sql {
			/**
			 * The single ? is the user id; with no order by clause, the row order is whatever
			 * SQLite returns.
			 */
			public static final String FIND_MESSAGE_BY_USERID ="select "+ID+",* from "+TABLE_NAME+" where "+USER_ID+" = ? ";
		}
	}
	
	public interface IQuestion{
		public static final String TABLE_NAME = "question";
		public static final String ID = "_id";
		public static final String CREATE_TIME = "create_time";
		public static final String USER_ID = "user_id";
		public static final String TITLE = "title";
		public static final String MIME_TYPE = "mime_type";
		public static final String REMARK = "remark";
		public static final String STATUS = "status";
		public static final String DIFFICULTY = "difficulty";
		public static final String TAGS = "tags";
		public static final String SERVER_ID = "server_id";
		public static final String DELETED = "deleted";
		public static final String PHOTO_ID = "photo_id";
		public static final String CATEGORY = "category";
		
		
		/**
		 * FIND_QUESTION and FIND_QUESTION_UNUPLOAD keep only rows with deleted = 0, while
		 * FIND_QUESTION_BY_ID ignores the flag. FIND_QUESTION sorts a user's rows by status text
		 * ascending and newest first within each status. FIND_QUESTION_UNUPLOAD embeds the
		 * NOT_UPLOAD enum name as a quoted literal, so the stored status must be exactly that
		 * name. The server-id query returns server ids of deleted rows that have one, across all
		 * users, since it has no user filter.
		 */
		public interface Sql {
			// 查找用户未删除的题目
			public static final String FIND_QUESTION =	"select "+ID+",* from "
				+TABLE_NAME+" where "+USER_ID+"=? " + " and "+DELETED +" = 0"+" order by " + STATUS +" asc,"+CREATE_TIME + " desc";
			// 查找未上传的题目
			public static final String FIND_QUESTION_UNUPLOAD =	"select "+ID+", * from "+TABLE_NAME+" where "+USER_ID+" = ?"+" and  "+ DELETED+ " = 0 and " + STATUS + " = '" + Question.Status.NOT_UPLOAD.name()+"'";
			// 查找待删除的题目
			public static final String FIND_MARK_DELETED_QUESTION_SERVER_ID = "select "+SERVER_ID+" from "+ TABLE_NAME +" where " + DELETED +" = 1" + " and "+SERVER_ID +" is not null";
			// 根据ID查找题目
			public static final String FIND_QUESTION_BY_ID=	"select "+ID+",* from "+TABLE_NAME+" where "+ID+" = ?";
		}
	}
}
