/*
 * Reads and writes balance entries, tags and accounts through an Android ContentResolver, turning
 * cursor rows into ItemDto, TagDto and AccountDto objects and turning those objects back into
 * ContentValues. Entry writes keep account balances in step: a real entry of type 1 adds its fee
 * to its account and type 2 subtracts it, and deleting or editing an entry first reverses its old
 * effect. Most write methods call Util.setDataChange(true) before they reach the provider. Month
 * queries share getTimeMonthRound, which turns a Calendar into the first and last millisecond of
 * its month. A CSV backup writes tags, accounts, templates and real entries in that order to a GBK
 * file under external storage, and the import reads those sections back, rebuilding tags and
 * accounts by name before it stores the entries.
 */
package net.ixtano.hibalance.cn.dao;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.ixtano.hibalance.cn.R;
import net.ixtano.hibalance.cn.provider.Balance;
import net.ixtano.hibalance.cn.util.Constants;
import net.ixtano.hibalance.cn.util.Util;

public class BalanceDaoHelper {
	/**
	 * Table prefixes qualify column names in queries on Balance.Item.CONTENT_URI_ALL, where item,
	 * tag and account columns such as name and _id appear side by side.
	 */
	private static final String ACCOUNT_TABLE_NAME_PREFIX = "account.";
	private static final String ITEM_TABLE_NAME_PREFIX = "item.";
	private static final String TAG_TABLE_NAME_PREFIX = "tag.";
	
	private ContentResolver resolver;
	private Context context;
	private static String LOG_TAG = "BalanceDaoHelper";
	
	/**
	 * Export and import both split rows on this character. Values are not quoted, so commas inside
	 * entry names and account descriptions are written as '|' and turned back into commas on
	 * import.
	 */
	private static final char FIELD_SEPARATOR = ',';
	/**
	 * Names each backup file down to the second, so two exports in the same second write to the
	 * same path.
	 */
	private SimpleDateFormat sdf = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");
	/**
	 * The CSV date column keeps only the day, so an imported entry's time becomes midnight of that
	 * day in the default time zone.
	 */
	private SimpleDateFormat exsdf = new SimpleDateFormat("yyyy-MM-dd");
	/**
	 * Resolves account type ids and names to AccountType objects on every read of account rows and
	 * during import.
	 */
	private AccountType accountType;

	public BalanceDaoHelper(Context context) {
		this.context = context;
		resolver = context.getContentResolver();
		accountType = new AccountType(context);
	}

	/**
	 * The change flag is set before the empty check, so even a null or empty list marks the data
	 * as changed. Each map then goes through save(map, status).
	 */
	private void save(List<Map<String, Object>> balanceList, int status){
		Util.setDataChange(true);
		if (balanceList == null || balanceList.size() <= 0) {
			return;
		}

		for (Map<String, Object> map : balanceList) {
			save(map, status);
		}
	}

	/**
	 * Reads keys TYPE_INT, FEE, ITEM, DATE_INT, TAG_ID_LONG and ACCOUNT_ID. The casts need exactly
	 * Integer, Double, String and Long values; an Integer stored under DATE_INT, for example,
	 * throws ClassCastException. Passing false to saveItem lets a real entry change its account
	 * balance, while templates never do because saveItem checks the status.
	 */
	private void save(Map<String, Object> map, int status) {
		Util.setDataChange(true);
		ItemDto dto = new ItemDto();
		dto.setType((Integer) map.get("TYPE_INT"));
		dto.setFee((Double) map.get("FEE"));
		dto.setName((String) map.get("ITEM"));
		dto.setStatus(status);
		dto.setTime((Long) map.get("DATE_INT"));
		TagDto tagDto = new TagDto();
		tagDto.setId((Long) map.get("TAG_ID_LONG"));
		dto.setTag(tagDto);
		AccountDto accountDto = new AccountDto();
		accountDto.setId((Long)map.get("ACCOUNT_ID"));
		dto.setAccount(accountDto);
		saveItem(dto, false);
	}

	public void saveItems(List<Map<String, Object>> balanceList) {
		save(balanceList, Constants.ITEM_STATUS_REALTIME);
	}
	
	public void saveTemplates(List<Map<String, Object>> balanceList) {
		save(balanceList, Constants.ITEM_STATUS_TEMPLATE);
	}

	public void saveTemplate(Map<String, Object> map) {
		save(map, Constants.ITEM_STATUS_TEMPLATE);
	}

	/**
	 * Changes only the tag_id of the item row whose _id is pk. Other columns and all account
	 * balances stay as they are, and the affected row count is only logged.
	 */
	public void updateItem(long pk, long tagId) {
		Util.setDataChange(true);
		ContentValues values = new ContentValues();
		values.put("tag_id", tagId);
		int rows = resolver.update(Balance.Item.CONTENT_URI, values, "_id=?",
				new String[] { String.valueOf(pk) });
		Log.d(LOG_TAG, "rows=" + rows);
	}

	public List<ItemDto> queryItemByType(int type, Calendar cal) {
		return queryItemByType(type, Constants.ITEM_STATUS_REALTIME, cal);
	}

	public List<ItemDto> queryTemplateByType(int type) {
		return queryItemByType(type, Constants.ITEM_STATUS_TEMPLATE, null);
	}

	/**
	 * The LIKE pattern wraps itemName in '%', so any item whose name contains the text matches,
	 * and '%' or '_' inside itemName act as wildcards. Rows are ordered newest first, so the tag
	 * of the most recent matching item is returned, or null when nothing matches.
	 */
	public TagDto queryTagByItem(String itemName) {
		String where = "item.name like ? and tag.name is not null";
		Cursor c = resolver.query(Balance.Item.CONTENT_URI_ALL, new String[] {
				"tag.name", "item.tag_id" },
				where, new String[] { "%" + itemName + "%" }, "time desc");
		TagDto result = null;
		if (c.moveToFirst()) {
			result = new TagDto();
			result.setTagName(c.getString(0));
			result.setId(c.getLong(1));
		}
		c.close();
		return result;
	}

	/**
	 * Works like queryTagByItem but returns the account of the most recent item whose name
	 * contains itemName and whose account has a name. Only the name and id are filled in.
	 */
	public AccountDto queryAccountByItem(String itemName) {
		String where = "item.name like ? and account." + Balance.Account.COLUMN_NAME + " is not null";
		Cursor c = resolver.query(Balance.Item.CONTENT_URI_ALL, new String[] {
				ACCOUNT_TABLE_NAME_PREFIX + Balance.Account.COLUMN_NAME, "item.account_id" },
				where, new String[] { "%" + itemName + "%" }, "time desc");
		AccountDto result = null;
		if (c.moveToFirst()) {
			result = new AccountDto();
			result.setName(c.getString(0));
			result.setId(c.getLong(1));
		}
		c.close();
		return result;
	}
	
