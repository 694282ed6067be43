/*
 * Serves item, tag and account records from a local SQLite database through a ContentProvider,
 * mapping content URIs to tables through a static UriMatcher. The nested helper creates the schema
 * and seeds a default wallet account, or migrates an older database. onCreate builds that helper
 * once, and every query, insert, update and delete opens the database through it. The itemAll URI
 * joins each item with its tag and account. Writes notify observers of the changed URI, so cursors
 * returned by query can refresh.
 */
package net.ixtano.hibalance.cn.dao;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import net.ixtano.hibalance.cn.R;
import net.ixtano.hibalance.cn.provider.Balance;

public class BalanceProvider extends ContentProvider {
	
	private static final String LOG_TAG = "BalanceProvider";

	public static final String ITEM_TABLE_NAME = "item";
	public static final String TAG_TABLE_NAME = "tag";
	public static final String ACCOUNT_TABLE_NAME = "account";

	private static final String DATABASE_NAME = "hibalance.db";

	/**
	 * Version 2 brought the account table, the item currency and account_id columns and the tag
	 * keywords column, and onUpgrade replays exactly those steps for version 1 databases.
	 */
	private static final int DATABASE_VERSION = 2;
	
	private static final int ITEM = 3;
	private static final int ITEM_ID = 4;
	private static final int ITEM_ALL = 5;
	
	private static final int TAG = 1;
	private static final int TAG_ID = 2;
	
	private static final int ACCOUNT = 6;
	private static final int ACCOUNT_ID = 7;
	
	/**
	 * Resolves a URI to one of the codes above; a URI with no match makes insert, delete, update
	 * and getType throw IllegalArgumentException.
	 */
	private static final UriMatcher sUriMatcher;
	
	private DatabaseHelper mOpenHelper;

    static {
        sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        
        sUriMatcher.addURI("net.ixtano.hibalance.cn", "item", ITEM);
        // The # matches a numeric segment, so item/5 gives ITEM_ID and path segment 1 holds "5".
        sUriMatcher.addURI("net.ixtano.hibalance.cn", "item/#", ITEM_ID);
        // itemAll has no id form and only selects the joined view in query.
        sUriMatcher.addURI("net.ixtano.hibalance.cn", "itemAll", ITEM_ALL);
        
        sUriMatcher.addURI("net.ixtano.hibalance.cn", "tag", TAG);
        sUriMatcher.addURI("net.ixtano.hibalance.cn", "tag/#", TAG_ID);
        
        sUriMatcher.addURI("net.ixtano.hibalance.cn", "account", ACCOUNT);
        sUriMatcher.addURI("net.ixtano.hibalance.cn", "account/#", ACCOUNT_ID);
    }

	private static class DatabaseHelper extends SQLiteOpenHelper {
		
		private Context context;
		
