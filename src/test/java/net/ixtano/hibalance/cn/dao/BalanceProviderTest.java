/*
 * Calls the provider behind the Balance URIs through a ContentResolver, then checks the database
 * upgrade. A fresh database holds one account, id 1 named 钱包, and the first test inserts, queries,
 * updates and deletes around it. The second test checks MIME types and that unknown or read-only
 * URIs throw IllegalArgumentException. The third writes a version 1 database file before any
 * helper opens it, then reads it back through BalanceDaoHelper.
 */
package net.ixtano.hibalance.cn.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import net.ixtano.hibalance.cn.provider.Balance;

@RunWith(RobolectricTestRunner.class)
public class BalanceProviderTest {

	private final Context context = RuntimeEnvironment.getApplication();
	private final ContentResolver resolver = context.getContentResolver();

	/**
	 * Inserts an expense (type 2) without a time; the query of the lunch row below shows the
	 * provider fills one in.
	 */
	private Uri item(String name, double fee, long tagId, long accountId) {
		ContentValues values = new ContentValues();
		values.put("name", name);
		values.put("fee", fee);
		values.put("type", 2);
		values.put("status", 1);
		values.put("tag_id", tagId);
		values.put("account_id", accountId);
		return resolver.insert(Balance.Item.CONTENT_URI, values);
	}

	@Test
	public void tablesAnswerInsertQueryUpdateAndDelete() {
		Cursor c = resolver.query(Balance.Account.CONTENT_URI, null, null, null, null);
		assertEquals(1, c.getCount());
		c.close();

		ContentValues tag = new ContentValues();
		tag.put("name", "餐饮");
		tag.put("is_output", 1);
		long tagId = ContentUris.parseId(resolver.insert(Balance.Tag.CONTENT_URI, tag));
		ContentValues account = new ContentValues();
		account.put("name", "工行");
		account.put("type", 2);
		account.put("value", 10.0);
		account.put("desc", "");
		Uri accountUri = resolver.insert(Balance.Account.CONTENT_URI, account);
		// The new account takes id 2, next after the default account.
		assertEquals(2, ContentUris.parseId(accountUri));

		Uri lunch = item("午饭", 12, tagId, 1);
		item("晚饭", 20, tagId, 2);
		// Tag id 0 matches no tag, so this item stands apart when rows are grouped by tag.
		item("书", 50, 0, 2);
		c = resolver.query(lunch, new String[] { "name", "time" }, null, null, null);
		assertTrue(c.moveToFirst());
		assertEquals("午饭", c.getString(0));
		assertTrue(c.getLong(1) > 0);
		c.close();

		// Two rows come back, one per tag_id, so the text after the colon acts as the grouping.
		// The sums are 50 for the book and 12+20=32 for the meals, sorted largest first.
		c = resolver.query(Balance.Item.CONTENT_URI_ALL, new String[] { "sum(fee) as ALL_FEE", "tag_id" },
				null, null, "ALL_FEE desc:tag_id");
		assertEquals(2, c.getCount());
		c.moveToFirst();
		assertEquals(50, c.getDouble(0), 0.001);
		c.moveToNext();
		assertEquals(32, c.getDouble(0), 0.001);
		c.close();
		// CONTENT_URI_ALL joins item with tag and account, so columns are named with their table;
		// the lunch belongs to account 1, 钱包.
		c = resolver.query(Balance.Item.CONTENT_URI_ALL, new String[] { "item.name", "tag.name", "account.name" },
				"item._id=?", new String[] { String.valueOf(ContentUris.parseId(lunch)) }, null);
		c.moveToFirst();
		assertEquals("餐饮", c.getString(1));
		assertEquals("钱包", c.getString(2));
		c.close();

		ContentValues change = new ContentValues();
		change.put("fee", 15.0);
		assertEquals(1, resolver.update(lunch, change, null, null));
		// The selection is added to the row's id; no fee of 15 exceeds 100, so nothing changes.
		assertEquals(0, resolver.update(lunch, change, "fee > ?", new String[] { "100" }));
		change.put("value", 99.0);
		change.remove("fee");
		assertEquals(1, resolver.update(accountUri, change, null, null));
		// Without a selection the account table URI updates both accounts.
		assertEquals(2, resolver.update(Balance.Account.CONTENT_URI, change, null, null));
		tag.put("name", "三餐");
		assertEquals(1, resolver.update(Balance.Tag.CONTENT_URI, tag, "_id=?", new String[] { String.valueOf(tagId) }));

		assertEquals(1, resolver.delete(lunch, null, null));
		assertEquals(2, resolver.delete(Balance.Item.CONTENT_URI, null, null));
		assertEquals(1, resolver.delete(ContentUris.withAppendedId(Balance.Tag.CONTENT_URI, tagId), null, null));
		// Deletes every account except the default one; after that, no items are left.
		assertEquals(1, resolver.delete(Balance.Account.CONTENT_URI, "_id != 1", null));
		c = resolver.query(Balance.Item.CONTENT_URI, null, null, null, null);
		assertFalse(c.moveToFirst());
		c.close();
	}

