/*
 * Main screen of the balance app, where an entry is typed and handed on to other screens. onCreate
 * wires the date stepper, the type radio group, the buttons for the monthly totals and the ad
 * banner. The `date` field, the `type` field and the raw input text are passed as intent extras to
 * EditBalanceList or SmartList. onResume reloads the totals for the month held in `statisticCal`,
 * and the month arrows call it directly to redraw. onDestroy exports data when it has changed and
 * the saveOnQuit preference is set.
 */
package net.ixtano.hibalance.cn.activity;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.casee.adsdk.CaseeAdView;
import com.mobclick.android.MobclickAgent;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import net.ixtano.common.app.ApplicationHandler;
import net.ixtano.hibalance.cn.R;
import net.ixtano.hibalance.cn.dao.BalanceDaoHelper;
import net.ixtano.hibalance.cn.util.Authentication;
import net.ixtano.hibalance.cn.util.Constants;
import net.ixtano.hibalance.cn.util.Util;

/**
 * 首页
 */
public class InitialActivity extends Activity {

	private static final String LOG_TAG = "InitialActivity";
	private Button foreButton;
	private Button nowButton;
	private Button backButton;
	private EditText balanceInput;
	private Button submitButton;
	
	private Button fromTemplateBtn;
	private Button fromBudgetBtn;
	
	/**
	 * Day the entry is booked on; the day arrows and the date picker change it, and it is sent as
	 * epoch milliseconds in the "TIME" extra.
	 */
	private Calendar date;
	private SimpleDateFormat dateSdf;
	/**
	 * Selected radio button as a number: 1 for input, 2 for output, 3 for budget; the screen
	 * starts at 2 to match the output button checked in onCreate.
	 */
	private int type;
	
	private Authentication authentication;
	
	private SimpleDateFormat monthSdf;
	/**
	 * Month totals from getCurrentMonthCount, read by onResume with index 0 as input, 1 as output
	 * and 2 as budget.
	 */
	private double[] monthDatas;
	/**
	 * Month whose totals are shown; it moves independently of `date`.
	 */
	private Calendar statisticCal;
	private TextView currentStatistics;
	
	/**
	 * Ad view, created only for non-VIP users; it stays null otherwise, so onResume checks for
	 * null before removing it.
	 */
	private CaseeAdView cav;
	private LinearLayout layout;
	private LinearLayout submitLayout;
	
	private BalanceDaoHelper daoHelper;
	private SharedPreferences prefs;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

        MobclickAgent.onError(this);
        dateSdf = new SimpleDateFormat(getString(R.string.date_format));
        monthSdf = new SimpleDateFormat(getString(R.string.month_format));
        
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        
        // 创建身份识别类
        authentication = new Authentication(this);
        // Runs before any view lookups; the totals in onResume are filled in only when
        // isLowAuthenticated holds.
        authentication.authenticateHigh();
        
        daoHelper = new BalanceDaoHelper(this);
        // 检查账户是否不存在，如果不存在就初始化之
        daoHelper.initialFolders();
        
        statisticCal = Calendar.getInstance();
        
