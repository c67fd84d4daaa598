/*
 * Drives the sign-up flow from end to end under Robolectric: the tab screen, Welcome, the login
 * screen with its confirm dialog, the delayed jump to the auth screen, and the code check that
 * writes the account into the default shared preferences. AsyncTasks go to a paused executor, so
 * each test decides when background work runs. settle() then alternates that executor with the
 * main looper until both are drained. Robolectric records started intents without launching them,
 * so the helpers take each recorded intent and build the activity by hand. Results are fed back
 * with receiveResult in the order a device would return them.
 */
package self.th.wifipass;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.android.internal.telephony.GsmAlphabet;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import standin.AccountService;
import standin.StandIns;

@RunWith(RobolectricTestRunner.class)
public class SignUpTest {
	/**
	 * Installed into ShadowPausedAsyncTask in setUp, so AsyncTask bodies queue here and run only
	 * when runAll is called; its return value lets a test count how many tasks a click queued.
	 */
	private final PausedExecutorService executor = new PausedExecutorService();
	/**
	 * The same default preferences the activities read and write, so assertions see exactly what
	 * the flow saved.
	 */
	private final SharedPreferences pref = PreferenceManager
			.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

	@Before
	public void setUp() {
		// The override must be in place before any activity runs an AsyncTask, or the task would
		// not be queued on executor and settle() could not drain it.
		StandIns.start();
		ShadowPausedAsyncTask.overrideExecutor(executor);
	}

	@After
	public void tearDown() {
		// Started again after every test, so a test that ends with StandIns.stop() leaves the next
		// test with it running.
		StandIns.start();
	}

	/** Runs the queued AsyncTasks and the main looper until neither has work left. */
	private void settle() {
		// Each pass idles the looper and then runs the queued tasks; a task's result reaches the
		// looper only on the next idle and may queue another task. For example, one queued task
		// runs in pass one, its result is delivered and a follow-up task runs in pass two, and
		// pass three runs nothing and ends the loop.
		do {
			shadowOf(getMainLooper()).idle();
		} while (executor.runAll() > 0);
	}

	/**
	 * getNextStartedActivity removes the intent it returns, so each call sees the next start. The
	 * test fails if nothing was started or the class differs. The intent is returned so the caller
	 * can build that activity and later pass the same intent to receiveResult.
	 */
	private static Intent next(Activity from, Class<? extends Activity> expected) {
		Intent next = shadowOf(from).getNextStartedActivity();
		assertNotNull("nothing started from " + from.getClass().getSimpleName(), next);
		assertEquals(expected.getName(), next.getComponent().getClassName());
		return next;
	}