	/**
	 * With a calendar, the time filter is inclusive on both ends: times[1] is the month's last
	 * millisecond and times[0] its first. Without a calendar, all rows of that type and status are
	 * returned. Like queryItems, this returns null rather than an empty list when nothing matches.
	 */
	public List<ItemDto> queryItemByType(int type, int status, Calendar cal) {
		List<ItemDto> list;
		if (cal != null) {
			long [] times = getTimeMonthRound(cal);
			String where = "time<=? and time>=? and item.type =? and item.status=?";
			list = queryItems(where, new String[] {
					String.valueOf(times[1]), String.valueOf(times[0]),
					String.valueOf(type), String.valueOf(status) });
		} else{
			String where = "item.type =? and item.status=?";
			list = queryItems(where, new String[] {
					String.valueOf(type), String.valueOf(status) });
		}
		
		return list;
	}

	/**
	 * The id filter matches at most one row, so the first element is the item, or null when none
	 * exists.
	 */
	public ItemDto findItem(long pk) {
		String where = "item._id=?";
		List<ItemDto> list = queryItems(where, new String[] { String
				.valueOf(pk) });
		return (list != null && list.size() > 0) ? list.get(0)
				: null;
	}

	/**
	 * Aliases keep the item's _id, name and type apart from the same-named tag and account
	 * columns. Rows are sorted by status, then item type, then newest time first. Each row yields
	 * an ItemDto with a TagDto and an AccountDto that hold only the joined fields. The result is
	 * null, not an empty list, when no row matches, so callers have to check for null.
	 */
	private List<ItemDto> queryItems(String where,
			String[] args) {
		Cursor c = resolver.query(Balance.Item.CONTENT_URI_ALL, new String[] {
				ITEM_TABLE_NAME_PREFIX + "_id as ITEM_ID",
				ITEM_TABLE_NAME_PREFIX + "name as ITEM_NAME",
				ITEM_TABLE_NAME_PREFIX + "type as ITEM_TYPE",
				"fee", "time", "status", "tag_id", "account_id",
				TAG_TABLE_NAME_PREFIX + "name as TAG_NAME", 
				ACCOUNT_TABLE_NAME_PREFIX + Balance.Account.COLUMN_NAME + " as ACCOUNT_NAME",
				ACCOUNT_TABLE_NAME_PREFIX + Balance.Account.COLUMN_TYPE + " as ACCOUNT_TYPE",
				Balance.Account.COLUMN_DESC,
				Balance.Account.COLUMN_VALUE
				}, where,
				args, "status,ITEM_TYPE ,time desc");

		List<ItemDto> result = null;
		if (c.moveToFirst()) {
			result = new ArrayList<ItemDto>();
			do {
				ItemDto balanceDto = new ItemDto();
				balanceDto.setId(c.getLong(c.getColumnIndex("ITEM_ID")));
				balanceDto.setName(c.getString(c.getColumnIndex("ITEM_NAME")));
				balanceDto.setFee(c.getDouble(c.getColumnIndex("fee")));
				balanceDto.setTime(c.getLong(c.getColumnIndex("time")));
				long tagId = c.getLong(c.getColumnIndex("tag_id"));
				TagDto tagDto = new TagDto();
				tagDto.setId(tagId);
				tagDto.setTagName(c.getString(c.getColumnIndex("TAG_NAME")));
				balanceDto.setTag(tagDto);
				
				AccountDto accountDto = new AccountDto();
				accountDto.setId(c.getLong(c.getColumnIndex("account_id")));
				accountDto.setName(c.getString(c.getColumnIndex("ACCOUNT_NAME")));
				accountDto.setDesc(c.getString(c.getColumnIndex(Balance.Account.COLUMN_DESC)));
				accountDto.setValue(c.getDouble(c.getColumnIndex(Balance.Account.COLUMN_VALUE)));
				// The account type column is read as a long and turned into an AccountType object
				// through the shared lookup.
				accountDto.setType(accountType.get(c.getLong(c.getColumnIndex("ACCOUNT_TYPE"))));
				balanceDto.setAccount(accountDto);
				
				balanceDto.setStatus(c.getInt(c.getColumnIndex("status")));
				balanceDto.setType(c.getInt(c.getColumnIndex("ITEM_TYPE")));
				result.add(balanceDto);
			} while (c.moveToNext());
		}

		c.close();
		return result;
	}

	/**
	 * A null selection returns items of every status, templates and real entries alike.
	 */
	public List<ItemDto> queryAllItems() {
		return queryItems(null, null);
	}
	
	/**
	 * Returns the ids of all item rows in ascending order, or null when the table is empty.
	 */
	private Set<Long> getItemIdSet(){
		Cursor c = resolver.query(Balance.Item.CONTENT_URI,
				new String[] { "_id" }, null, null, "_id");

		Set<Long> result = null;
		if (c.moveToFirst()) {
			result = new HashSet<Long>();
			do {
				result.add(c.getLong(c.getColumnIndex("_id")));
			} while (c.moveToNext());
		}
		c.close();
		return result;
	}

	/**
	 * Sums fees per tag for real entries of the given type in the month of cal, and cal must not
	 * be null. The sort string is handed to the provider exactly as written. Tag names come from
	 * queryTagsMapping, loaded only when at least one row exists. Each DTO gets only a name and a
	 * sum, not the tag id. The result is null when there are no rows.
	 */
	public List<TagDto> querySumByTag(int type, Calendar cal) {
		long[] times = getTimeMonthRound(cal);
		Cursor c = resolver.query(Balance.Item.CONTENT_URI_ALL, new String[] {
				"sum(fee) as ALL_FEE",
				"tag_id" }, "status=? and item.type=? and time<=? and time>=?",
				new String[] { String.valueOf(Constants.ITEM_STATUS_REALTIME), String.valueOf(type), 
					String.valueOf(times[1]), String.valueOf(times[0])}, "ALL_FEE:tag_id");

		List<TagDto> result = null;
		if (c.moveToFirst()) {
			Map<Long, String> mapping = queryTagsMapping();
			result = new ArrayList<TagDto>();
			do {
				TagDto tagDto = new TagDto();
				long tagId = c.getLong(c
						.getColumnIndex("tag_id"));
				tagDto.setTagName(mapping.get(tagId));
				tagDto.setSum(c.getDouble(c.getColumnIndex("ALL_FEE")));
				result.add(tagDto);
			} while (c.moveToNext());
		}
		c.close();
		return result;
	}

	public List<ItemDto> queryItemByStatus(int status) {
		String where = "status=?";
		return queryItems(where, new String[] { String.valueOf(status) });
	}

	/**
	 * Only real entries are returned, so templates carrying the same tag are left out.
	 */
	public List<ItemDto> queryItemByTag(long tagId) {
		String where = "tag_id =? and status=?";
		return queryItems(where, new String[] { String.valueOf(tagId),
				String.valueOf(Constants.ITEM_STATUS_REALTIME) });
	}
	public List<ItemDto> queryItemByAccount(long accountId) {
		String where = "account_id =? and status=?";
		return queryItems(where, new String[] { String.valueOf(accountId),
				String.valueOf(Constants.ITEM_STATUS_REALTIME) });
	}

