/*
 * Signs the user in by chaining three background JuikerApi POST calls: verify the entered username
 * and password, fetch a sync password, then verify that sync password. Each task's onPostExecute
 * starts the next task on success. On failure it cancels all three tasks, dismisses the progress
 * dialog and shows an error in the error text view. The progress dialog opened in handleLogin
 * stays up across the whole chain, so whichever step ends the chain must dismiss it. A final
 * success stores the server-returned SIP settings in the default shared preferences, returns
 * RESULT_OK and finishes the activity.
 */
package self.th.wifipass;

import android.accounts.AccountAuthenticatorActivity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.util.LinkedHashMap;
import java.util.Map;

import org.pribeno.juikerapi.JuikerApi;

public class AuthActivity extends AccountAuthenticatorActivity {
	private static final String TAG = "AuthenticatorActivity";
	private static final int PROGRESS_DIALOG = 1;
	public static final String PARAM_REQUEST_NEW_ACCOUNT = "requestNewAccount";
	public static final String PARAM_USERNAME = "username";
	public static final String PARAM_PASSWORD = "password";
	public static final String PARAM_AUTHTOKEN_TYPE = "authtokenType";
	public static final String PARAM_CONFIRMCREDENTIALS = "confirmCredentials";
	public static final String PARAM_REQUEST_NEW_LOCAL_ACCOUNT = "requestNewLocalAccount";
	public static final String USER_PHONE_NUMBER = "userPhoneNumber";
	protected boolean mRequestNewLocalAccount = false;
	private String mUsername;
	private String mPassword;
	private EditText mPasswordEdit;
	private TextView mUsernameText;
	private TextView mErrorTextView;
	/**
	 * The three task references let cancelTasks reach whichever tasks exist; a new login attempt
	 * replaces them with fresh instances, since an AsyncTask can run only once.
	 */
	private GetSyncPasswordTask getSyncPasswordTask;
	private VerifyAccountTask verifyAccountTask;
	private VerifySyncPasswordTask verifySyncPasswordTask;
	private SharedPreferences mPref;
	/**
	 * Set when the sync password arrives, and set again to the same value in
	 * VerifySyncPasswordTask.doInBackground; the final success step writes it to preferences.
	 */
	private String mSyncPassword;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_auth);
		Log.v(TAG, "startup AuthActivity");
		mPref = PreferenceManager.getDefaultSharedPreferences(this);
		mUsername = getIntent().getStringExtra(PARAM_USERNAME);
		mPassword = getIntent().getStringExtra(PARAM_PASSWORD);
		mRequestNewLocalAccount = getIntent().getBooleanExtra(
				PARAM_REQUEST_NEW_LOCAL_ACCOUNT, false);
		mPasswordEdit = (EditText) findViewById(R.id.dlg_auth_password);
		mUsernameText = (TextView) findViewById(R.id.dlg_auth_username);
		// The username field shows the PARAM_USERNAME extra, or the stored preference without one.
		// handleLogin reads mUsername back from this field.
		mUsernameText.setText(mUsername != null ? mUsername : mPref.getString(
				getString(R.string.pref_username_key), ""));
		mPasswordEdit.setText(mPassword);
		mErrorTextView = (TextView) findViewById(R.id.dlg_auth_error);

	}

	/**
	 * commit writes synchronously, so the value is stored before the next step of the chain reads
	 * or replaces it.
	 */
	private void writePreference(int key, String value) {
		mPref.edit().putString(getString(key), value).commit();
	}

	private void writePreference(int key, Boolean value) {
		mPref.edit().putBoolean(getString(key), value).commit();
	}

	/**
	 * Reads both fields afresh, so edits made after onCreate are what get sent; the username is
	 * sent as ownernum and the password as vericode.
	 */
	public void handleLogin(View view) {
		mUsername = mUsernameText.getText().toString();
		mPassword = mPasswordEdit.getText().toString();
		if (TextUtils.isEmpty(mUsername) || TextUtils.isEmpty(mPassword)) {
			// Only reached when a field is empty, so getMessage returns text here and toString
			// never meets its null case.
			showErrorMessage(getMessage().toString());
		} else {
			showDialog(PROGRESS_DIALOG);
			// The password is stored as the vericode preference before verification, so it stays
			// saved even when the chain later fails.
			writePreference(R.string.pref_vericode_key, mPassword);
			verifyAccountTask = new VerifyAccountTask();
			Log.v("func", mUsername + " : ***");
			// A passing verification starts the sync-password step itself.
			verifyAccountTask.execute(mUsername, mPassword);
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		final ProgressDialog dialog;
		switch (id) {
		case PROGRESS_DIALOG:
			dialog = new ProgressDialog(this);
			dialog.setMessage(getText(R.string.dlg_authenticating_msg));
			dialog.setIndeterminate(true);
			dialog.setCancelable(true);
			return dialog;
		}
		return null;
	}

	/**
	 * Ends the chain: code 200 means success, 404 shows the no-connection message, and any other
	 * code shows the generic authentication failure.
	 */
	public void onAuthenticationResult(JuikerApi.Reply resp, String message) {
		dismissDialog(PROGRESS_DIALOG);
		if (resp.getCode() == 200) {
			final Intent intent = new Intent();
			setResult(RESULT_OK, intent);
			// Clears the first-launch flag only on success, so a failed attempt leaves it as it
			// was.
			mPref.edit().putBoolean(TabLayoutActivity.PREF_FIRST_LAUNCH, false)
					.commit();

			finish();
		}
		else {
			Log.e(TAG, "onAuthenticationResult: failed to authenticate");
			if (resp.getCode() == 404) {
				showErrorMessage(R.string.no_connection_msg);
			} else {
				showErrorMessage(R.string.msg_auth_fail);
			}
		}

	}

	protected void finishLogin() {
	}

	protected void finishConfirmCredentials(boolean result) {

	}

	/**
	 * Username is checked first, so with both fields empty the new-account message is shown rather
	 * than the missing-password one.
	 */
	private CharSequence getMessage() {
		if (TextUtils.isEmpty(mUsername)) {
			return getText(R.string.msg_login_new_account);
		}
		if (TextUtils.isEmpty(mPassword)) {
			return getText(R.string.msg_login_fail_pwmissing);
		}
		return null;
	}

	private void showErrorMessage(String msg) {
		mErrorTextView.setText(msg);
		mErrorTextView.setVisibility(View.VISIBLE);
	}

	private void showErrorMessage(int msgId) {
		mErrorTextView.setText(msgId);
		mErrorTextView.setVisibility(View.VISIBLE);
	}

	private void setEnteringRegState(boolean isDoing) {
		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(this);
		pref.edit().putBoolean(VerificationConstant.PREF_ENTER_REG_LOGIN, isDoing).commit();
	}

	private class GetSyncPasswordTask extends
			AsyncTask<String, Integer, JuikerApi.Reply> {

		/**
		 * Captured in doInBackground and read in onPostExecute, which AsyncTask always runs
		 * afterwards on the UI thread.
		 */
		private String ownernum;

		@Override
		protected void onPostExecute(JuikerApi.Reply resp) {
			Log.v("func", resp.getCode() + "" + resp.getErrorCode());
			if (resp.getCode() == 200) {
				// The sync password comes from the "pwd" entry of the reply and is stored before
				// it has been verified.
				mSyncPassword = resp.getReturnValue().get("pwd");
				writePreference(R.string.pref_sync_passwd_key, mSyncPassword);
				verifySyncPasswordTask = new VerifySyncPasswordTask();
				verifySyncPasswordTask.execute(ownernum, mSyncPassword);
			}
			else {
				cancelTasks();
				dismissDialog(PROGRESS_DIALOG);
				showErrorMessage(R.string.msg_auth_fail);
			}
		}

		@Override
		protected void onCancelled() {
			cancelTasks();

			dismissDialog(PROGRESS_DIALOG);
		}

		@Override
		protected JuikerApi.Reply doInBackground(String... params) {
			LinkedHashMap<String, String> lhm = new LinkedHashMap<String, String>();
			lhm.put("func", "getSyncPassword");
			lhm.put("ownernum", params[0]);
			lhm.put("vericode", params[1]);
			Log.v("func", "getSyncPassword(" + params[0] + ", ***)");
			ownernum = params[0];

			return JuikerApi.Client.exec(lhm, JuikerApi.Format.PROP,
					JuikerApi.Crud.POST);
		}
	}

	private class VerifyAccountTask extends
			AsyncTask<String, Integer, JuikerApi.Reply> {
		private String ownernum;
		private String vericode;

		@Override
		protected void onPostExecute(JuikerApi.Reply resp) {
			Log.v("func", resp.getCode() + " " + resp.getErrorCode());
			// Code 200, code 503, or code 400 with error code "064" all let the chain continue to
			// the sync-password step; every other reply stops it here.
			if (resp.getCode() == 200 || resp.getCode() == 503
					|| (resp.getCode() == 400 && resp.getErrorCode().equals("064"))) {
				getSyncPasswordTask = new GetSyncPasswordTask();
				getSyncPasswordTask.execute(ownernum, vericode);
			}

			else {
				// The three failure branches differ only in the message: 404 shows no connection,
				// 500 shows server busy, and any other code shows activation failure.
				if (resp.getCode() == 404) {
					cancelTasks();
					dismissDialog(PROGRESS_DIALOG);
					showErrorMessage(R.string.msg_auth_no_connection);
				} else if (resp.getCode() == 500) {
					cancelTasks();
					dismissDialog(PROGRESS_DIALOG);
					showErrorMessage(R.string.msg_auth_server_busy);
				} else {
					cancelTasks();
					dismissDialog(PROGRESS_DIALOG);
					showErrorMessage(R.string.msg_auth_activate_fail);
				}
			}

		}

		@Override
		protected void onCancelled() {
			cancelTasks();
			dismissDialog(PROGRESS_DIALOG);
		}

		@Override
		protected JuikerApi.Reply doInBackground(String... params) {
			LinkedHashMap<String, String> lhm = new LinkedHashMap<String, String>();
			lhm.put("func", "verifyAccount");
			lhm.put("ownernum", params[0]);
			lhm.put("vericode", params[1]);
			// Kept on the task so onPostExecute can hand the same credentials to
			// GetSyncPasswordTask.
			ownernum = params[0];
			vericode = params[1];
			Log.v("func", "verifyAccount(" + ownernum + ", ***)");

			return JuikerApi.Client.exec(lhm, JuikerApi.Format.PROP,
					JuikerApi.Crud.POST);
		}

	}

	public class VerifySyncPasswordTask extends
			AsyncTask<String, Integer, JuikerApi.Reply> {

		@Override
		protected void onPostExecute(JuikerApi.Reply resp) {
			// Preferences change only on code 200, but onAuthenticationResult runs either way, and
			// that is where the dialog is dismissed and the outcome shown.
			if (resp.getCode() == 200) {
				Map<String, String> retVal = resp.getReturnValue();
				/***
				 * Set preference value from result
				 ****/

				writePreference(R.string.pref_sync_passwd_key, mSyncPassword);
				// The SIP username, password and domain overwrite the account preferences,
				// including the username key that onCreate uses to prefill the field.
				writePreference(R.string.pref_username_key, retVal.get("sipid"));
				writePreference(R.string.pref_passwd_key, retVal.get("sippwd"));
				writePreference(R.string.pref_domain_key, retVal.get("sipip"));

				// Boolean.valueOf yields true only for the text "true" in any case; a missing or
				// other value stores false.
				writePreference(R.string.pref_is_whitelist_key,
						Boolean.valueOf(retVal.get("whitelist")));
				Log.v("func", "whitelist: " + Boolean.valueOf(retVal.get("whitelist")));

				// UDP transport is set on after each successful sign-in, whatever was stored
				// before.
				writePreference(R.string.pref_transport_udp_key, true);
			}

			onAuthenticationResult(resp, resp.getErrorText());

		}

		@Override
		protected void onCancelled() {
			dismissDialog(PROGRESS_DIALOG);
			cancelTasks();
		}

		@Override
		protected JuikerApi.Reply doInBackground(String... params) {
			LinkedHashMap<String, String> lhm = new LinkedHashMap<String, String>();
			lhm.put("func", "verifySyncPassword");
			lhm.put("ownernum", params[0]);
			lhm.put("pwd", params[1]);
			mSyncPassword = params[1];
			Log.v("func", "verifySyncPassword(" + params[0] + ", ***)");
			return JuikerApi.Client.exec(lhm, JuikerApi.Format.PROP,
					JuikerApi.Crud.POST);
		}

	}

	/**
	 * cancel(true) may interrupt a task that is still running; tasks that have already finished
	 * are not affected, and null references are skipped.
	 */
	private void cancelTasks() {
		if (getSyncPasswordTask != null)
			getSyncPasswordTask.cancel(true);
		if (verifyAccountTask != null)
			verifyAccountTask.cancel(true);
		if (verifySyncPasswordTask != null)
			verifySyncPasswordTask.cancel(true);

	}

}
