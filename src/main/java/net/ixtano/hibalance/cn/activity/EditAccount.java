/*
 * Shows a form for creating or editing one account: name, amount, description and type. onCreate
 * fills the form in one of two ways: blank with hints, or from an "ACCOUNT_MAP" HashMap passed in
 * the intent extras, in which case the edited account's id is kept in accountId. The type
 * spinner's listener keeps selectedAccountType in step with the chosen row. The save listener
 * checks the text fields and builds an AccountDto. It calls saveAccount while accountId is still
 * -1, or any value up to 0, and updateAccount otherwise, then closes the activity.
 */
package net.ixtano.hibalance.cn.activity;

import android.app.Activity;
import android.os.Bundle;
import android.text.method.DigitsKeyListener;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;

import net.ixtano.hibalance.cn.R;
import net.ixtano.hibalance.cn.dao.AccountDto;
import net.ixtano.hibalance.cn.dao.AccountType;
import net.ixtano.hibalance.cn.dao.BalanceDaoHelper;

public class EditAccount extends Activity{

	private static final String LOG_TAG = "EditAccount";
	
	/**
	 * Source of the type list and of id lookups; it is not the chosen type.
	 */
	private AccountType accountType;
	
	private BalanceDaoHelper daoHelper;
	
	private Spinner accountTypeSpinner;
	
	private EditText accountNameET;
	
	private EditText accountValueET;
	
	private EditText accountDescET;
	
	private Button saveBtn;
	
	private Button cancelBtn;
	
	/**
	 * Type written into the DTO on save; set in onCreate and replaced on every spinner selection.
	 */
	private AccountType selectedAccountType;
	
	/**
	 * -1 marks a new account; it is replaced only by the map's "ID" entry when editing.
	 */
	private long accountId = -1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.account_edit);
		
		
		accountType = new AccountType(this);
		
		daoHelper = new BalanceDaoHelper(this);
		
		accountNameET = (EditText)findViewById(R.id.accountName);
		accountValueET = (EditText)findViewById(R.id.accountValue);
		accountDescET = (EditText)findViewById(R.id.accountDesc);
		
		accountTypeSpinner = (Spinner)findViewById(R.id.account_type_spinner);
		
		// A missing extras bundle and a missing "ACCOUNT_MAP" entry both leave account null, which
		// puts the form into create mode.
		Bundle bundle = getIntent().getExtras();
		HashMap<String, Object> account = null;
		if(bundle != null){
			Serializable obj = bundle.getSerializable("ACCOUNT_MAP");
			if(obj != null){
				account = (HashMap<String, Object>)obj;
			}
			
		}
		
		if(account != null){
			setTitle(getString(R.string.modify_account));
		}else{
			setTitle(getString(R.string.new_account));
		}
		
		saveBtn = (Button)findViewById(R.id.saveBtn);
		saveBtn.setOnClickListener(saveBtnOnclickListener());
		
		cancelBtn = (Button)findViewById(R.id.cancelBtn);
		cancelBtn.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				finish();
			}
		});
		
		// Sign and decimal point are allowed, so text such as "-12.5" can be typed but letters
		// cannot.
		DigitsKeyListener numericOnlyListener = new DigitsKeyListener(true, true);
		accountValueET.setKeyListener(numericOnlyListener);
		
		final List<AccountType> accountTypes = accountType.getAccountTypes();
		String[] accountTypeNames = new String[accountTypes.size()];
		
		for(int i = 0; i < accountTypes.size(); i++){
			accountTypeNames[i] = accountTypes.get(i).getName();
		}
		
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item,accountTypeNames);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		accountTypeSpinner.setAdapter(adapter);
		accountTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			public void onItemSelected(AdapterView<?> parent, View view, int position,long id) {
				// Uses the row id as an index into accountTypes; with an ArrayAdapter the id
				// equals the position, so row 2 maps to accountTypes.get(2).
				selectedAccountType = accountTypes.get((int)id);
			}

			public void onNothingSelected(AdapterView<?> arg0) {
				
			}
		});
		
		if(account == null){
			accountNameET.setHint(getString(R.string.account_name));
			accountValueET.setHint(getString(R.string.remaining_sum));
			accountDescET.setHint(getString(R.string.account_desc));
			
			// Selecting row 0 in code and also setting selectedAccountType directly means a save
			// works even before the listener fires; accountTypes must not be empty.
			accountTypeSpinner.setSelection(0);
			selectedAccountType = accountTypes.get(0);
		}else{
			accountNameET.setText((String)account.get("NAME"));
			accountValueET.setText(account.get("VALUE").toString());
			accountDescET.setText((String)account.get("DESC"));
			
			// The spinner position is derived from the type id, which relies on types being listed
			// in id order starting at 1: the type with id 3 is shown at row 2.
			selectedAccountType = accountType.get((Integer)account.get("TYPE_ID"));
			accountTypeSpinner.setSelection(selectedAccountType.getId() - 1);
			
			// A stored id above 0 makes the save button call updateAccount instead of saveAccount.
			accountId = (Long)account.get("ID");
		}
	}
	
	private View.OnClickListener saveBtnOnclickListener(){
		return new View.OnClickListener() {
			
			public void onClick(View v) {
				AccountDto accountDto = new AccountDto();
				accountDto.setId(accountId);
				
				final String valueString = accountValueET.getText().toString();
				final String nameString = accountNameET.getText().toString();
				
				// A sign or a decimal point alone holds no amount either.
				if(valueString == null || !valueString.matches(".*\\d.*")){
					Toast.makeText(EditAccount.this, getString(R.string.remaining_sum_can_not_empty), Toast.LENGTH_SHORT).show();
				}else if(nameString == null || nameString.equals("")){
					Toast.makeText(EditAccount.this, getString(R.string.account_name_can_not_empty), Toast.LENGTH_SHORT).show();
				}else{
					// The digit check above has already rejected text with no digit before this
					// parse.
					accountDto.setValue(Double.parseDouble(valueString));
					accountDto.setName(nameString);
					accountDto.setType(selectedAccountType);
					accountDto.setDesc(accountDescET.getText().toString());
					
					String tip;
					if(accountId <= 0){
						daoHelper.saveAccount(accountDto);
						tip = getString(R.string.save_success);
					}else{
						daoHelper.updateAccount(accountDto);
						tip = getString(R.string.modify_success);
					}
					Toast.makeText(EditAccount.this, tip, Toast.LENGTH_SHORT).show();
					
					finish();
				}	
			}
		};
	}
}