	/**
	 * When recoverAccount is true, the item must exist, and its effect on the account is undone
	 * before the row is removed. Type 1 subtracts the fee and type 2 adds it back, while any other
	 * type leaves the balance alone. For example, an account at 500 becomes 520 after deleting a
	 * type 2 entry of 20.
	 */
	public void deleteItem(long pk, boolean recoverAccount) {
		Util.setDataChange(true);
		
		if (recoverAccount){ //not accounting for the budget or template
			ItemDto dto = findItem(pk);
			AccountDto account = dto.getAccount();
			if (account != null){
				if (dto.getType() == 1){
					account.setValue(account.getValue() - dto.getFee());
					updateAccount(account);
				}
				else if (dto.getType() == 2){
					account.setValue(account.getValue() + dto.getFee());
					updateAccount(account);
				}
			}
		}
		int rows = resolver.delete(Balance.Item.CONTENT_URI, "_id=?",
				new String[] { String.valueOf(pk) });
		Log.d(LOG_TAG, rows + "rows are deleted");
	}

	/**
	 * Removes every item row of any status, templates included. No balance is touched.
	 */
	public void deleteItems() {
		Util.setDataChange(true);
		resolver.delete(Balance.Item.CONTENT_URI, null, null);
	}

	/**
	 * Index i holds the sum for type i + 1, so fees[0] covers type 1, fees[1] type 2 and fees[2]
	 * type 3, counting only real entries in cal's month. This query goes to the plain item table,
	 * so its columns need no prefix. A slot stays 0 when the cursor has no row.
	 */
	public double[] getCurrentMonthCount(Calendar cal) {
		long[] times = getTimeMonthRound(cal);
		double[] fees = new double[3];
		for (int i = 0; i < fees.length; i++) {
			String where = "time<=? and time>=? and type =? and status=?";
			Cursor c = resolver.query(Balance.Item.CONTENT_URI, new String[] { "sum(fee) as ALL_FEE" },
					where, new String[] { String.valueOf(times[1]),
							String.valueOf(times[0]), String.valueOf(i + 1) ,String.valueOf(Constants.ITEM_STATUS_REALTIME)}, "time");
			if(c.moveToFirst()){
				fees[i] = c.getDouble(c.getColumnIndex("ALL_FEE"));
			}
			c.close();
		}
		return fees;
	}

	/**
	 * Returns {first millisecond, last millisecond} of the month that contains tempCal, or null
	 * for a null calendar. Both bounds are taken from clones, so the caller's calendar is left
	 * unchanged.
	 */
	private long[] getTimeMonthRound(Calendar tempCal) {
		if (tempCal == null) 
			return null;
		
		Calendar firstDateCal = (Calendar)tempCal.clone();
		long[] times = new long[2];
		//in the first day of the month
		firstDateCal.set(Calendar.DATE, firstDateCal
				.getMinimum(Calendar.DAY_OF_MONTH));
		firstDateCal.set(Calendar.HOUR_OF_DAY, firstDateCal
				.getMinimum(Calendar.HOUR_OF_DAY));
		firstDateCal.set(Calendar.MINUTE, firstDateCal
				.getMinimum(Calendar.MINUTE));
		firstDateCal.set(Calendar.SECOND, firstDateCal
				.getMinimum(Calendar.SECOND));
		firstDateCal.set(Calendar.MILLISECOND, firstDateCal
				.getMinimum(Calendar.MILLISECOND));
		times[0] = firstDateCal.getTime().getTime();
		Calendar tempCalEnd = (Calendar)tempCal.clone();
		//in the last day of the month
		tempCalEnd.set(Calendar.DATE, tempCalEnd. getActualMaximum(Calendar.DATE));
		// The fixed maxima are 23, 59, 59 and 999, so the upper bound is 23:59:59.999 of the last
		// day, and the inclusive "time<=?" covers that whole day.
		tempCalEnd.set(Calendar.HOUR_OF_DAY, tempCalEnd.getMaximum(Calendar.HOUR_OF_DAY));
		tempCalEnd.set(Calendar.MINUTE, tempCalEnd.getMaximum(Calendar.MINUTE));
		tempCalEnd.set(Calendar.SECOND, tempCalEnd.getMaximum(Calendar.SECOND));
		tempCalEnd.set(Calendar.MILLISECOND, tempCalEnd
				.getMaximum(Calendar.MILLISECOND));
		times[1] = tempCalEnd.getTime().getTime();
		return times;
	}

	/**
	 * Dumps every item row through Util.printAllData and closes the cursor afterwards.
	 */
	private void testQueryAll() {
		Cursor c = resolver.query(Balance.Item.CONTENT_URI, null, null, null,
				null);
		Util.printAllData(c);
		if (c != null)
			c.close();
	}

	/**
	 * Inserts the name, the three flags and the keywords. The new id is read from the second path
	 * segment of the returned Uri, so a Uri whose path is /x/5 yields 5. A null dto inserts
	 * nothing and returns -1.
	 */
	public long saveTag(TagDto dto) {
		Util.setDataChange(true);
		long id = -1;
		if (dto != null) {
			ContentValues values = new ContentValues();
			values.put("name", dto.getTagName());
			values.put("is_budget", dto.getIsBudget());
			values.put("is_input", dto.getIsInput());
			values.put("is_output", dto.getIsOutput());
			values.put("keywords", dto.getKeywords());
			Uri result = resolver.insert(Balance.Tag.CONTENT_URI, values);
			id = Long.parseLong(result.getPathSegments().get(1));
		}
		return id;
	}

	/**
	 * _id is sent only when the dto already has a positive id, which lets import and the default
	 * account keep their ids; otherwise the provider assigns one. The type column is skipped when
	 * no type is set. The new id is parsed from the Uri the same way as in saveTag.
	 */
	public long saveAccount(AccountDto dto) {
		Util.setDataChange(true);
		long id = -1;
		if (dto != null) {
			ContentValues values = new ContentValues();
			if(dto.getId() > 0){
				values.put("_id", dto.getId());
			}
			values.put(Balance.Account.COLUMN_NAME, dto.getName());
			if(dto.getType() != null)
				values.put(Balance.Account.COLUMN_TYPE, dto.getType().getId());
			values.put(Balance.Account.COLUMN_VALUE, dto.getValue());
			values.put(Balance.Account.COLUMN_DESC, dto.getDesc());
			Uri result = resolver.insert(Balance.Account.CONTENT_URI, values);
			id = Long.parseLong(result.getPathSegments().get(1));
		}
		return id;
	}
	
