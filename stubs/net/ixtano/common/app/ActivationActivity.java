/*
 * Stand-in for the maker's licence activation screen. There is no licence server here, so every
 * activation is refused: the screen says so and returns RESULT_CANCELED.
 */
package net.ixtano.common.app;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class ActivationActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView message = new TextView(this);
		message.setText("Activation refused: no licence server is reachable");
		setContentView(message);
		setResult(RESULT_CANCELED);
	}
}
