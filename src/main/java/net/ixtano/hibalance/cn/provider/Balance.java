/*
 * Defines the constants that clients and the content provider share: the authority, the content
 * URIs of the account, tag and item tables, their column names, MIME types and a default sort
 * order. Each nested table class implements BaseColumns, so it also inherits the standard _id
 * column name. The COLUMN_AS_ constants are upper-case aliases that let joined queries tell apart
 * same-named columns such as name and type.
 */
package net.ixtano.hibalance.cn.provider;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Convenience definitions for BalanceProvider
 */
public final class Balance {
	public static final String AUTHORITY = "net.ixtano.hibalance.cn";

	public static final String COLUMN_ID = "_id";
	/**
	 * MIME types follow the Android cursor convention: "dir" for a set of rows and "item" for a
	 * single row.
	 */
	public static final String CONTENT_DIR_TYPE = "vnd.android.cursor.dir/vnd.ixtano.hibalance.cn";
	public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.ixtano.hibalance.cn";
	public static final String DEFAULT_SORT_ORDER = "_id ASC";

	public static final String ORDERBY_SEPERATOR = ":";

	/**
	 * 账户
	 */
	public static final class Account implements BaseColumns {
		/**
		 * The content:// style URL for this table
		 */
		public static final Uri CONTENT_URI = Uri.parse("content://"
				+ AUTHORITY + "/account");

		public static String COLUMN_NAME = "name";
		public static String COLUMN_TYPE = "type";
		public static String COLUMN_VALUE = "value";

		public static String COLUMN_DESC = "desc";

		/**
		 * Aliases for the account's id, name and type, used when account columns are selected
		 * alongside item and tag columns that also have name, type and _id.
		 */
		public static final String COLUMN_AS_ID = "ACCOUNT_ID";
		public static final String COLUMN_AS_NAME = "ACCOUNT_NAME";
		public static final String COLUMN_AS_TYPE = "ACCOUNT_TYPE";

	}

	/**
	 * 标签
	 */
	public static final class Tag implements BaseColumns {
		/**
		 * The content:// style URL for this table
		 */
		public static final Uri CONTENT_URI = Uri.parse("content://"
				+ AUTHORITY + "/tag");

		public static final String COLUMN_NAME = "name";
		public static final String COLUMN_KEYWORDS = "keywords";
		public static final String COLUMN_IS_INPUT = "is_input";
		public static final String COLUMN_IS_OUTPUT = "is_output";
		public static final String COLUMN_IS_BUDGET = "is_budget";

		public static final String COLUMN_AS_NAME = "TAG_NAME";
	}

	/**
	 * 条目
	 */
	public static final class Item implements BaseColumns {

		/**
		 * The content:// style URL for this table
		 */
		public static final Uri CONTENT_URI = Uri.parse("content://"
				+ AUTHORITY + "/item");

		public static final Uri CONTENT_URI_ALL = Uri.parse("content://"
				+ AUTHORITY + "/itemAll");
		/**
		 * 账目名称
		 */
		public static final String COLUMN_NAME = "name";
		/**
		 * 账目类型: 收入/支出 1:收入 2:支出 3:预算
		 */
		public static final String COLUMN_TYPE = "type";
		/**
		 * 账目状态: 实时/模版 1:实时 2:模版 3:标签(无账户) 4:账户(无标签)
		 */
		public static final String COLUMN_STATUS = "status";
		/**
		 * 账目发生日期
		 */
		public static final String COLUMN_TIME = "time";
		/**
		 * 账目频率(模版数)
		 */
		public static final String COLUMN_FREQUENCY = "frequency";
		/**
		 * 账目[总]费用
		 */
		public static final String COLUMN_FEE = "fee";
		/**
		 * 货币
		 */
		public static final String COLUMN_CURRENCY = "currency";
		/**
		 * 账户ID
		 */
		public static final String COLUMN_ACCOUNT_ID = "account_id";
		/**
		 * 账目标签ID
		 */
		public static final String COLUMN_TAG_ID = "tag_id";
		/**
		 * [账目]总费用
		 */
		public static final String COLUMN_ALL_FEE = "ALL_FEE";
		/**
		 * Item counterparts of the account aliases; Tag has only a name alias.
		 */
		public static final String COLUMN_AS_ID = "ITEM_ID";
		public static final String COLUMN_AS_NAME = "ITEM_NAME";
		public static final String COLUMN_AS_TYPE = "ITEM_TYPE";
	}
}