	/**
	 * Writes all four account columns for the row with the dto's id, so the dto must carry a
	 * non-null type. It returns the number of updated rows, or -1 for a null dto.
	 */
	public int updateAccount(AccountDto dto) {
		Util.setDataChange(true);
		int update = -1;
		if (dto != null) {
			ContentValues values = new ContentValues();
			values.put(Balance.Account.COLUMN_NAME, dto.getName());
			values.put(Balance.Account.COLUMN_TYPE, dto.getType().getId());
			values.put(Balance.Account.COLUMN_VALUE, dto.getValue());
			values.put(Balance.Account.COLUMN_DESC, dto.getDesc());
			update = resolver.update(Balance.Account.CONTENT_URI, values, "_id=?",
					new String[]{String.valueOf(dto.getId())});
		}
		return update;
	}
	
	/**
	 * Type 1 adds the fee and type 2 subtracts it. Any other type rewrites the account with its
	 * value unchanged, and a missing account makes this a no-op.
	 */
	public void updateAccount(long accountPk, double fee, int incomeOrExpense){
			AccountDto dto = findAccount(accountPk);
			if  (dto != null){
				if (incomeOrExpense == 1)	
					dto.setValue(dto.getValue() + fee);
				if (incomeOrExpense == 2)	
					dto.setValue(dto.getValue() - fee);
				updateAccount(dto);
				
			}
	}
	
	/**
	 * Account 1 is the default wallet that queryAllAccount creates, so it is refused with a toast
	 * and -1, and the change flag is left unset in that case.
	 */
	public int deleteAccount(long pk) {
		if(pk == 1){
			Toast.makeText(context, context.getString(R.string.default_value), Toast.LENGTH_SHORT).show();
			 return -1;
		}
		Util.setDataChange(true);
		int rows = resolver.delete(Balance.Account.CONTENT_URI, "_id=?",
				new String[] { String.valueOf(pk) });
		return rows;
	}
	
	/**
	 * Type and value are read as strings and parsed, so a row whose type or value column is empty
	 * makes the parse throw. The result is null when no row has that id.
	 */
	public AccountDto findAccount(long pk){
		Cursor c = resolver.query(Balance.Account.CONTENT_URI, new String[] {
				"_id", Balance.Account.COLUMN_NAME, Balance.Account.COLUMN_TYPE, Balance.Account.COLUMN_VALUE,
				Balance.Account.COLUMN_DESC}, "_id=?", new String[]{String.valueOf(pk)}, null);
		AccountDto dto = null;
		if (c.moveToFirst()){
			dto = new AccountDto();
			dto.setId(c.getLong(c.getColumnIndex("_id")));
			dto.setName(c.getString(c.getColumnIndex(Balance.Account.COLUMN_NAME)));
			dto.setDesc(c.getString(c.getColumnIndex(Balance.Account.COLUMN_DESC)));
			dto.setType(accountType.get(Long.parseLong(c.getString(c.getColumnIndex(Balance.Account.COLUMN_TYPE)))));
			dto.setValue(Double.parseDouble(c.getString(c.getColumnIndex(Balance.Account.COLUMN_VALUE))));
		}
		c.close();
		return dto;
	}
	
	/**
	 * Accounts come back ordered by type. queryAllAccount(true) adds a default account whenever no
	 * flow account is found, so the list holds at least one entry.
	 */
	public AccountDto findFirstAccount(){
		List<AccountDto> list = queryAllAccount(true);
		return (list != null && list.size() > 0) ? list.get(0)
				: null;
	}
	
	/**
	 * A null or false isFlow keeps every account, and true keeps only accounts whose type is a
	 * flow type. The type is resolved before the filter because the filter depends on it. Unlike
	 * the item queries, an empty result is an empty list, not null.
	 */
	public List<AccountDto> queryAllAccount(Boolean isFlow){
		Cursor c = resolver.query(Balance.Account.CONTENT_URI, new String[] {
				"_id", Balance.Account.COLUMN_NAME, Balance.Account.COLUMN_TYPE, Balance.Account.COLUMN_VALUE,
				Balance.Account.COLUMN_DESC}, null, null, Balance.Account.COLUMN_TYPE);
		List<AccountDto> result = new ArrayList<AccountDto>();
		if (c.moveToFirst()){
			do{
				AccountType type = accountType.get(Long.parseLong(c.getString(c.getColumnIndex(Balance.Account.COLUMN_TYPE))));
				if (isFlow == null || !isFlow || type.isFlow()){
					AccountDto dto = new AccountDto();
					dto.setId(c.getLong(c.getColumnIndex("_id")));
					dto.setName(c.getString(c.getColumnIndex(Balance.Account.COLUMN_NAME)));
					dto.setDesc(c.getString(c.getColumnIndex(Balance.Account.COLUMN_DESC)));
					dto.setType(type);
					dto.setValue(Double.parseDouble(c.getString(c.getColumnIndex(Balance.Account.COLUMN_VALUE))));
					result.add(dto);
				}
			}while(c.moveToNext());
		}
		c.close();
		
		// When flow accounts were asked for and none exist, a cash account with id 1 and value 0
		// is saved and returned. That id is the one deleteAccount and deleteAccounts keep.
		if (isFlow != null && isFlow && result.size() <= 0){
			AccountDto dto = new AccountDto(1L, context.getString(R.string.wallet), AccountType.cash, 
					context.getString(R.string.default_value), 0.00);
			long accountId = saveAccount(dto);
			dto.setId(accountId);
			result.add(dto);
		}
		return result;
	}
	
	/**
	 * Both accounts are loaded before either is written. The result is the sum of the two update
	 * counts, for example 2 when both rows change, or -1 when either account is missing, in which
	 * case nothing is written.
	 */
	public int transferAccount(long fromPk, long toPk, double count){
		AccountDto fromDto = findAccount(fromPk);
		if (fromDto == null){
			Log.e(LOG_TAG, "from dto is null");
			return -1;
		}
		AccountDto toDto = findAccount(toPk);
		if (toDto == null){
			Log.e(LOG_TAG, "to dto is null");
			return -1;
		}
		
		fromDto.setValue(fromDto.getValue() - count);
		toDto.setValue(toDto.getValue() + count);
		return updateAccount(fromDto) + updateAccount(toDto);
	}

	/**
	 * Overwrites name, the three flags and keywords of the tag with the dto's id, so every field
	 * must be filled, not just the changed ones.
	 */
	public void updateTag(TagDto dto) {
		Util.setDataChange(true);
		if (dto != null) {
			ContentValues values = new ContentValues();
			values.put("name", dto.getTagName());
			values.put("is_budget", dto.getIsBudget());
			values.put("is_input", dto.getIsInput());
			values.put("is_output", dto.getIsOutput());
			values.put("keywords", dto.getKeywords());
			resolver.update(Balance.Tag.CONTENT_URI, values, "_id=?",
					new String[] { String.valueOf(dto.getId()) });
		}
	}

	public void deleteTag(long pk) {
		Util.setDataChange(true);
		resolver.delete(Balance.Tag.CONTENT_URI, "_id=?",
				new String[] { String.valueOf(pk) });
	}

	/**
	 * Removes every tag row. Items keep their tag_id values.
	 */
	public void deleteTags() {
		Util.setDataChange(true);
		resolver.delete(Balance.Tag.CONTENT_URI, null, null);
	}

