/*
 * Stands in for the app's sign-in, done on the device before the app's own screens run: the registration
 * screens are not part of this program. It stores, through the app's own setters, what registration
 * leaves behind: the user id (the phone number, digits, country code first), the user's own code, the
 * token, the user's picture id (the "image" of the server's user: a file id, or default_user_image), and
 * the texts the server hands out then (invitation_text with <user_code> and <link>, migration_text with
 * <platform>, server_sms_number: the server's SMS gateway number).
 */
package device;

import android.content.Context;

import com.callabex.world.chat.extendables.SpikaEnterpriseApp;
import com.callabex.world.chat.utils.Helper;
import com.callabex.world.chat.utils.Preferences;

/**
 * The sign-in stand-in: leaves the app signed in as one user of the server's data file.
 */
public final class SignIn {

	/** The number of the server's SMS gateway (the device forwards SMS sent to it to the server). */
	public static final String SERVER_SMS_NUMBER = "385990000100";

	public static final String INVITATION_TEXT = "Let's chat in the app! Add me with my code <user_code>. Get the app here: <link>";

	public static final String MIGRATION_TEXT = "MOVE <platform>: confirm my new number";

	private SignIn() {
	}

	public static void signIn(Context ctx, String phone, String userCode, String token, String image) {
		Helper.setUserId(phone);
		Helper.setUserImage(image);
		Preferences prefs = SpikaEnterpriseApp.getSharedPreferences();
		prefs.setCustomString("user_code", userCode);
		prefs.setCustomString("token", token);
		prefs.setCustomString("invitation_text", INVITATION_TEXT);
		prefs.setCustomString("migration_text", MIGRATION_TEXT);
		prefs.setCustomString("server_sms_number", SERVER_SMS_NUMBER);
	}
}
