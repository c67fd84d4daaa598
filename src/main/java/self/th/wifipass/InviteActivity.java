/*
 * Shows the invite screen by inflating the activity_invite layout and does nothing more.
 */
package self.th.wifipass;

import android.app.Activity;
import android.os.Bundle;

public class InviteActivity extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_invite);
	}
}