	/**
	 * Keeps account 1 so that the default wallet survives a wipe, for example the one done before
	 * a replacing import.
	 */
	public void deleteAccounts() {
		Util.setDataChange(true);
		resolver.delete(Balance.Account.CONTENT_URI, "_id != 1", null);
	}
	
	/**
	 * Loads one tag with all flags and keywords, or returns null when no row has that id.
	 */
	public TagDto findTag(long pk) {
		Cursor c = resolver.query(Balance.Tag.CONTENT_URI, new String[] {
				"_id", "name", "is_input",
				"is_output", "is_budget", "keywords" },
				"_id=?",
				new String[] { String.valueOf(pk) }, null);
		TagDto dto = null;
		if (c.moveToFirst()) {
			dto = new TagDto();
			dto.setId(c.getLong(c.getColumnIndex("_id")));
			dto.setTagName(c.getString(c.getColumnIndex("name")));
			dto.setIsBudget(c.getInt(c.getColumnIndex("is_budget")));
			dto.setIsInput(c.getInt(c.getColumnIndex("is_input")));
			dto.setIsOutput(c.getInt(c.getColumnIndex("is_output")));
			dto.setKeywords(c.getString(c.getColumnIndex("keywords")));
		}
		c.close();
		return dto;
	}

	/**
	 * Ordered by is_input. Returns null, not an empty list, when no tag exists.
	 */
	public List<TagDto> queryAllTags() {
		Cursor c = resolver.query(Balance.Tag.CONTENT_URI, new String[] {
				"_id", "name", "is_input",
				"is_output", "is_budget", "keywords" },
				null, null, "is_input");

		List<TagDto> result = null;
		if (c.moveToFirst()) {
			result = new ArrayList<TagDto>();
			do {
				TagDto dto = new TagDto();
				dto.setId(c.getLong(c.getColumnIndex("_id")));
				dto.setTagName(c.getString(c.getColumnIndex("name")));
				dto.setIsBudget(c.getInt(c.getColumnIndex("is_budget")));
				dto.setIsInput(c.getInt(c.getColumnIndex("is_input")));
				dto.setIsOutput(c.getInt(c.getColumnIndex("is_output")));
				dto.setKeywords(c.getString(c.getColumnIndex("keywords")));
				result.add(dto);
			} while (c.moveToNext());
		}
		c.close();
		return result;
	}
	
	/**
	 * Tag names and keywords come from two parallel resource arrays, so the keyword array needs at
	 * least as many entries as the name array. The first two names get one flag pattern and the
	 * rest get another. Every tag is inserted anew, so running this twice creates duplicates.
	 */
	public void importSystemTags() {
		String[] tagNames = context.getResources().getStringArray(R.array.entries_tags);
		String[] tagKeywords = context.getResources().getStringArray(R.array.entries_tag_keywords);
		TagDto[] tags = new TagDto[tagNames.length];
		for(int i=0; i<tags.length; i++){
			if(i <= 1){ //input
				tags[i] = new TagDto(tagNames[i], 1, 0, 0, tagKeywords[i]);
			}else{
				tags[i] = new TagDto(tagNames[i], 0, 1, 1, tagKeywords[i]);
			}
		}

		for (TagDto tag : tags) {
			this.saveTag(tag);
		}
		Toast.makeText(context, context.getString(R.string.import_success),
				Toast.LENGTH_SHORT).show();
	}

	/**
	 * Maps tag id to tag name for every tag. querySumByTag uses it to name its per-tag sums.
	 */
	public Map<Long,String> queryTagsMapping() {
		Cursor c = resolver.query(Balance.Tag.CONTENT_URI,
				new String[] { "_id", "name" }, null, null,
				"name");
		Map<Long,String> result = new HashMap<Long,String>();
		if (c.moveToFirst()) {
			do {
				result.put(c.getLong(c.getColumnIndex("_id")), c.getString(c
						.getColumnIndex("name")));
			} while (c.moveToNext());
		}
		c.close();
		return result;
	}
	
	/**
	 * Keys tags by name, so when two tags share a name the later one in name order replaces the
	 * earlier. Keywords are not read. Import uses this map to find existing tags.
	 */
	public Map<String,TagDto> queryTagNameDtoMapping() {
		Cursor c = resolver.query(Balance.Tag.CONTENT_URI,
				new String[] { "_id", "name", "is_budget",
						"is_input", "is_output" }, null, null,
				"name");
		Map<String,TagDto> result = new HashMap<String,TagDto>();
		if (c.moveToFirst()) {
			do {
				TagDto dto = new TagDto();
				dto.setId(c.getLong((c.getColumnIndex(("_id")))));
				String tagName = c.getString(c.getColumnIndex("name"));
				dto.setTagName(tagName);
				dto.setIsBudget(c.getInt(c.getColumnIndex(("is_budget"))));
				dto.setIsInput(c.getInt(c.getColumnIndex(("is_input"))));
				dto.setIsOutput(c.getInt(c.getColumnIndex(("is_output"))));
				result.put(tagName, dto);
			} while (c.moveToNext());
		}
		c.close();
		return result;
	}
	
	/**
	 * Keys every account by name, flow or not. A duplicate name keeps the last account in type
	 * order.
	 */
	public Map<String,AccountDto> queryAccountNameDtoMapping() {
		List<AccountDto> list = queryAllAccount(null);
		Map<String,AccountDto> result = new HashMap<String,AccountDto>();
		if (list != null && list.size() > 0 ) {
			for(AccountDto dto : list){
				result.put(dto.getName(), dto);
			}
		}
		return result;
	}

	/**
	 * Type 1 selects tags flagged is_input, 2 is_output and 3 is_budget, with the flag compared to
	 * "1". Any other type logs an error and returns null. A valid type with no tags gives an empty
	 * list.
	 */
	public List<TagDto> queryTags(int type) {
		String where;
		if (type == 1) {
			where = "is_input= ?";
		} else if (type == 2) {
			where = "is_output=?";
		} else if (type == 3) {
			where = "is_budget=?";
		} else {
			Log.e(LOG_TAG, "invalid type:" + type);
			return null;
		}
		Cursor c = resolver.query(Balance.Tag.CONTENT_URI, new String[] {
				"_id", "name", "is_input",
				"is_output", "is_budget", "keywords" },
				where, new String[] { "1" }, "name");
		List<TagDto> result = new ArrayList<TagDto>();
		if (c.moveToFirst()) {
			do {
				TagDto dto = new TagDto();
				dto.setId(c.getLong(c.getColumnIndex(("_id"))));
				dto.setTagName(c.getString(c.getColumnIndex(("name"))));
				dto.setIsBudget(c.getInt(c.getColumnIndex(("is_budget"))));
				dto.setIsInput(c.getInt(c.getColumnIndex(("is_input"))));
				dto.setIsOutput(c.getInt(c.getColumnIndex(("is_output"))));
				dto.setKeywords(c.getString(c.getColumnIndex(("keywords"))));
				result.add(dto);
			} while (c.moveToNext());
		}
		c.close();
		return result;
	}