		/**
		 * Constructing AccountType here loads the shared account type names as a side effect.
		 */
		private AccountType accountType;
		
		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
			this.context = context;
			accountType = new AccountType(context);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE tag ("
					+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
					+ "is_input INTEGER,"
					+ "is_output INTEGER,"
					+ "is_budget INTEGER,"
					+ "keywords TEXT,"
					+ "name TEXT"
					+ " );");
			db.execSQL("CREATE TABLE item ("
					+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
					+ "type INTEGER,"
					+ "name TEXT,"
					+ "tag_id INTEGER,"
					+ "status INTEGER,"
					+ "frequency INTEGER,"
					+ "fee REAL,"
					+ "account_id INTEGER,"
					+ "currency INTEGER,"
					+ "time INTEGER"
					+ " );");
			db.execSQL("CREATE TABLE " + ACCOUNT_TABLE_NAME + " ("
					+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
					+ Balance.Account.COLUMN_NAME + " TEXT,"
					+ Balance.Account.COLUMN_TYPE + " INTEGER,"
					+ Balance.Account.COLUMN_VALUE + " REAL,"
					+ Balance.Account.COLUMN_DESC + " TEXT"
					+ ");");
			// Seeds row 1 as a cash-type wallet with a zero value, using localized strings for its
			// name and description.
			db.execSQL("INSERT INTO "+ACCOUNT_TABLE_NAME+" VALUES(1,'"+context.getString(R.string.wallet)+"',"+AccountType.cash.getId()+",0,'" + context.getString(R.string.default_value) + "')");
			
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Only a version 1 database is migrated in place and keeps its rows; any other old
			// version drops the tag and item tables and rebuilds the schema.
			if (newVersion>=DATABASE_VERSION && oldVersion == 1){
				Log.w(LOG_TAG, "Upgrading database from version " + oldVersion
						+ " to " + newVersion);
				//create account table
				db.execSQL("CREATE TABLE " + ACCOUNT_TABLE_NAME + " ("
						+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
						+ Balance.Account.COLUMN_NAME + " TEXT,"
						+ Balance.Account.COLUMN_TYPE + " INTEGER,"
						+ Balance.Account.COLUMN_VALUE + " REAL,"
						+ Balance.Account.COLUMN_DESC + " TEXT"
						+ ");");
				db.execSQL("INSERT INTO "+ACCOUNT_TABLE_NAME+" VALUES(1,'"+context.getString(R.string.wallet)+"',"+AccountType.cash.getId()+",0,'" + context.getString(R.string.default_value) + "')");
				//alter item table
				db.execSQL("ALTER TABLE " + ITEM_TABLE_NAME + " add COLUMN currency INTEGER");
				db.execSQL("ALTER TABLE " + ITEM_TABLE_NAME + " add COLUMN account_id INTEGER");
				//alter tag table
				db.execSQL("ALTER TABLE " + TAG_TABLE_NAME + " add COLUMN keywords TEXT");
			} else {
				Log.w(LOG_TAG, "Upgrading database from version " + oldVersion
						+ " to " + newVersion + ", which will destroy all old data");
				db.execSQL("DROP TABLE IF EXISTS tag");
				db.execSQL("DROP TABLE IF EXISTS item");
				onCreate(db);
			}
		}
	}

	@Override
	public boolean onCreate() {
		mOpenHelper = new DatabaseHelper(getContext());
		return true;
	}

	@Override
	public int delete(Uri uri, String where, String[] whereArgs) {
		// The cases fall through on purpose: each one sets the table name only while it is still
		// null. An ITEM match keeps "item" through the TAG and ACCOUNT cases and reaches the
		// shared delete call, while an ACCOUNT match arrives with null and takes "account".
		int count = 0;
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		String tableNameDeleted = null;
		switch(sUriMatcher.match(uri)) {
		case ITEM: 
			tableNameDeleted = getTableNameIfNull(tableNameDeleted, ITEM_TABLE_NAME);
		case TAG: 
			tableNameDeleted = getTableNameIfNull(tableNameDeleted, TAG_TABLE_NAME);
		case ACCOUNT:
			tableNameDeleted = getTableNameIfNull(tableNameDeleted, ACCOUNT_TABLE_NAME);
			count = db.delete(tableNameDeleted, where, whereArgs);
			break;
		case ITEM_ID: 
			tableNameDeleted = getTableNameIfNull(tableNameDeleted, ITEM_TABLE_NAME);
		case TAG_ID: 
			tableNameDeleted = getTableNameIfNull(tableNameDeleted, TAG_TABLE_NAME);
		case ACCOUNT_ID:
			tableNameDeleted = getTableNameIfNull(tableNameDeleted, ACCOUNT_TABLE_NAME);
			// Segment 1 is the numeric id, and any caller where clause is ANDed in parentheses, so
			// account/3 with "value>0" deletes with "_id=3 AND (value>0)".
			String id = uri.getPathSegments().get(1);
			count = db.delete(tableNameDeleted, "_id=" + id
					+ (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""),
					whereArgs);
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		// Observers of the URI are notified even when no row was removed.
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}
	
	/**
	 * Returns org unless it is null, which lets the fall-through cases in delete keep the first
	 * table chosen.
	 */
	private String getTableNameIfNull(String org, String target){
		return org==null?target:org;
	}

	@Override
	public Uri insert(Uri uri, ContentValues initialValues) {
		if (sUriMatcher.match(uri) != ITEM
				&& sUriMatcher.match(uri) != TAG
				&& sUriMatcher.match(uri) != ACCOUNT) {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		ContentValues values;
		if (initialValues != null) {
			// Copies the caller's values, so the time default added below stays out of the
			// caller's object.
			values = new ContentValues(initialValues);
		} else {
			values = new ContentValues();
		}
		
		String tableNameAdded = null;
		Uri contentUri = null;
		if (sUriMatcher.match(uri) == TAG) {
			tableNameAdded = TAG_TABLE_NAME;
			contentUri = Balance.Tag.CONTENT_URI;
		} else if (sUriMatcher.match(uri) == ITEM) {
			Long now = Long.valueOf(System.currentTimeMillis());
			// Items sent without a time get the current epoch milliseconds.
			if (values.containsKey("time") == false) {
				values.put("time", now);
			}
			tableNameAdded = ITEM_TABLE_NAME;
			contentUri = Balance.Item.CONTENT_URI;
		} else if (sUriMatcher.match(uri) == ACCOUNT) {
			tableNameAdded = ACCOUNT_TABLE_NAME;
			contentUri = Balance.Account.CONTENT_URI;
		}

		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		long rowId = db.insert(tableNameAdded, null, values);
		// SQLiteDatabase.insert returns -1 on failure, so only a positive row id yields a row URI
		// such as the item content URI with "/12" appended; otherwise SQLException is thrown.
		if (rowId > 0) {
			Uri rowUri = ContentUris.withAppendedId(contentUri, rowId);
			getContext().getContentResolver().notifyChange(rowUri, null);
			return rowUri;
		}
		throw new SQLException("Failed to insert row into " + uri);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		String orderBy = null;
		String groupBy = null;
		String defaultOrderBy = "_id ASC";
		switch (sUriMatcher.match(uri)) {
		// Each id case adds an _id filter and then falls through to set the same table as its list
		// case.
		case TAG_ID: 
			qb.appendWhere("_id=" + uri.getPathSegments().get(1));
		case TAG:
			qb.setTables(TAG_TABLE_NAME);
			break;
		case ITEM_ID: 
			qb.appendWhere("_id=" + uri.getPathSegments().get(1));
		case ITEM:
			qb.setTables(ITEM_TABLE_NAME);
			break;
		case ITEM_ALL: 
			qb.setTables(ITEM_TABLE_NAME + " LEFT OUTER JOIN " + TAG_TABLE_NAME
					+ " ON (" 
					+ ITEM_TABLE_NAME + ".tag_id="
					+ TAG_TABLE_NAME + "._id)"
					+" LEFT OUTER JOIN "+ACCOUNT_TABLE_NAME
					+" ON ("
					+ITEM_TABLE_NAME + ".account_id="
					+ACCOUNT_TABLE_NAME + "._id)"
					);
			// All three tables have an _id column, so the default order names the item's.
			defaultOrderBy = ITEM_TABLE_NAME + "._id ASC";
			break;
		case ACCOUNT_ID: 
			qb.appendWhere("_id=" + uri.getPathSegments().get(1));
		case ACCOUNT:
			qb.setTables(ACCOUNT_TABLE_NAME);
			break;
		}

		// An empty sortOrder uses the default for the matched table.
		if (TextUtils.isEmpty(sortOrder)) {
			orderBy = defaultOrderBy;
		} else {
			// "order:group" carries both an order by and a group by clause
			if (sortOrder.contains(":")) {
				// For example, "time DESC:tag_id" orders by time DESC and groups by tag_id.
				String[] strs = sortOrder.split(":");
				orderBy = strs[0];
				groupBy = strs[1];
			} else {
				orderBy = sortOrder;
			}
		}

		SQLiteDatabase db = mOpenHelper.getReadableDatabase();

		Cursor c = qb.query( db, projection, selection, selectionArgs, groupBy,
				null, orderBy);

		// Ties the cursor to the request URI, so the change notifications sent by the write
		// methods can trigger a reload.
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	@Override
	public int update(Uri uri, ContentValues values, String where, String[] whereArgs) {
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		int count = 0;
		// List cases pass the caller's where unchanged, and id cases combine the id from segment 1
		// with it the same way delete does.
		switch (sUriMatcher.match(uri)) {
		case TAG:
			count = db.update(TAG_TABLE_NAME, values, where, whereArgs);
			break;
		case TAG_ID: 
			String tagId = uri.getPathSegments().get(1);
			count = db.update(TAG_TABLE_NAME, values, "_id=" + tagId
					+ (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""),
					whereArgs);
			break;
		case ITEM:
			count = db.update(ITEM_TABLE_NAME, values, where, whereArgs);
			break;
		case ITEM_ID:
			String itemId = uri.getPathSegments().get(1);
            count = db.update(ITEM_TABLE_NAME, values, "_id=" + itemId
                    + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""),
                    whereArgs);
			break;
		case ACCOUNT:
	        count = db.update(ACCOUNT_TABLE_NAME, values, where, whereArgs);
			break;
		case ACCOUNT_ID:
			String accountId = uri.getPathSegments().get(1);
	        count = db.update(ACCOUNT_TABLE_NAME, values, "_id=" + accountId
	                + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""),
	                whereArgs);
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		// Notifies the request URI whatever the count, including zero.
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public String getType(Uri uri) {
		String s = "";
		switch (sUriMatcher.match(uri)) {
			case TAG:
			case ITEM:
			case ITEM_ALL:
			case ACCOUNT:
				// List URIs report the dir MIME type and single-row URIs the item type, and all
				// three tables share one vendor subtype.
				s = "vnd.android.cursor.dir/vnd.ixtano.hibalance.cn";
				break;
			case TAG_ID:
			case ITEM_ID:
			case ACCOUNT_ID:
				s = "vnd.android.cursor.item/vnd.ixtano.hibalance.cn";
				break;
			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
		}
		return s;
	}

}
