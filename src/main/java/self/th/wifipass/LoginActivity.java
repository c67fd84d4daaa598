/*
 * Takes a ten-digit phone number, asks the user to confirm it, and registers it with the remote
 * API on a background task. If the server reports the number is already registered and active, a
 * second task requests the password again. After a successful request, a password is expected by
 * SMS. The receiver registered while the activity is resumed takes four characters from the
 * message and opens AuthActivity; a delayed fallback or cancelling the progress dialog opens it
 * without waiting. When AuthActivity returns RESULT_OK, this activity clears the draft number and
 * returns the number to its caller.
 */
package self.th.wifipass;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.telephony.SmsMessage;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.LinkedHashMap;

import org.pribeno.juikerapi.JuikerApi;

public class LoginActivity extends Activity implements View.OnClickListener {
	/**
	 * These are the ids passed to showDialog and dismissDialog. onCreateDialog builds each dialog
	 * once, and onPrepareDialog refreshes the confirmation text before every showing.
	 */
	final static int CONFIRM_PHONE_DIALOG = 1;
	final static int NETWORK_ERROR_DIALOG = 2;
	final static int PROGRESS_DIALOG = 3;
	/**
	 * Set true in onCreate and false after a successful AuthActivity result; onResume refills the
	 * saved draft only while it is true.
	 */
	public static final String PREF_DOING_LOGIN = "pref_doing_login";

	private EditText mUsernameEdit;
	private TextView mErrorText;
	private Button mButtonGoAuth;
	private SharedPreferences mPref;
	/**
	 * Set from the edit text only when the button passes validation; the dialogs, both tasks and
	 * the result returned to the caller use this value.
	 */
	private String mUsername; // Phone number
	/**
	 * Stays null until an SMS has been parsed, so the timeout path can hand AuthActivity a null
	 * password.
	 */
	private String mPassword = null; // password;
	/**
	 * Both flags are written during the tasks' background work and copied into the AuthActivity
	 * extras.
	 */
	private Boolean mRequestNewRemoteAccount = false;
	private Boolean mRequestNewLocalAccount = false;
	/**
	 * This is the request code for AuthActivity; onActivityResult checks only the result code, not
	 * this value.
	 */
	final static int IS_NEW_ACCOUNT = 101;