	/**
	 * Creates the three folders parent first, since mkdir creates only one level. Its results are
	 * not checked.
	 */
	public void initialFolders() {
		String filePath1 = Environment.getExternalStorageDirectory()
				+ "/IxtaNo_Net";
		String filePath2 = filePath1 + "/HiBalance";
		String filePath3 = filePath2 + "/Backup";
		String[] filePaths = { filePath1, filePath2, filePath3 };
		for (String filePath : filePaths) {
			File file = new File(filePath);
			if (!file.exists()) {
				file.mkdir();
			}
		}
	}

	// backup start
	public String exportDataToCsv() throws IOException {
		// Writes to the Backup folder that initialFolders creates. If that folder is missing, the
		// FileOutputStream constructor throws FileNotFoundException. The file is encoded in GBK,
		// which importDataFromCsv also uses. The full path of the new file is returned.
		String root = String.valueOf(Environment.getExternalStorageDirectory());
		String fileName = sdf.format(new Date());
		Writer writer = null;
		String filePath = root + "/IxtaNo_Net/HiBalance/Backup/" + fileName
				+ ".csv";
		try {
			FileOutputStream fos = new FileOutputStream(filePath);
			writer = new OutputStreamWriter(fos, "GBK");
			exportDataToCsv(writer);
			// Flushed here so that a failed write reaches the caller; close() below drops errors.
			writer.flush();
		} finally {
			if (writer != null) {
				try {
					writer.close();
				} catch (IOException e) {
				}
			}
		}
		return filePath;
	}

	/**
	 * Layout: a ten-column header, then four sections, each opened by a blank line, a localized
	 * marker line and another blank line. The sections hold tags, accounts, templates and real
	 * entries in that order. Marker and blank lines split into fewer than eight fields, so import
	 * skips them.
	 */
	private void exportDataToCsv(Writer writer) throws IOException {
		StringBuilder sb = new StringBuilder();
		sb.append("_id").append(FIELD_SEPARATOR);
		sb.append("status").append(FIELD_SEPARATOR);
		sb.append("type").append(FIELD_SEPARATOR);
		sb.append("name").append(FIELD_SEPARATOR);
		sb.append("fee").append(FIELD_SEPARATOR);
		sb.append("tag_name").append(FIELD_SEPARATOR);
		sb.append("time").append(FIELD_SEPARATOR);
		sb.append("frequency").append(FIELD_SEPARATOR);
		sb.append("account_name").append(FIELD_SEPARATOR);
		sb.append("currency");

		sb.append('\n');
		writer.append(sb.toString());
		writer.append("\n");
		writer.append(context.getString(R.string.follow_tag_data));
		writer.append("\n\n");
		// A tag is written once for each of its flags that is set, so a tag flagged both is_output
		// and is_budget gives two rows, with types 2 and 3.
		int[] types = { 1, 2, 3 };
		for (int type : types) {
			List<TagDto> list = queryTags(type);
			if(list != null && list.size() > 0){
				for (TagDto tagDto : list) {
					// A tag row carries id -1, fee 0, today's date and the tag's keywords in the
					// name column. Import turns those keywords back into the tag's keywords.
					ItemDto itemDto = new ItemDto();
					itemDto.setId(-1L);
					itemDto.setFee(0.00);
					itemDto.setFrequency(0);
					if (tagDto.getKeywords() != null && 
							!tagDto.getKeywords().trim().equals("")){
						itemDto.setName(tagDto.getKeywords());
					}else{
						itemDto.setName("");
					}
					itemDto.setStatus(Constants.ITEM_STATUS_FOR_TAG);
					itemDto.setTag(tagDto);
					itemDto.setTime(new Date().getTime());
					itemDto.setType(type);
					// This replaces the 0 set above, so tag rows always carry frequency -100.
					itemDto.setFrequency(-100);
					writeBalanceDto(writer, itemDto);
				}
			}
		}
		
		writer.append("\n");
		writer.append(context.getString(R.string.follow_account_data));
		writer.append("\n\n");
		List<AccountDto> list = queryAllAccount(null);
		if(list != null && list.size() > 0){
			for(AccountDto dto:list){
				// An account row puts the balance in the fee column, the account type id in the
				// type column and the description in the name column. An account that an import
				// made from an entry row has no description, so its name column stays empty.
				// Tags and accounts precede the entries, so on import the name maps already hold
				// them when entries refer to them.
				ItemDto itemDto = new ItemDto();
				itemDto.setId(dto.getId());
				itemDto.setFee(dto.getValue());
				itemDto.setFrequency(0);
				itemDto.setAccount(dto);
				itemDto.setName(dto.getDesc() == null ? "" : dto.getDesc().replace(",", "|"));
				itemDto.setStatus(Constants.ITEM_STATUS_FOR_ACCOUNT);
				itemDto.setTime(new Date().getTime());
				itemDto.setType(dto.getType().getId());
				itemDto.setFrequency(-100);
				writeBalanceDto(writer, itemDto);
			}	
		}
		
		writer.append("\n");
		writer.append(context.getString(R.string.follow_template_data));
		writer.append("\n\n");
		// Templates come before real entries, and within each list queryItems orders rows by type
		// and then newest time first.
		List<ItemDto> templateList = queryItemByStatus(Constants.ITEM_STATUS_TEMPLATE);
		if(templateList != null && templateList.size() > 0){
			for(ItemDto dto:templateList){
				writeBalanceDto(writer, dto);
			}
		}
		
		writer.append("\n");
		writer.append(context.getString(R.string.follow_flow_data));
		writer.append("\n\n");
		List<ItemDto> flowList = queryItemByStatus(Constants.ITEM_STATUS_REALTIME);
		if(flowList != null && flowList.size() > 0){
			for(ItemDto dto:flowList){
				writeBalanceDto(writer, dto);		
			}
		}
	}