	@Test
	public void typesAndUnknownUris() {
		assertEquals(Balance.CONTENT_DIR_TYPE, resolver.getType(Balance.Item.CONTENT_URI));
		assertEquals(Balance.CONTENT_DIR_TYPE, resolver.getType(Balance.Item.CONTENT_URI_ALL));
		assertEquals(Balance.CONTENT_DIR_TYPE, resolver.getType(Balance.Tag.CONTENT_URI));
		assertEquals(Balance.CONTENT_ITEM_TYPE, resolver.getType(ContentUris.withAppendedId(Balance.Account.CONTENT_URI, 1)));

		Uri unknown = Uri.parse("content://" + Balance.AUTHORITY + "/currency");
		try {
			resolver.getType(unknown);
			fail();
		} catch (IllegalArgumentException expected) {
		}
		try {
			// CONTENT_URI_ALL is only for reading, so insert and delete on it throw.
			resolver.insert(Balance.Item.CONTENT_URI_ALL, new ContentValues());
			fail();
		} catch (IllegalArgumentException expected) {
		}
		try {
			resolver.update(unknown, new ContentValues(), null, null);
			fail();
		} catch (IllegalArgumentException expected) {
		}
		try {
			resolver.delete(Balance.Item.CONTENT_URI_ALL, null, null);
			fail();
		} catch (IllegalArgumentException expected) {
		}
	}

	@Test
	public void versionOneDatabaseUpgradesKeepingItsRows() {
		// Writes a version 1 file with no account table and no item.account_id. The helper must
		// upgrade it on open, keeping the lunch and its tag, adding account 1 named 钱包 and letting
		// tags hold keywords.
		SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("hibalance.db"), null);
		old.execSQL("CREATE TABLE tag (_id INTEGER PRIMARY KEY AUTOINCREMENT, is_input INTEGER, is_output INTEGER,"
				+ " is_budget INTEGER, name TEXT)");
		old.execSQL("CREATE TABLE item (_id INTEGER PRIMARY KEY AUTOINCREMENT, type INTEGER, name TEXT,"
				+ " tag_id INTEGER, status INTEGER, frequency INTEGER, fee REAL, time INTEGER)");
		old.execSQL("INSERT INTO tag (is_input, is_output, is_budget, name) VALUES (0, 1, 1, '餐饮')");
		old.execSQL("INSERT INTO item (type, name, tag_id, status, frequency, fee, time) VALUES (2, '午饭', 1, 1, 0, 12.5, 1)");
		old.setVersion(1);
		old.close();

		BalanceDaoHelper dao = new BalanceDaoHelper(context);
		ItemDto lunch = dao.queryAllItems().get(0);
		assertEquals("午饭", lunch.getName());
		assertEquals(12.5, lunch.getFee(), 0.001);
		assertEquals("餐饮", lunch.getTag().getTagName());
		assertEquals("钱包", dao.findAccount(1).getName());
		TagDto tag = dao.queryAllTags().get(0);
		tag.setKeywords("饭");
		dao.updateTag(tag);
		assertEquals("饭", dao.findTag(1).getKeywords());
	}
}
