/*
 * Holds the int codes and string keys that screens share: context menu ids, statistics display
 * modes, item status codes, backup folder segments, Intent extra names, and the keys of the String
 * maps that carry items, accounts, tags and statistics. Several keys share the same text, such as
 * "ID" and "TAG", so a key only has meaning together with the kind of map it is used on.
 */
package net.ixtano.hibalance.cn.util;

/**
 * 项目中使用的常数保存类
 */
public class Constants {

	// context menu
	public static final int CONTEXT_MENU_UPDATE_TAG = 0x00;
	/**
	 * With the update-tag id of 0, these form the ids 0 to 5, each unique, so a menu handler can
	 * switch on the selected item's id.
	 */
	public static final int CONTEXT_MENU_DELETE = 0x01;
	public static final int CONTEXT_MENU_UPDATE = 0x02;
	public static final int CONTEXT_MENU_SAVE_AS_TEMPLATE = 0x03;
	public static final int CONTEXT_MENU_TRANSFER = 0x04;
	public static final int CONTEXT_MENU_CHECK_FLOW = 0x05;

	// 点击统计主界面后的跳转显示类型
	public static final int STAT_SHOW_TYPE_GRAPH = 0x00; // 图形
	/**
	 * The two display modes are 0 for graph and 1 for report.
	 */
	public static final int STAT_SHOW_TYPE_REPORT = 0x01; // 报表

	// 单条账目状态: 1.实时 2.模版 3.标签(无账户) 4.账户(无标签)
	public static final int ITEM_STATUS_REALTIME = 1;
	/**
	 * These values match the status codes documented on the item table's status column, so they
	 * can be stored and compared directly.
	 */
	public static final int ITEM_STATUS_TEMPLATE = 2;
	public static final int ITEM_STATUS_FOR_TAG = 3;
	public static final int ITEM_STATUS_FOR_ACCOUNT = 4;

	// 文件夹路径
	public static final String FOLDER_IXTANO = "/IxtaNo_Net";
	/**
	 * Each segment starts with a slash, so joining them needs no separator; e.g. FOLDER_IXTANO +
	 * FOLDER_HIBALANCE gives "/IxtaNo_Net/HiBalance".
	 */
	public static final String FOLDER_HIBALANCE = "/HiBalance";
	public static final String FOLDER_BACKUP = "/Backup";

	// INTENT
	// ITEMS:List<Map<String, String>>
	public static final String INTENT_KEY_ITEMS = "ITEMS";
	// STATUS:String from ITEM_STATUS_REALTIME<->ITEM_STATUS_FOR_ACCOUNT records
	public static final String INTENT_KEY_STATUS = "STATUS";
	// TYPE:String from 1(收入)/2(支出)/3(预算) records
	public static final String INTENT_KEY_TYPE = "TYPE";
	// QUERY_MONTH:查询月份
	public static final String INTENT_KEY_QUERY_MONTH = "QUERY_MONTH";
	// FROM_TYPE:String from 1(收入)/2(支出)/3(预算) records
	public static final String INTENT_KEY_FROM_TYPE = "FROM_TYPE";
	// TO_TYPE:String from 1(收入)/2(支出)/3(预算) records
	public static final String INTENT_KEY_TO_TYPE = "TO_TYPE";
	// Map<String, String>
	public static final String INTENT_KEY_ITEM_MAP = "ITEM_MAP";
	// Map<String, String>(save/key)
	public static final String INTENT_KEY_ACCOUNT_MAP = "ACCOUNT_MAP";
	// TAG_ID:long
	public static final String INTENT_KEY_TAG_ID = "TAG_ID";
	// TAG_NAME:String
	public static final String INTENT_KEY_TAG_NAME = "TAG_NAME";
	// TIME:int
	public static final String INTENT_KEY_TIME = "TIME";
	// ACCOUNT_ID:long
	public static final String INTENT_KEY_ACCOUNT_ID = "ACCOUNT_ID";
	// ACCOUNT_NAME:String
	public static final String INTENT_KEY_ACCOUNT_NAME = "ACCOUNT_NAME";

	// 流水查询Intent .putExtra(Map<String, String>)
	public final static String ITEM_KEY_ID = "ID";
	/**
	 * Keys of one item's String map. Suffixes such as _DOUBLE, _LONG and _INT name the type the
	 * string value holds, while the key text can differ from the constant name; e.g.
	 * ITEM_KEY_DATE_LONG is "DATE_INT".
	 */
	public final static String ITEM_KEY_ACCOUNT = "ACCOUNT";
	public final static String ITEM_KEY_ACCOUNT_ID = "ACCOUNT_ID";
	public final static String ITEM_KEY_ITEM = "ITEM";
	public final static String ITEM_KEY_FEE_DOUBLE = "FEE";
	public final static String ITEM_KEY_DATE = "DATE";
	public final static String ITEM_KEY_DATE_LONG = "DATE_INT";
	public final static String ITEM_KEY_TYPE = "TYPE";
	public final static String ITEM_KEY_TYPE_INT = "TYPE_INT";
	public final static String ITEM_KEY_TAG = "TAG";
	public final static String ITEM_KEY_TAG_ID_LONG = "TAG_ID_LONG";
	public final static String ITEM_KEY_CHECKED = "CHECKED";
	public final static String ITEM_KEY_SUM = "DATE_SUM"; // 标志合计行

	/**
	 * ACCOUNT_KEY_ID and ACCOUNT_KEY_TYPE have the same text as ITEM_KEY_ID and ITEM_KEY_TYPE, so
	 * putting account and item entries into one map would make them overwrite each other.
	 */
	public final static String ACCOUNT_KEY_ID = "ID";
	public final static String ACCOUNT_KEY_TYPE = "TYPE";
	public final static String ACCOUNT_KEY_TYPE_ID = "TYPE_ID";
	public final static String ACCOUNT_KEY_NAME = "NAME";
	public final static String ACCOUNT_KEY_VALUE = "VALUE";
	public final static String ACCOUNT_KEY_DESC = "DESC";

	public final static String TAG_KEY_ID = "ID";
	public final static String TAG_KEY_NAME = "NAME";
	public final static String TAG_KEY_DESC = "DESC";

	// 各项收入计数(Input/Output/Will)Intent .putExtra(List<Map<String, String>>)
	public final static String ITEM_KEY_COUNTER = "COUNTER";

	// 各项收入占比(Input/Output/Will)Intent .putExtra(Map<String, String>)
	public final static String STAT_KEY_TAG = "TAG";
	/**
	 * STAT_KEY_TAG has the same text, "TAG", as ITEM_KEY_TAG.
	 */
	public final static String STAT_KEY_PERCENT = "PERCENT";

	// 各项统计资金(Input/Output/Will) Map<String,String>
	public final static String STAT_KEY_INPUT = "INPUT";
	public final static String STAT_KEY_OUTPUT = "OUTPUT";
	public final static String STAT_KEY_BUDGET = "BUDGET";
	public final static String STAT_KEY_MONTH = "MONTH";
	public final static String STAT_KEY_SUM = "SUM";
}
