/*
 * Moves an amount from one account to another. Both spinners share one adapter of account names
 * loaded once in onCreate. Each selection stores the matching AccountDto and shows its current
 * value in a text field. The save listener checks the amount and both selections in turn and shows
 * a toast for the first problem it finds. Otherwise it calls transferAccount and closes the
 * screen.
 */
package net.ixtano.hibalance.cn.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import java.util.List;

import net.ixtano.hibalance.cn.R;
import net.ixtano.hibalance.cn.dao.AccountDto;
import net.ixtano.hibalance.cn.dao.BalanceDaoHelper;
import net.ixtano.hibalance.cn.util.Util;

/**
 * 账户之间转账的Activity
 */
public class AccountTransfer extends Activity {

	private static final String LOG_TAG = "AccountTransfer";

	private BalanceDaoHelper daoHelper;

	private EditText fromAccountET, toAccountET, transferSumET;

	private Button saveBtn, cancelBtn;

	private Spinner fromAccountSpinner, toAccountSpinner;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.account_transfer);

		daoHelper = new BalanceDaoHelper(this);

		saveBtn = (Button) findViewById(R.id.saveBtn);
		cancelBtn = (Button) findViewById(R.id.cancelBtn);

		fromAccountSpinner = (Spinner) findViewById(R.id.account_name_spinner_from);
		toAccountSpinner = (Spinner) findViewById(R.id.account_name_spinner_to);

		fromAccountET = (EditText) findViewById(R.id.fromAccountValue);
		toAccountET = (EditText) findViewById(R.id.toAccountValue);
		transferSumET = (EditText) findViewById(R.id.accountValue);

		// 初始化账户下拉框
		final List<AccountDto> accountList = daoHelper.queryAllAccount(false);

		String[] accountNames = Util.getAccountNames(accountList);

		// One adapter serves both spinners, so a given position refers to the same account in
		// each.
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, accountNames);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		fromAccountSpinner.setAdapter(adapter);
		fromAccountSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

				// For an ArrayAdapter the row id equals the position, so it can index accountList
				// directly.
				selectedFromAccount = accountList.get((int) id);
				fromAccountET.setText(String.valueOf(selectedFromAccount.getValue()));
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});

		toAccountSpinner.setAdapter(adapter);
		toAccountSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				selectedToAccount = accountList.get((int) id);
				toAccountET.setText(String.valueOf(selectedToAccount.getValue()));
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		saveBtn.setOnClickListener(saveBtnOnclickListener());
		cancelBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				AccountTransfer.this.finish();
			}
		});
	}

	/**
	 * Checks run in a fixed order: an amount containing at least one digit, a source account, a
	 * target account, then two different accounts. Only when all pass is the transfer written and
	 * the screen finished.
	 */
	private View.OnClickListener saveBtnOnclickListener() {
		return new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				String valueString = transferSumET.getText().toString();
				// A sign or a decimal point alone holds no amount either.
				if (valueString == null || !valueString.matches(".*\\d.*")) {
					Toast.makeText(AccountTransfer.this, getString(R.string.trans_sum_can_not_empty), Toast.LENGTH_SHORT).show();
				} else if (selectedFromAccount == null) {
					Toast.makeText(AccountTransfer.this, getString(R.string.trans_from_can_not_empty), Toast.LENGTH_SHORT).show();
				} else if (selectedToAccount == null) {
					Toast.makeText(AccountTransfer.this, getString(R.string.trans_to_can_not_empty), Toast.LENGTH_SHORT).show();
				} else if (selectedFromAccount == selectedToAccount) {
					// Both fields are taken from the same accountList, so picking the same entry
					// in both spinners yields the same instance, and the == comparison catches it.
					Toast.makeText(AccountTransfer.this, getString(R.string.trans_from_to_can_not_equal), Toast.LENGTH_SHORT).show();
				} else {
					// The amount text is parsed only after the checks; the account ids come from
					// the stored DTOs, not from the spinner text.
					daoHelper.transferAccount(selectedFromAccount.getId(), selectedToAccount.getId(), Double.parseDouble(valueString));
					Toast.makeText(AccountTransfer.this, getString(R.string.trans_success), Toast.LENGTH_SHORT).show();
					AccountTransfer.this.finish();
				}
			}
		};
	}

	/**
	 * Null until the matching spinner reports a selection; only the spinner listeners in onCreate
	 * set them.
	 */
	private AccountDto selectedFromAccount, selectedToAccount;

}