	/** Types the number, taps the button, and answers "yes" in the confirm dialog. */
	private void sendNumber(LoginActivity login, String number) {
		((EditText) login.findViewById(R.id.login_activity_phonenumber)).setText(number);
		// The click only opens the confirm dialog; getLatestAlertDialog picks it up, and its
		// message must contain the typed number before the positive button is pressed.
		login.findViewById(R.id.login_activity_goauth).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(confirm).getMessage().toString().contains(number));
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
	}

	private static void typeCodeAndActivate(AuthActivity auth, String code) {
		((EditText) auth.findViewById(R.id.dlg_auth_password)).setText(code);
		// The activate button is reached as the last child of the first view inside the content
		// frame, so moving it in the layout breaks this helper. Nothing is settled here, so the
		// caller controls when the verification runs.
		ViewGroup form = (ViewGroup) ((ViewGroup) auth.findViewById(android.R.id.content)).getChildAt(0);
		form.getChildAt(form.getChildCount() - 1).performClick();
	}

	/** Sends a new number from a fresh login screen and opens the auth screen that follows the delay. */
	private AuthActivity authAfterNewNumber(String number) {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		sendNumber(login, number);
		// The auth screen is started only after a delay posted on the main looper; idling ten
		// seconds of looper time passes it without real waiting.
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(10));
		return openAuth(next(login, AuthActivity.class));
	}

	/**
	 * Returns the text only while the view is visible and null when it is hidden or gone, so
	 * assertNull means no error is shown.
	 */
	private static String error(Activity activity, int id) {
		TextView error = (TextView) activity.findViewById(id);
		return error.getVisibility() == View.VISIBLE ? error.getText().toString() : null;
	}

	private static AuthActivity openAuth(Intent authIntent) {
		// Built from the recorded intent so that its extras, such as the number or a code from an
		// SMS, reach the screen.
		return Robolectric.buildActivity(AuthActivity.class, authIntent).setup().get();
	}

	@Test
	public void firstLaunchSignUpFillsTheTabsAndLaterLaunchesGoStraightToThem() {
		String number = "0933000001";
		// On first launch the tab activity starts Welcome; each later screen is built from the
		// intent the screen before it recorded.
		TabLayoutActivity tabs = Robolectric.buildActivity(TabLayoutActivity.class).setup().get();
		Intent welcomeIntent = next(tabs, Welcome.class);
		Welcome welcome = Robolectric.buildActivity(Welcome.class, welcomeIntent).setup().get();
		welcome.findViewById(R.id.welcome_button).performClick();
		Intent loginIntent = next(welcome, LoginActivity.class);
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, loginIntent).setup().get();

		sendNumber(login, number);
		// The number is saved as soon as the confirm dialog is accepted, before the auth screen
		// appears.
		assertEquals(number, pref.getString("pref_username_key", null));
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(10));
		Intent authIntent = next(login, AuthActivity.class);
		AuthActivity auth = openAuth(authIntent);
		assertEquals(number, ((TextView) auth.findViewById(R.id.dlg_auth_username)).getText().toString());

		// codeFor returns the code the account service issued for this number, so the test can
		// type the right one without an SMS.
		String code = AccountService.codeFor(number);
		typeCodeAndActivate(auth, code);
		settle();
		// A passing code finishes auth with RESULT_OK and fills the preferences: the code, the
		// number, a password equal to the synced one, and the connection settings. The
		// first-launch flag is also cleared here, before the tab screen gets any result.
		assertTrue(auth.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(auth).getResultCode());
		assertEquals(code, pref.getString("pref_vericode_key", null));
		assertEquals(number, pref.getString("pref_username_key", null));
		assertEquals(pref.getString("pref_sync_passwd_key", null), pref.getString("pref_passwd_key", null));
		assertNotNull(pref.getString("pref_passwd_key", null));
		assertEquals("127.0.0.1", pref.getString("pref_domain_key", null));
		assertTrue(pref.getBoolean("pref_is_whitelist_key", false));
		assertTrue(pref.getBoolean("pref_transport_udp_key", false));
		assertFalse(pref.getBoolean(TabLayoutActivity.PREF_FIRST_LAUNCH, true));

		// Results are handed back innermost first, from auth to login, login to Welcome and
		// Welcome to tabs, each time with the result intent of the screen above.
		shadowOf(login).receiveResult(authIntent, Activity.RESULT_OK, shadowOf(auth).getResultIntent());
		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
		assertFalse(pref.getBoolean(LoginActivity.PREF_DOING_LOGIN, true));
		shadowOf(welcome).receiveResult(loginIntent, Activity.RESULT_OK, shadowOf(login).getResultIntent());
		assertTrue(welcome.isFinishing());
		shadowOf(tabs).receiveResult(welcomeIntent, Activity.RESULT_OK, null);
		// With first launch cleared, the OK result makes the tab screen build its tabs and select
		// the wifi tab.
		assertEquals("wifi", tabs.getTabHost().getCurrentTabTag());

		// A new tab activity now reads the first-launch flag as false, starts nothing, and opens
		// on the wifi tab.
		TabLayoutActivity again = Robolectric.buildActivity(TabLayoutActivity.class).setup().get();
		assertNull(shadowOf(again).getNextStartedActivity());
		assertEquals("wifi", again.getTabHost().getCurrentTabTag());
	}

	@Test
	public void canceledWelcomeIsStartedAgainWhileLoginIsUnfinished() {
		TabLayoutActivity tabs = Robolectric.buildActivity(TabLayoutActivity.class).setup().get();
		Intent welcomeIntent = next(tabs, Welcome.class);
		// A canceled Welcome while sign-up is unfinished makes the tab screen start Welcome again;
		// next() fails if it does not.
		shadowOf(tabs).receiveResult(welcomeIntent, Activity.RESULT_CANCELED, null);
		next(tabs, Welcome.class);
	}

	@Test
	public void numberMustHaveTenDigits() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.login_activity_phonenumber)).setText("09123");
		// A five-digit number shows the error and never opens the confirm dialog.
		login.findViewById(R.id.login_activity_goauth).performClick();
		assertNotNull(error(login, R.id.login_activity_error));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void verifiedNumberAsksForAnotherCodeThenOpensAuth() {
		String number = "0933000002";
		AuthActivity auth = authAfterNewNumber(number);
		typeCodeAndActivate(auth, AccountService.codeFor(number));
		settle();

		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		sendNumber(login, number);
		// For a number that is already verified, nothing starts right after the send. Auth appears
		// only after more looper time passes: fifteen seconds here, against ten for a new number.
		assertNull(shadowOf(login).getNextStartedActivity());
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(15));
		next(login, AuthActivity.class);
	}

	@Test
	public void smsWithTheCodeOpensAuthWithIt() throws Exception {
		String number = "0933000003";
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		sendNumber(login, number);
		// The body is packed in the GSM 7-bit alphabet, the coding a text SMS PDU carries; the
		// receiver must pull out the four digits after the colon.
		byte[] body = GsmAlphabet.stringToGsm7BitPacked("Juiker code:4321");
		// Header bytes copied in front of the packed body to form one PDU, sent in the pdus extra
		// as an array, the form SMS_RECEIVED uses.
		byte[] head = { 0x00, 0x04, 0x0a, (byte) 0x81, (byte) 0x90, 0x21, 0x43, 0x65, (byte) 0x87, 0x00, 0x00,
				0x62, 0x21, 0x61, 0x01, 0x00, 0x00, 0x00 };
		byte[] pdu = new byte[head.length + body.length];
		System.arraycopy(head, 0, pdu, 0, head.length);
		System.arraycopy(body, 0, pdu, head.length, body.length);
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED")
				.putExtra("pdus", new Object[] { pdu }));
		// One idle delivers the broadcast; the app then starts auth with the extracted code as
		// PARAM_PASSWORD, and the auth field shows it.
		shadowOf(getMainLooper()).idle();
		Intent authIntent = next(login, AuthActivity.class);
		assertEquals("4321", authIntent.getStringExtra(AuthActivity.PARAM_PASSWORD));
		AuthActivity auth = openAuth(authIntent);
		assertEquals("4321", ((EditText) auth.findViewById(R.id.dlg_auth_password)).getText().toString());
	}

	@Test
	public void wrongCodeAndEmptyFieldsShowTheirMessages() {
		String number = "0933000004";
		AuthActivity auth = authAfterNewNumber(number);

		// An empty code is refused before any request is queued: if the click had queued one,
		// runAll below would report two tasks.
		typeCodeAndActivate(auth, "");
		assertEquals(auth.getString(R.string.msg_login_fail_pwmissing), error(auth, R.id.dlg_auth_error));
		// Picks a code that surely differs from the issued one: 1111 if the issued code is 0000,
		// otherwise 0000.
		String wrong = "0000".equals(AccountService.codeFor(number)) ? "1111" : "0000";
		typeCodeAndActivate(auth, wrong);
		// Only verifyAccount goes out; the sync password is asked for after it passes.
		assertEquals(1, executor.runAll());
		// settle() delivers the failed verification, so auth shows the activate-fail message and
		// stays open.
		settle();
		assertEquals(auth.getString(R.string.msg_auth_activate_fail), error(auth, R.id.dlg_auth_error));
		assertFalse(auth.isFinishing());

		// An empty stored number makes a fresh auth screen, opened with no intent, refuse any code
		// with the new-account message.
		pref.edit().putString("pref_username_key", "").commit();
		AuthActivity noNumber = Robolectric.buildActivity(AuthActivity.class).setup().get();
		typeCodeAndActivate(noNumber, "1234");
		assertEquals(auth.getString(R.string.msg_login_new_account), error(noNumber, R.id.dlg_auth_error));
	}

	@Test
	public void noServerShowsNoConnectionAndRetryCreatesTheAccount() {
		String number = "0933000005";
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// Stopped after the login screen is built, so only the send fails; accepting the confirm
		// dialog then leads to the no-connection dialog instead of the delay to auth.
		StandIns.stop();
		sendNumber(login, number);
		AlertDialog noConnection = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(login.getString(R.string.dlg_no_connection_msg), shadowOf(noConnection).getMessage().toString());

		// The number is written into preferences directly, so auth has an account to check while
		// the server is unreachable.
		pref.edit().putString("pref_username_key", number).commit();
		AuthActivity auth = Robolectric.buildActivity(AuthActivity.class).setup().get();
		typeCodeAndActivate(auth, "1234");
		settle();
		assertEquals(auth.getString(R.string.msg_auth_no_connection), error(auth, R.id.dlg_auth_error));

		StandIns.start();
		// With StandIns running again, the positive button of the same no-connection dialog
		// repeats the send, and the account service now issues a code for the number.
		noConnection.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
		assertNotNull(AccountService.codeFor(number));
	}

	@Test
	public void waitCancelledBeforeTheReplyOpensAuthWithTheTypedNumber() {
		pref.edit().putString("pref_username_key", "0933000099").commit();
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.login_activity_phonenumber)).setText("0933000007");
		login.findViewById(R.id.login_activity_goauth).performClick();
		// Accepting without settle() leaves the request waiting on the paused executor, so the
		// wait dialog is up and no reply has come.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(getMainLooper()).idle();
		// Canceling the wait dialog opens auth at once with the number typed in the field, not the
		// different number stored beforehand.
		ShadowDialog.getLatestDialog().cancel();
		shadowOf(getMainLooper()).idle();
		AuthActivity auth = openAuth(next(login, AuthActivity.class));
		assertEquals("0933000007", ((TextView) auth.findViewById(R.id.dlg_auth_username)).getText().toString());
	}

	@Test
	public void typedNumberComesBackAfterThePause() {
		ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup();
		((EditText) controller.get().findViewById(R.id.login_activity_phonenumber)).setText("0933000006");
		// The whole lifecycle down to destroy must keep the typed number, so a new login screen
		// shows it again in the field.
		controller.pause().stop().destroy();
		LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
		assertEquals("0933000006",
				((EditText) again.findViewById(R.id.login_activity_phonenumber)).getText().toString());
	}
}
