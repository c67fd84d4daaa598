/*
 * Passes the login screen's outcome back up. The button starts LoginActivity for a result, and
 * onActivityResult copies that result code onto this activity and finishes, so whoever started
 * this screen sees the login's outcome.
 */
package self.th.wifipass;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

/**
 * First-launch screen. Its button starts LoginActivity, and the login's result is handed back to
 * TabLayoutActivity unchanged.
 */
public class Welcome extends Activity {
	private static final int LOGIN_ACTIVITY = 102;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.welcome_screen);
		findViewById(R.id.welcome_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivityForResult(new Intent(Welcome.this, LoginActivity.class), LOGIN_ACTIVITY);
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == LOGIN_ACTIVITY) {
			// Only the result code is passed on; any data Intent from the login is dropped.
			setResult(resultCode);
			finish();
		}
	}
}