	private Handler handler = new Handler();
	/**
	 * Fallback run on the main thread after a successful request. If no matching SMS cancels it
	 * within the delay, it opens AuthActivity with whatever mPassword holds.
	 */
	private Runnable mDelayCallback = new Runnable() {
		@Override
		public void run() {
			dismissDialog(PROGRESS_DIALOG);
			toAuthActivity(mUsername, mPassword);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Loaded first because setDoingLoginState below and onResume both depend on it.
		mPref = PreferenceManager.getDefaultSharedPreferences(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		mErrorText = (TextView) findViewById(R.id.login_activity_error);
		mUsernameEdit = (EditText) findViewById(R.id.login_activity_phonenumber);
		mButtonGoAuth = (Button) findViewById(R.id.login_activity_goauth);
		mButtonGoAuth.setOnClickListener(this);
		setDoingLoginState(true);
	}

	@Override
	protected void onResume() {
		if (getDoingLoginState()) {
			String username = getSavedUsername();
			// An empty string is the stored default, so the field is left alone when no draft was
			// saved.
			if (username.length() != 0) {
				mUsernameEdit.setText(username);
				mUsernameEdit.setSelection(mUsernameEdit.length());
			}
		}
		// The receiver exists only while the activity is resumed. onPause unregisters it, so these
		// two callbacks must stay paired.
		IntentFilter intentFilter = new IntentFilter() {
			{
				addAction("android.provider.Telephony.SMS_RECEIVED");
			}
		};
		registerReceiver(smsReceiver, intentFilter);
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		Log.e("debug", "LoginActivity Destroying!");
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		// This draft is what onResume restores. A successful login overwrites it with an empty
		// string instead.
		saveUsername(mUsernameEdit.getText().toString());
		Log.i("Pref username saved", mUsernameEdit.getText().toString());
		unregisterReceiver(smsReceiver);
		super.onPause();
	}

	private BroadcastReceiver smsReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getExtras() != null) {

				// Only the first PDU is parsed, so text carried in later parts of a multi-part
				// message is never examined.
				Object[] pdus = (Object[]) intent.getExtras().get("pdus");

				if (pdus == null || pdus.length == 0) {
					return;
				}

				SmsMessage msg = SmsMessage.createFromPdu((byte[]) pdus[0]);
				String messageBody = msg.getMessageBody();
				if (messageBody != null && messageBody.contains("Juiker")) {
					int separator = messageBody.indexOf(":");
					// This check requires at least four characters after the first ':'. For
					// "code:1234", separator is 4 and the length is 9, which meets 4 + 5, so the
					// substring (5, 9) yields "1234".
					if (separator < 0 || messageBody.length() < separator + 5) {
						return;
					}
					// The four characters after the first ':' are the password; the fallback
					// timer is no longer needed.
					handler.removeCallbacks(mDelayCallback);
					mPassword = messageBody.substring(separator + 1,
							separator + 5);
					// The number comes from the preference written by whichever task succeeded,
					// not from the edit text.
					String username = mPref.getString(
							getString(R.string.pref_username_key), null);
					toAuthActivity(username, mPassword);
				}
			}
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any other result, including a cancelled AuthActivity, leaves this screen open with its
		// state unchanged.
		if (resultCode == RESULT_OK) {
			saveUsername("");
			setDoingLoginState(false);
			Intent i = new Intent();
			Bundle b = new Bundle();
			b.putString("username", mUsername);
			i.putExtras(b);
			setResult(RESULT_OK, i);
			finish();
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {
		case CONFIRM_PHONE_DIALOG:
			AlertDialog.Builder confirmDialog = new AlertDialog.Builder(this);
			confirmDialog.setTitle(R.string.dlg_confirm_send_title);
			confirmDialog.setMessage(R.string.dlg_confirm_send_msg);
			confirmDialog.setPositiveButton(R.string.btn_confirm_send_yes,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(
								DialogInterface dialoginterface, int i) {
							// Registration uses the number captured when the button was pressed.
							new CreateAccountTask()
									.execute(new String[] { mUsername });
						}
					});
			confirmDialog.setNegativeButton(R.string.btn_cancel,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(
								DialogInterface dialoginterface, int i) {
						}
					});
			dialog = confirmDialog.create();
			break;

		case NETWORK_ERROR_DIALOG:
			AlertDialog.Builder errorDialog = new AlertDialog.Builder(this);
			errorDialog.setTitle(R.string.dlg_no_connection_title);
			errorDialog.setMessage(R.string.dlg_no_connection_msg);
			errorDialog.setPositiveButton(R.string.btn_retry,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(
								DialogInterface dialoginterface, int i) {
							new CreateAccountTask()
									.execute(new String[] { mUsername });
						}
					});
			errorDialog.setNegativeButton(R.string.btn_cancel,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(
								DialogInterface dialoginterface, int i) {

						}
					});
			dialog = errorDialog.create();
			break;

		case PROGRESS_DIALOG:
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog
					.setMessage(getText(R.string.dlg_progress_waiting_sms));
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(true);
			// Cancelling stops the fallback timer and opens AuthActivity at once with no password,
			// using the field's current text rather than mUsername.
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					handler.removeCallbacks(mDelayCallback);
					dismissDialog(PROGRESS_DIALOG);
					String username = mUsernameEdit.getText().toString();
					toAuthActivity(username, null);
				}
			});
			dialog = progressDialog;
			break;
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		switch (id) {
		case CONFIRM_PHONE_DIALOG:
			String msg = getString(R.string.dlg_confirm_send_msg);
			((AlertDialog) dialog).setMessage(String.format(msg, mUsername));
			break;
		}
		super.onPrepareDialog(id, dialog);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.login_activity_goauth:
			mUsername = mUsernameEdit.getText().toString();
			// The pattern accepts exactly ten ASCII digits; a leading '+', spaces or dashes all
			// fail the match.
			String checkPhoneNumberRegExp = "^[0-9]{10}$";
			if (!mUsername.matches(checkPhoneNumberRegExp)) {
				mErrorText.setVisibility(View.VISIBLE);
			} else {
				mErrorText.setVisibility(View.INVISIBLE);
				showDialog(CONFIRM_PHONE_DIALOG);
			}
		}
	}

	private void writePreference(int key, String value) {
		// commit writes synchronously; when called from doInBackground, that write happens off the
		// main thread.
		mPref.edit().putString(getString(key), value).commit();
	}

	// Preference of entering login activity
	private boolean getDoingLoginState() {
		return mPref.getBoolean(PREF_DOING_LOGIN, false);
	}

	private void setDoingLoginState(boolean isDoing) {
		mPref.edit().putBoolean(PREF_DOING_LOGIN, isDoing).commit();
	}

	private void saveUsername(String name) {
		mPref.edit().putString(VerificationConstant.PREF_LOGIN_USERNAME, name).commit();
	}

	private String getSavedUsername() {
		return mPref.getString(VerificationConstant.PREF_LOGIN_USERNAME, "");
	}

	private void toAuthActivity(String username, String password) {
		// This preference value is only logged; the username argument is what AuthActivity
		// receives.
		String phoneNumber = mPref
				.getString(getString(R.string.pref_username_key), null);
		Log.v("debug", "PhoneNumber is " + phoneNumber);

		Intent authIntent = new Intent();
		authIntent.setClass(this, AuthActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString(AuthActivity.PARAM_USERNAME, username);
		bundle.putString(AuthActivity.PARAM_PASSWORD, password);
		bundle.putBoolean(AuthActivity.PARAM_REQUEST_NEW_ACCOUNT, mRequestNewRemoteAccount);
		bundle.putBoolean(AuthActivity.PARAM_REQUEST_NEW_LOCAL_ACCOUNT, mRequestNewLocalAccount);
		authIntent.putExtras(bundle);
		Log.v("debug", "Login finish");
		// Every caller may still have the progress dialog showing, so it is closed before
		// AuthActivity starts.
		dismissDialog(PROGRESS_DIALOG);
		startActivityForResult(authIntent, IS_NEW_ACCOUNT);
	}

	/*
	 * Registers the phone number with the Juiker API; if the account is
	 * already active, its password is requested instead.
	 */
	public class CreateAccountTask extends
			AsyncTask<String, Integer, JuikerApi.Reply> {
		/**
		 * Kept so onPostExecute can pass the same number on to GetPasswordByCodeTask.
		 */
		String username;

		@Override
		protected void onPreExecute() {
			showDialog(PROGRESS_DIALOG);
		}

		@Override
		protected void onPostExecute(JuikerApi.Reply resp) {
			Log.v("func", "reply code:     " + resp.getCode());
			// A 503 reply with an active value means the number is already registered, so the
			// password is requested again. A 404 reply offers a retry. A 200 reply keeps the
			// progress dialog up until the SMS or the timer ends the wait.
			if (resp.getCode() == 503 && resp.getActive() != null) {
				// Request Old Remote Account
				new GetPasswordByCodeTask().execute(new String[] { username });
			} else if (resp.getCode() == 404) {
				showDialog(NETWORK_ERROR_DIALOG);
			} else if (resp.getCode() != 200) {
				dismissDialog(PROGRESS_DIALOG);
			}
		}

		@Override
		protected JuikerApi.Reply doInBackground(String... params) {
			LinkedHashMap<String, String> lhm = new LinkedHashMap<String, String>();
			lhm.put("func", "createAccount");
			lhm.put("ownernum", params[0]);
			username = params[0];
			Log.v("func", "createAccount(" + params[0] + ")");
			JuikerApi.Reply resp = JuikerApi.Client.exec(lhm,
					JuikerApi.Format.PROP, JuikerApi.Crud.POST);
			Log.v("func", "returnCode:     " + resp.getCode());
			if (resp.getCode() == 200) {
				// Create new local account
				mRequestNewLocalAccount = true;
				writePreference(R.string.pref_username_key, params[0]);
				// Posting to a Handler created on the main thread means the callback runs there
				// after 10 seconds, unless the SMS receiver removes it first.
				handler.postDelayed(mDelayCallback, 10000);
			} else if (resp.getCode() == 503 && resp.getActive() != null) {
				// Request Old Local Account
				mRequestNewRemoteAccount = false;
				mRequestNewLocalAccount = true;
				writePreference(R.string.pref_username_key, params[0]);
			} else if (resp.getCode() == 404) {
				// Network Unreachable
				dismissDialog(PROGRESS_DIALOG);
			}
			return resp;
		}
	}

	private class GetPasswordByCodeTask extends
			AsyncTask<String, Integer, JuikerApi.Reply> {
		@Override
		protected void onPreExecute() {
			showDialog(PROGRESS_DIALOG);
		}

		@Override
		protected void onPostExecute(JuikerApi.Reply reply) {
			// On 200 the progress dialog stays open while the fallback timer or an SMS finishes
			// the flow.
			if (reply.getCode() != 200) {
				dismissDialog(PROGRESS_DIALOG);
			}
		}

		@Override
		protected JuikerApi.Reply doInBackground(String... params) {
			LinkedHashMap<String, String> lhm = new LinkedHashMap<String, String>();
			lhm.put("func", "getPasswordByCode");
			lhm.put("ownernum", params[0]);
			Log.v("func", "getPasswordByCode:     " + params[0]);
			JuikerApi.Reply resp = JuikerApi.Client.exec(lhm,
					JuikerApi.Format.PROP, JuikerApi.Crud.POST);
			if (resp.getCode() == 200) {
				mRequestNewRemoteAccount = false;
				mRequestNewLocalAccount = true;
				writePreference(R.string.pref_username_key, params[0]);
				// The fallback waits 15 seconds here, compared with 10 after a new account is
				// created.
				handler.postDelayed(mDelayCallback, 15000);
			}
			return resp;
		}
	}
}