	/**
	 * Columns: id, localized status, type name, name, fee, tag name, date, frequency, account name
	 * and currency. Names have commas replaced by '|'. A status that matches none of the four
	 * constants is written as its number, which import then rejects.
	 */
	private void writeBalanceDto(Writer writer,
			ItemDto dto) throws IOException {
		StringBuilder sb = new StringBuilder();
		sb.append(dto.getId()).append(FIELD_SEPARATOR);
		if (dto.getStatus() == Constants.ITEM_STATUS_REALTIME) {
			sb.append(context.getString(R.string.status_real));
		} else if (dto.getStatus() == Constants.ITEM_STATUS_TEMPLATE) {
			sb.append(context.getString(R.string.status_template));
		}else if (dto.getStatus() == Constants.ITEM_STATUS_FOR_ACCOUNT) {
			sb.append(context.getString(R.string.status_for_account));
		}else if (dto.getStatus() == Constants.ITEM_STATUS_FOR_TAG) {
			sb.append(context.getString(R.string.status_for_tag));
		} else {
			sb.append(dto.getStatus());
		}
		sb.append(FIELD_SEPARATOR);
		// Account rows store an account type id in the type field, so their name comes from the
		// AccountType lookup. Other rows use Util.getTypeName for the entry type.
		if (dto.getStatus() == Constants.ITEM_STATUS_FOR_ACCOUNT) {
			sb.append(accountType.get(dto.getType()).getName());
		} else {
			sb.append(Util.getTypeName(context, dto.getType()));
		}
		sb.append(FIELD_SEPARATOR);
		if(dto.getName() != null)
			sb.append(dto.getName().replace(",", "|"));
		sb.append(FIELD_SEPARATOR);
		sb.append(dto.getFee()).append(FIELD_SEPARATOR);

		if (dto.getTag() != null && dto.getTag().getTagName() != null) {
			sb.append(dto.getTag().getTagName());
		}
		sb.append(FIELD_SEPARATOR);
		
		Date time = new Date(dto.getTime());
		// Only the day is kept, so the time of day is lost on a round trip.
		sb.append(exsdf.format(time)).append(FIELD_SEPARATOR);
		sb.append(dto.getFrequency()).append(FIELD_SEPARATOR);
		if (dto.getAccount() != null && dto.getAccount().getName() != null) {
			sb.append(dto.getAccount().getName());
		} else {
			sb.append("");
		}
		sb.append(FIELD_SEPARATOR);
		if(dto.getCurrency() != null){
			sb.append(dto.getCurrency().getName());
		}
		sb.append('\n');
		Log.d(LOG_TAG, "to write:" + sb.toString());
		writer.append(sb.toString());
	}

	/**
	 * Lists only .csv files. File.listFiles returns null when the Backup folder does not exist.
	 */
	public File[] getBackupFiles() {
		String root = String.valueOf(Environment.getExternalStorageDirectory());

		File f = new File(root + "/IxtaNo_Net/HiBalance/Backup");
		File[] files = f.listFiles(new FilenameFilter(){
	         @Override
	         public boolean accept(File dir, String name) {
	             return name.endsWith(".csv");
	         }
	     });
		return files;
	}

	/**
	 * Solution 1 first wipes items, tags and every account except account 1, then reuses the
	 * file's ids. Any other solution merges into existing data, matching tags and accounts by
	 * name. Rows are read in file order, so tags and accounts are in the name maps before entries
	 * refer to them.
	 */
	public void importDataFromCsv(File file, int solution) throws IOException {
		if(solution == 1){
			deleteItems();
			deleteTags();
			deleteAccounts();
		}
		
		FileInputStream fis = new FileInputStream(file);
		InputStreamReader isr = new InputStreamReader(fis, "GBK");
		BufferedReader br = new BufferedReader(isr);

		// skip the header line
		String line = br.readLine();
		List<ItemDto> itemListToStore = new ArrayList<ItemDto>();

		Map<String, TagDto> tagNameDto = queryTagNameDtoMapping();
		Map<String, AccountDto> accountNameDto = queryAccountNameDtoMapping();
		while ((line = br.readLine()) != null) {
			// String.split drops trailing empty fields. A row with empty account and currency
			// columns therefore has eight fields, passes the check below and skips the account
			// step.
			String[] fields = line.split(String.valueOf(FIELD_SEPARATOR));
			if (fields.length < 8) {
				continue;
			}
			
			int type;
			
			String statusString = fields[1];//status
			if (statusString == null) {
				Log.e(LOG_TAG, "Status error! status=" + fields[1]);
				continue;
			}
			int status;
			if (statusString.equals(context.getString(R.string.status_real))) {
				status = Constants.ITEM_STATUS_REALTIME;
			} else if (statusString.equals(context.getString(R.string.status_template))) {
				status = Constants.ITEM_STATUS_TEMPLATE;
			} else if (statusString.equals(context.getString(R.string.status_for_tag))) {
				status = Constants.ITEM_STATUS_FOR_TAG;
			} else if (statusString.equals(context.getString(R.string.status_for_account))) {
				status = Constants.ITEM_STATUS_FOR_ACCOUNT;
			} else {
				Log.e(LOG_TAG, "Status error! status=" + fields[1]);
				continue; //skip this
			}

			ItemDto dto = new ItemDto();
			dto.setStatus(status);
			// The id is kept only when replacing. It is used to restore account ids and to spot
			// account 1. saveItem does not send item ids, so stored entries get new ids.
			if(solution == 1){
				dto.setId(Long.parseLong(fields[0]));  //id
			}
			// An account row's type column holds an account type name, resolved to its id. Other
			// rows map the localized type name through Util.getTypeId.
			if(status == Constants.ITEM_STATUS_FOR_ACCOUNT){
				type = accountType.get(fields[2]).getId(); //type
			}else{
				type = Util.getTypeId(context, fields[2]); //type
			}
			dto.setType(type);
			if(fields[3] != null) //item
				dto.setName(fields[3].replace("|", ","));
			// A fee that does not parse leaves the dto's default fee in place, and the row is
			// still processed.
			try{
				dto.setFee(Double.parseDouble(fields[4]));  //fee
			}catch (NumberFormatException e) {}
			
			//save or update tag
			String tagName = fields[5];
			TagDto tagDto = tagNameDto.get(tagName);
			// A new tag name gets the flag that matches the row's type. A type outside 1 to 3
			// drops the whole row, even for account rows, before any account is saved. Tag rows
			// also bring the keywords carried in the name column.
			if (tagDto == null) { //no this tag
				if (tagName != null && !"".equals(tagName.trim()) && !"null".equals(tagName.trim())) {//has tag
					tagDto = new TagDto();
					tagDto.setTagName(tagName);
					if (type == 1) {
						tagDto.setIsInput(1);
					} else if (type == 2) {
						tagDto.setIsOutput(1);
					} else if (type == 3) {
						tagDto.setIsBudget(1);
					} else {
						Log.e(LOG_TAG, "Type error! type=" + type);
						continue;
					}
					if(status == Constants.ITEM_STATUS_FOR_TAG)
						tagDto.setKeywords(dto.getName());
					// Account rows never create or attach tags. Every other row saves the new tag
					// and caches it, so later rows with the same name find it.
					if(status != Constants.ITEM_STATUS_FOR_ACCOUNT){
						long tagId = saveTag(tagDto);
						tagDto.setId(tagId);
						dto.setTag(tagDto);
						tagNameDto.put(tagName, tagDto);
					}
				}
			} else { //save or update tag
				// An existing tag gains the flag for this row's type while its other flags stay
				// set. For example, a tag read once as type 2 and once as type 3 ends up flagged
				// for both.
				if (type == 1) {
					tagDto.setIsInput(1);
				} else if (type == 2) {
					tagDto.setIsOutput(1);
				} else if (type == 3) {
					tagDto.setIsBudget(1);
				}
				if(status == Constants.ITEM_STATUS_FOR_TAG)
					tagDto.setKeywords(dto.getName());
				if(status != Constants.ITEM_STATUS_FOR_ACCOUNT){
					updateTag(tagDto);
					dto.setTag(tagDto);
				}
			}
			
			if(fields.length >= 9){
				String accountName = fields[8];  //save or update account
				AccountDto account = accountNameDto.get(accountName);
				// Replacing keeps account 1, so its row restores it even if it was renamed since.
				if(account == null && solution == 1 && status == Constants.ITEM_STATUS_FOR_ACCOUNT && dto.getId() == 1){
					account = findAccount(1);
					account.setName(accountName);
					accountNameDto.put(accountName, account);
				}
				if(account != null){
					if(status == Constants.ITEM_STATUS_FOR_ACCOUNT){
						account.setDesc(dto.getName());
						account.setValue(dto.getFee());
						account.setType(accountType.get(type));
						updateAccount(account);
					}
					dto.setAccount(account);
				}else{
					// An unknown non-empty account name creates an account. An account row
					// supplies id, description, balance and type, while an entry row only gives a
					// cash account with that name. The new account is cached so later rows reuse
					// it.
					if(accountName != null && !"".equals(accountName.trim())){
						account = new AccountDto();
						if(status == Constants.ITEM_STATUS_FOR_ACCOUNT){
							account.setId(dto.getId());
							account.setDesc(dto.getName());
							account.setValue(dto.getFee());
							account.setType(accountType.get(type));
						}else{
							account.setType(AccountType.cash);
						}
						account.setName(accountName);
						long accountId = saveAccount(account);
						account.setId(accountId);
						dto.setAccount(account);
						accountNameDto.put(accountName, account);
					}
				}
			}

			// Only template and real entry rows are stored as items. A date that does not parse
			// skips the row, though any tag or account it created above stays saved.
			if(status != Constants.ITEM_STATUS_FOR_ACCOUNT && status != Constants.ITEM_STATUS_FOR_TAG){
				try {
					dto.setTime(exsdf.parse(fields[6].trim()).getTime());
				} catch (Exception e) {
					Log.e(LOG_TAG, "Time error! time=" + fields[6], e);
					continue;
				}
				
				try{
					int frequency = Integer.parseInt(fields[7]);
					// A negative frequency, as written for tag and account rows, keeps the row out
					// of the stored items.
					if(frequency < 0){
						continue;
					}
				}catch (Exception e) {
					Log.e(LOG_TAG, "Frequency error! Frequency=" + fields[7], e);
					continue;
				}
					
				itemListToStore.add(dto);
			}
			
		}
		br.close();
		// Entries are saved only after the whole file is read, and with account updates turned
		// off. Balances were already set from the account rows, so applying each entry again would
		// count its fee twice.
		if(itemListToStore.size() > 0){
			for(ItemDto item:itemListToStore){
				saveItem(item, true); //force not update account
			}
		}

		// makes sure a default flow account exists
		queryAllAccount(true);
	}

