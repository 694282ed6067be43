/*
 * Starts the main screen on a fresh database and checks the first-run state. The three month
 * totals are 0.0, spending is the chosen type, and exactly one account exists: id 1, named 钱包.
 */
package net.ixtano.hibalance.cn.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.widget.RadioGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import net.ixtano.hibalance.cn.R;
import net.ixtano.hibalance.cn.provider.Balance;

@RunWith(RobolectricTestRunner.class)
public class InitialActivityStartTest {

	@Test
	public void startShowsEmptyMonthOutputChosenAndDefaultAccount() {
		InitialActivity activity = Robolectric.buildActivity(InitialActivity.class).setup().get();

		assertEquals("收入：0.0元", ((TextView) activity.findViewById(R.id.current_input)).getText().toString());
		assertEquals("支出：0.0元", ((TextView) activity.findViewById(R.id.current_output)).getText().toString());
		assertEquals("预算：0.0元", ((TextView) activity.findViewById(R.id.current_budget)).getText().toString());
		assertEquals(R.id.outputRadioButton,
				((RadioGroup) activity.findViewById(R.id.typeRadioGroup)).getCheckedRadioButtonId());

		// Reads the accounts through the content provider rather than the DAO, so the provider's
		// account URI is exercised too.
		Cursor c = activity.getContentResolver().query(Balance.Account.CONTENT_URI,
				new String[] { "_id", "name" }, null, null, null);
		assertTrue(c.moveToFirst());
		assertEquals(1, c.getLong(0));
		assertEquals("钱包", c.getString(1));
		// A second account created on first start would fail this count.
		assertEquals(1, c.getCount());
		c.close();
	}
}