        foreButton = (Button) findViewById(R.id.foreBtn);
        foreButton.setText(">");
        foreButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				date.add(Calendar.DATE, 1);
				showDate();
			} 
        });
        nowButton = (Button) findViewById(R.id.nowBtn);
        nowButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				DatePickerDialog dialog = new DatePickerDialog(InitialActivity.this, 
						new DatePickerDialog.OnDateSetListener(){
							@Override
							public void onDateSet(DatePicker view, int year,
									int monthOfYear, int dayOfMonth) {
								date.set(Calendar.YEAR, year);
								date.set(Calendar.MONTH, monthOfYear);
								date.set(Calendar.DATE, dayOfMonth);
								showDate();
							}
						}, date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DATE));
				
				dialog.show();
			}
        });
        // The arrow listeners above read `date` only when clicked, so assigning it here is early
        // enough; showDate must follow because it reads both `date` and nowButton.
        date = Calendar.getInstance();
        showDate();
        backButton = (Button) findViewById(R.id.backBtn);
        backButton.setText("<");
        backButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				date.add(Calendar.DATE, -1);
				showDate();
			} 
        });
        
        balanceInput = (EditText) findViewById(R.id.inputBalance);
        balanceInput.setHint(getString(R.string.input_tips));
        
        submitButton = (Button) findViewById(R.id.submitBtn);
        submitButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				String inputBalance = balanceInput.getText().toString();
				// decomposit shows its own toast and returns null on bad input, so nothing is
				// started in that case.
				String[] items = decomposit(inputBalance);
				if(items != null && items.length >= 1) {
					Intent intent = new Intent();
					intent.setClass(InitialActivity.this, EditBalanceList.class);
					intent.putExtra("ITEMS", items);
					intent.putExtra("TIME", date.getTime().getTime());
					intent.putExtra("TYPE", type);
					startActivity(intent);
				}
			}
        });
        
        submitLayout = (LinearLayout) findViewById(R.id.submitLayout);
        
        // Built in code rather than from the layout so it can be added to and removed from
        // submitLayout; it is shown only for the output type.
        fromBudgetBtn = new Button(InitialActivity.this);
        fromBudgetBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				Intent intent = new Intent();
				intent.putExtra("TIME", date.getTime().getTime());
				intent.putExtra("TO_TYPE", type);
				// 3 matches the budget value of `type`, so SmartList is asked to copy budget items
				// into the chosen type.
				intent.putExtra("FROM_TYPE", 3);
				intent.putExtra("STATUS", Constants.ITEM_STATUS_REALTIME);
				intent.setClass(InitialActivity.this, SmartList.class);
				startActivity(intent);
			}
		});
        fromBudgetBtn.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        fromBudgetBtn.setText(getString(R.string.input_from_budget));
        RadioGroup radioGroup = (RadioGroup) findViewById(R.id.typeRadioGroup);
        radioGroup.check(R.id.outputRadioButton);
        RadioButton outputRadioBtn = (RadioButton) findViewById(R.id.outputRadioButton);
        outputRadioBtn.setTextColor(Color.GREEN);
        submitLayout.addView(fromBudgetBtn);
        // Must match the radio button checked two lines above, because setting the check before
        // the listener is attached does not fire it.
        type = 2;
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Each branch turns the chosen button green and the other two white. The
				// budget-copy button is shown only for output; indexOfChild guards against adding
				// it twice.
				if(checkedId == R.id.inputRadioButton) {
					RadioButton inputBtn = (RadioButton) findViewById(R.id.inputRadioButton);
					inputBtn.setTextColor(Color.GREEN);
					inputBtn = (RadioButton) findViewById(R.id.outputRadioButton);
					inputBtn.setTextColor(Color.WHITE);
					inputBtn = (RadioButton) findViewById(R.id.budgetRadioButton);
					inputBtn.setTextColor(Color.WHITE);
					type = 1;
					
					submitLayout.removeView(fromBudgetBtn);
				}
				else if(checkedId == R.id.outputRadioButton) {
					RadioButton outputBtn = (RadioButton) findViewById(R.id.outputRadioButton);
					outputBtn.setTextColor(Color.GREEN);
					outputBtn = (RadioButton) findViewById(R.id.inputRadioButton);
					outputBtn.setTextColor(Color.WHITE);
					outputBtn = (RadioButton) findViewById(R.id.budgetRadioButton);
					outputBtn.setTextColor(Color.WHITE);
					type = 2;
					
					if(submitLayout.indexOfChild(fromBudgetBtn) < 0) {
						submitLayout.addView(fromBudgetBtn);
					}
				}
				else if(checkedId == R.id.budgetRadioButton) {
					RadioButton budgetBtn = (RadioButton) findViewById(R.id.budgetRadioButton);
					budgetBtn.setTextColor(Color.GREEN);
					budgetBtn = (RadioButton) findViewById(R.id.inputRadioButton);
					budgetBtn.setTextColor(Color.WHITE);
					budgetBtn = (RadioButton) findViewById(R.id.outputRadioButton);
					budgetBtn.setTextColor(Color.WHITE);
					type = 3;
					
					submitLayout.removeView(fromBudgetBtn);
				}
				Log.v(LOG_TAG, "checked type=" + type);
			}
        });
        
        // 每个类型统计数字的单击事件
        int[] purposeIds = new int[] {R.id.current_input_detail, R.id.current_output_detail, R.id.current_budget_detail};
        for(int i=0;i<purposeIds.length;i++) {
        	TextView currentInBtn = (TextView) findViewById(purposeIds[i]);
        	// Copied into a final local so the anonymous listener can capture it; position 0, 1
        	// and 2 becomes type 1, 2 and 3.
        	final int j = i;
            currentInBtn.setOnClickListener(new View.OnClickListener(){
    			@Override
    			public void onClick(View v) {
    				Intent intent = new Intent();
    				intent.setClass(InitialActivity.this, ViewBalanceList.class);
    				intent.putExtra("TYPE", j+1);
    				intent.putExtra("QUERY_MONTH", monthSdf.format(statisticCal.getTime()));
    				// Hands the intent to the authentication helper instead of calling
    				// startActivity.
    				authentication.authenticateLow(intent);
    			}
            });
        }
        
        fromTemplateBtn = (Button) findViewById(R.id.templateBtn);
        fromTemplateBtn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(InitialActivity.this, SmartList.class);
				intent.putExtra("TIME", date.getTime().getTime());
				intent.putExtra("TO_TYPE", type);
				intent.putExtra("FROM_TYPE", type);
				intent.putExtra("STATUS", Constants.ITEM_STATUS_TEMPLATE);
				startActivity(intent);
			}
        });
        
        currentStatistics = (TextView) findViewById(R.id.current_statistic);
        
        TextView statisticBack = (TextView) findViewById(R.id.statistic_back);
		statisticBack.setText("<<<");
		statisticBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				Log.d(LOG_TAG, "before add -1 month, now:" + statisticCal.get(Calendar.MONTH));
				statisticCal.add(Calendar.MONTH, -1);
				Log.d(LOG_TAG, "add -1 month, now:" + statisticCal.get(Calendar.MONTH));
				// Calls onResume directly so the label and totals are redrawn for the new month
				// without a lifecycle change.
				onResume();
			}
		});
        TextView statisticFore = (TextView) findViewById(R.id.statistic_fore);
        statisticFore.setText(">>>");
        statisticFore.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View arg0) {
        		Log.d(LOG_TAG, "before add 1 month, now:" + statisticCal.get(Calendar.MONTH));
        		statisticCal.add(Calendar.MONTH, 1);
        		Log.d(LOG_TAG, "add 1 month, now:" + statisticCal.get(Calendar.MONTH));
        		onResume();
			}
		});
        
        initialAdvertise();
    }
	
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		currentStatistics.setText(monthSdf.format(statisticCal.getTime()));
		// Clears the input so a returning user does not resubmit the previous text.
		balanceInput.setText("");
		
		monthDatas = daoHelper.getCurrentMonthCount(statisticCal);
		if(authentication.isLowAuthenticated()) {
			TextView currentOutputTv = (TextView) findViewById(R.id.current_output);
			currentOutputTv.setText(getString(R.string.current_output) + Util.round(monthDatas[1], 2) + getString(R.string.money_unit));
			TextView currentInputTv = (TextView) findViewById(R.id.current_input);
			currentInputTv.setText(getString(R.string.current_input) + Util.round(monthDatas[0], 2) + getString(R.string.money_unit));
			TextView currentBudgetTv = (TextView) findViewById(R.id.current_budget);
			currentBudgetTv.setText(getString(R.string.current_budget) + Util.round(monthDatas[2], 2) + getString(R.string.money_unit));
		}
		
		TextView ouputTV = (TextView) findViewById(R.id.current_output_detail);
		// Output turns red only when a positive budget is exceeded. For example, budget 1000 with
		// output 1200 gives red, and budget 0 with any output stays green.
		if(monthDatas[2] > 0 && monthDatas[1] > monthDatas[2]) {
			ouputTV.setTextColor(Color.RED);
		}
		else {
			ouputTV.setTextColor(Color.GREEN);
		}
		
		// Covers a user who becomes VIP after onCreate: the banner is dropped and the input gets
		// back its second line.
		if(ApplicationHandler.isVip(this)) {
			if(cav != null) {
				layout.removeView(cav);
				balanceInput.setMinLines(2);
			}
		}
	}

	/**
	 * 将输入分解为不同项目，每个项目仅针对单一的主题
	 */
	private String[] decomposit(String input) {
		// Splits text such as "lunch12.5bus2" into ["lunch:12.5", "bus:2"] by inserting a colon at
		// the start of each run of digits and starting a new item at each switch back from digits
		// to other characters. Input that is blank, or whose last character is not a digit, gets a
		// toast and null.
		if(input == null || input.trim().equals("")) {
			Toast.makeText(this, getString(R.string.input_error_1) , Toast.LENGTH_SHORT).show();
			return null;
		}
		
		if(!Character.isDigit(input.charAt(input.length() - 1))) {
			Toast.makeText(this, getString(R.string.input_error_2) , Toast.LENGTH_SHORT).show();
			return null;
		}
		
		List<String> resultList = new ArrayList<String>();
		StringBuilder sb = new StringBuilder();
		// 标识是否是项目名称的处理(交替出现,第一个字符表示项目名称)
		boolean isFirstDigit = true;
		boolean isFirstLetter = true;
		for(int i=0;i<input.length();i++) {
			// 处理数字，默认第一个字符为数字
			if(Character.isDigit(input.charAt(i)) || ('.' == input.charAt(i) && i > 0 && Character.isDigit(input.charAt(i-1)))) {
				if(isFirstDigit) {
					// 在数字前面插入冒号
					sb.append(":");
				}
				sb.append(input.charAt(i));
				isFirstDigit = false;
				isFirstLetter = true;
			}
			else {
				// 处理字母
				if(isFirstLetter) {
					// Both flags are true only at index 0, so this empty branch covers input that
					// starts with a name and nothing is flushed yet.
					if(isFirstDigit) {
						// 没有得到数字之前计算的无效字母
					}
					else {
						// 表示前面是项目
						resultList.add(sb.toString());
					}
					sb = new StringBuilder();
				}
				sb.append(input.charAt(i));
				isFirstDigit = true;
				isFirstLetter = false;
			}
		}
		// Leading digits give an item with no name, for example "12" becomes ":12". Only this last
		// item is trimmed, so spaces before a later name are kept.
		if(sb.length() > 0) {
			// 表示最后一组是项目
			resultList.add(sb.toString().trim());
		}
		return resultList.toArray(new String[0]);
	}
	
	/**
	 * 显示当前选择的日期
	 */
	private void showDate() {
		int showYear = date.get(Calendar.YEAR);
		int showMonth = date.get(Calendar.MONTH);
		int showDate = date.get(Calendar.DATE);
		String desc = "";
		// Labels the date relative to today, for offsets -2 to +2 only; other dates get an empty
		// label, so the text starts with a space.
		for(int i=-2; i<3; i++) {
			Calendar now = Calendar.getInstance();
			now.add(Calendar.DATE, i);
			if(showYear == now.get(Calendar.YEAR) && showMonth == now.get(Calendar.MONTH) && showDate == now.get(Calendar.DATE)) {
				if(i == -2) {
					desc = getString(R.string.before_2_day);
				}
				else if(i == -1) {
					desc = getString(R.string.before_1_day);
				}
				else if(i == 0) {
					desc = getString(R.string.today);
				}
				else if(i == 1) {
					desc = getString(R.string.after_1_day);
				}
				else if(i == 2) {
					desc = getString(R.string.after_2_day);
				}
				break;
			}
		}
		nowButton.setText(desc + " " + dateSdf.format(date.getTime()));
	}
	
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
	/**
	 * 处理广告
	 */
	private void initialAdvertise() {
		// Non-VIP users get a 48-pixel banner inserted at the top of main_layout and a one-line
		// input box. VIP users get no banner and a two-line input box.
		if(!ApplicationHandler.isVip(this)) {
			layout = (LinearLayout) findViewById(R.id.main_layout);
			String ADCODE = "YOUR_CASEE_AD_CODE"; //这里输入你的广告代码
			boolean isTestMode = false;//是否开启测试模式
			int REFREASH_INTERVAL = 30000;//刷新间隔为30 seconds
			int AD_BACKGROUND_COLOR = Color.BLACK;
			int AD_FONT_COLOR = Color.WHITE;
			cav = new CaseeAdView(this, null, 0,
						ADCODE, isTestMode, REFREASH_INTERVAL, AD_BACKGROUND_COLOR, AD_FONT_COLOR);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.FILL_PARENT, 48);
			layout.addView(cav, 0, params);
			balanceInput.setMinLines(1);
		}
		else {
			balanceInput.setMinLines(2);
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every menu screen goes through authenticateLow; only exit finishes the activity
		// directly.
		switch (item.getItemId()) {
		case R.id.statistics:
			authentication.authenticateLow(ChartList.class);
			break;
		case R.id.account:
			authentication.authenticateLow(AccountList.class);
			break;
		case R.id.tag_management:	
			authentication.authenticateLow(ViewTagList.class);
			break;
		case R.id.template:
			authentication.authenticateLow(TemplateList.class);
			break;
		case R.id.preference:
			authentication.authenticateLow(SettingPreference.class);
			break;
		case R.id.exit:
			InitialActivity.this.finish();
			break;
		default:
			;
		}
		return true;
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		switch(this.getResources().getConfiguration().orientation){
			case Configuration.ORIENTATION_LANDSCAPE:
				break;
			case Configuration.ORIENTATION_PORTRAIT:
				break;
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Export needs both conditions: changed data and the saveOnQuit preference, which defaults
		// to false. The change flag is cleared only after an export.
		if(Util.isDataChanged()) {
			if(prefs.getBoolean("saveOnQuit", false)) {
				Util.exportData(prefs, daoHelper, InitialActivity.this);
				Util.setDataChange(false);
			}
		}
	}
	
}