	/**
	 * Writes all entry columns, plus tag_id and account_id when those objects are present. Only a
	 * real entry with an account, and only when forceNotUpdateAccount is false, changes the
	 * balance, through updateAccount with the entry type as the direction. The balance is written
	 * before the item insert. The new item id is parsed from the returned Uri.
	 */
	public long saveItem(ItemDto dto, boolean forceNotUpdateAccount) {
		Util.setDataChange(true);
		ContentValues values = new ContentValues();
		values.put("type", dto.getType());
		values.put("fee", dto.getFee());
		values.put("frequency", dto.getFrequency());
		values.put("name", dto.getName());
		values.put("status", dto.getStatus());
		values.put("time", dto.getTime());
		if (dto.getTag() != null) {
			values.put("tag_id", dto.getTag().getId());
		}
		if (dto.getAccount() != null) {
			values.put("account_id", dto.getAccount().getId());
			if (!forceNotUpdateAccount && dto.getStatus() == Constants.ITEM_STATUS_REALTIME)
				updateAccount(dto.getAccount().getId(), dto.getFee(), dto.getType());
		}
		
		Uri result = resolver.insert(Balance.Item.CONTENT_URI, values);
		return Long.parseLong(result.getPathSegments().get(1));
	}

	/**
	 * Replaces an item and moves its effect on account balances: the old fee is taken back from
	 * the old account, then the new fee is applied to the new account. Only real entries (status
	 * 1) of types 1 and 2 change balances, as in saveItem. An item with newDto's id has to exist,
	 * since its old values are read first.
	 */
	public void updateItem(ItemDto newDto) {
		Util.setDataChange(true);
		// The stored row is read first, because its fee, type, status and account are needed to
		// reverse its effect.
		ItemDto oldDto = findItem(newDto.getId());
		
		//delete & recover old account value
		AccountDto oldAccountDto = oldDto.getAccount();
		boolean isRecovered = false;
		if (oldAccountDto != null && oldDto.getStatus() == Constants.ITEM_STATUS_REALTIME){
			if (oldDto.getType() == 1){
				oldAccountDto.setValue(oldAccountDto.getValue() - oldDto.getFee());
				updateAccount(oldAccountDto);
				isRecovered = true;
			}
			else if (oldDto.getType() == 2){
				oldAccountDto.setValue(oldAccountDto.getValue() + oldDto.getFee());
				updateAccount(oldAccountDto);
				isRecovered = true;
			}
		}
		
		// add new account value
		AccountDto newAccountDto = newDto.getAccount();
		// When the same account was just reversed, the object in newDto still holds the balance
		// from before that write, so the account is read again. For example, with an account at
		// 100 and an old type 2 fee of 30, the reversal stores 130. A new type 2 fee of 40 then
		// gives 90 after the reload, but would give 60 without it.
		if(isRecovered && newAccountDto != null && oldAccountDto.getId() == newAccountDto.getId())
			newAccountDto = findAccount(newAccountDto.getId()); //new value
			
		if (newAccountDto != null && newDto.getStatus() == Constants.ITEM_STATUS_REALTIME){
			if (newDto.getType() == 1){
				newAccountDto.setValue(newAccountDto.getValue() + newDto.getFee());
				updateAccount(newAccountDto);
			}
			else if (newDto.getType() == 2){
				newAccountDto.setValue(newAccountDto.getValue() - newDto.getFee());
				updateAccount(newAccountDto);
			}
		}
		
		ContentValues values = new ContentValues();
		values.put("type", newDto.getType());
		values.put("fee", newDto.getFee());
		values.put("frequency", newDto.getFrequency());
		values.put("name", newDto.getName());
		values.put("status", newDto.getStatus());
		values.put("time", newDto.getTime());
		if (newDto.getTag() != null) {
			values.put("tag_id", newDto.getTag().getId());
		}
		// When the new entry has no account, account_id is left out of the update, so the stored
		// column keeps its previous value.
		if (newAccountDto != null) {
			values.put("account_id", newAccountDto.getId());
		}
		resolver.update(Balance.Item.CONTENT_URI, values, "_id=?",
				new String[] { String.valueOf(newDto.getId()) });
	}

}
