package self.th.wifipass;

/**
 * Preference keys shared by the login and registration screens. Changing a value orphans data
 * already saved under the old key.
 */
public class VerificationConstant {

	 /**
     * Constant used to index into preference file to find the currently stored username login
     * after registration.
     */
    public static final String PREF_LOGIN_USERNAME = "pref_login_username";

    /**
     * Constant used to index into preference file to find the currently stored value for whether
     * or not the user has been redirected back into the login screen after registration.
     */
    public static final String PREF_ENTER_REG_LOGIN = "pref_enter_reg_login";
	
}
