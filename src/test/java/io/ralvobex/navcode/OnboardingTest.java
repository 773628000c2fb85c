/*
 * Tests the registration, login and code-verification screens against the backend replies each
 * test sets. Each test checks what a screen sends, what it stores in the session and which screen
 * opens next. It also checks that refused phone numbers produce a toast and no request. b64
 * encodes the PubNub keys as the backend sends them, so the tests can check that the session ends
 * up holding the decoded text.
 */
package io.ralvobex.navcode;

import android.Manifest;
import android.content.Context;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import io.ralvobex.navcode.Activities.BaseActivity;
import io.ralvobex.navcode.Activities.LoginActivity;
import io.ralvobex.navcode.Activities.OTPActivity;
import io.ralvobex.navcode.Activities.RegistrationActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Register, log in, verify the code; and the phone rules of both screens. */
public class OnboardingTest extends AppTest {

    /**
     * NO_WRAP keeps the output on one line, with no newline inside the JSON string. getBytes uses
     * the default charset, which gives the same bytes for these ASCII keys.
     */
    private static String b64(String s) {
        return Base64.encodeToString(s.getBytes(), Base64.NO_WRAP);
    }

    @Test
    public void registrationStoresTheSessionAndOpensOtp() throws Exception {
        // errFlag "0" marks success, here given as a string. The asserts below expect timer 7 to
        // be stored as locationUpdateTime and the keys to be stored decoded.
        reply("driver/registration", "{\"errFlag\":\"0\",\"errNum\":\"0\",\"errMsg\":\"\",\"sessiontoken\":\"s1\","
                + "\"refreshtoken\":\"r1\",\"name\":\"Sami\",\"phone\":\"0791234567\",\"PubnubPublishKey\":\"" + b64("pub-k")
                + "\",\"PubnubSubscribeKey\":\"" + b64("sub-k") + "\",\"timer\":\"7\"}");
        RegistrationActivity activity = Robolectric.setupActivity(RegistrationActivity.class);
        ((EditText) activity.findViewById(R.id.name_txt)).setText("Sami");
        ((EditText) activity.findViewById(R.id.phone_txt)).setText("0791234567");
        activity.findViewById(R.id.registration_btn).performClick();

        assertEquals("Sami", sent("driver/registration").getString("name"));
        // The screen finishing is awaited first, since the reply is handled after the click
        // returns.
        until(activity::isFinishing);
        assertEquals(OTPActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals("s1", session().getString("sessionToken", ""));
        assertEquals("sub-k", session().getString("pubnubSubscribeKey", ""));
        assertEquals("7", session().getString("locationUpdateTime", ""));
    }

    @Test
    public void registrationWithoutPhonePermissionSendsNoDeviceId() throws Exception {
        // Both the app permission and the telephony shadow refuse phone state, so no device id can
        // be read and the request must carry "0000".
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf((TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE))
                .setReadPhoneStatePermission(false);
        RegistrationActivity activity = Robolectric.setupActivity(RegistrationActivity.class);
        ((EditText) activity.findViewById(R.id.name_txt)).setText("Sami");
        ((EditText) activity.findViewById(R.id.phone_txt)).setText("0791234567");
        activity.findViewById(R.id.registration_btn).performClick();
        assertEquals("0000", sent("driver/registration").getString("deviceId"));
    }

    @Test
    public void registrationRejectsEmptyFieldsAndBadPhones() {
        RegistrationActivity activity = Robolectric.setupActivity(RegistrationActivity.class);
        // With both fields empty, the click shows the fill-in toast.
        activity.findViewById(R.id.registration_btn).performClick();
        assertEquals(activity.getString(R.string.fill_in_all_fields), ShadowToast.getTextOfLatestToast());

        ((EditText) activity.findViewById(R.id.name_txt)).setText("Sami");
        // Each number is refused: nine digits with no leading 0, a 076 prefix, and eleven digits.
        // Ten-digit 079 and 078 numbers pass in the other registration tests.
        for (String phone : new String[]{"791234567", "0761234567", "07912345678"}) {
            ((EditText) activity.findViewById(R.id.phone_txt)).setText(phone);
            activity.findViewById(R.id.registration_btn).performClick();
        }
        // Settled before counting, so a request set off by any click would already be recorded.
        settle();
        assertEquals(0, count("driver/registration"));
    }

    @Test
    public void registrationErrorShowsTheServerMessage() throws Exception {
        // errFlag 1 marks an error. Its errMsg must appear as the toast, and the screen must stay
        // open.
        reply("driver/registration", "{\"errFlag\":\"1\",\"errNum\":\"1\",\"errMsg\":\"Phone already registered\"}");
        RegistrationActivity activity = Robolectric.setupActivity(RegistrationActivity.class);
        ((EditText) activity.findViewById(R.id.name_txt)).setText("Sami");
        ((EditText) activity.findViewById(R.id.phone_txt)).setText("0781234567");
        activity.findViewById(R.id.registration_btn).performClick();
        until(() -> "Phone already registered".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(!activity.isFinishing());
    }

    @Test
    public void loginSendsPhoneAndTokenThenOpensOtp() throws Exception {
        reply("driver/login", "{\"errFlag\":0,\"errNum\":0,\"errMsg\":\"\",\"sessiontoken\":\"s2\",\"refreshtoken\":\"r2\"}");
        LoginActivity activity = Robolectric.setupActivity(LoginActivity.class);
        ((EditText) activity.findViewById(R.id.phone_txt)).setText("771234567");
        activity.findViewById(R.id.login_btn).performClick();

        assertEquals("771234567", sent("driver/login").getString("phone_number"));
        // The login request must also carry a non-empty FCM token.
        assertTrue(!sent("driver/login").getString("fcm_token").isEmpty());
        until(activity::isFinishing);
        assertEquals(OTPActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals("s2", session().getString("sessionToken", ""));
        assertEquals("r2", session().getString("refreshToken", ""));
    }

    @Test
    public void loginPhoneRulesAndServerError() throws Exception {
        LoginActivity activity = Robolectric.setupActivity(LoginActivity.class);
        activity.findViewById(R.id.login_btn).performClick();
        assertEquals(activity.getString(R.string.fill_in_all_fields), ShadowToast.getTextOfLatestToast());
        // Login refuses a 076 prefix, eleven digits and eight digits, each with the invalid-phone
        // toast.
        for (String phone : new String[]{"0761234567", "07912345678", "79123456"}) {
            ((EditText) activity.findViewById(R.id.phone_txt)).setText(phone);
            activity.findViewById(R.id.login_btn).performClick();
            assertEquals(activity.getString(R.string.invalid_phone), ShadowToast.getTextOfLatestToast());
        }
        settle();
        assertEquals(0, count("driver/login"));

        reply("driver/login", "{\"errFlag\":1,\"errNum\":1,\"errMsg\":\"Unknown driver\"}");
        ((EditText) activity.findViewById(R.id.phone_txt)).setText(" 0771234567 ");
        activity.findViewById(R.id.login_btn).performClick();
        until(() -> "Unknown driver".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void sixDigitsValidateAndStoreTheDecodedKeys() throws Exception {
        session().edit().putString("sessionToken", "s2").apply();
        // The first code gets errFlag 1 and the wrong-code toast. The second gets new tokens, the
        // driver id and the encoded keys.
        reply("driver/validateotp", "{\"errFlag\":1,\"errNum\":1,\"errMsg\":\"bad\"}",
                "{\"errFlag\":0,\"errNum\":0,\"errMsg\":\"\",\"sessiontoken\":\"s3\",\"refreshtoken\":\"r3\",\"driverId\":\"d7\","
                        + "\"name\":\"Sami\",\"PubnubPublishKey\":\"" + b64("pub-k") + "\",\"PubnubSubscribeKey\":\"" + b64("sub-k") + "\"}");
        OTPActivity activity = Robolectric.setupActivity(OTPActivity.class);
        EditText otp = activity.findViewById(R.id.otp_txt);
        // Five digits send nothing. Once the field holds six, the request goes out without any
        // button press.
        otp.setText("12345");
        settle();
        assertEquals(0, count("driver/validateotp"));

        otp.setText("123456");
        assertEquals("123456", sent("driver/validateotp").getString("otp_code"));
        // The validate request must carry s2, the token stored before the screen opened.
        assertEquals("s2", requests.get(0)[2]);
        until(() -> activity.getString(R.string.wrong_otp).equals(ShadowToast.getTextOfLatestToast()));

        otp.setText("654321");
        until(activity::isFinishing);
        // Success opens BaseActivity and replaces s2 with s3.
        assertEquals(BaseActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals("d7", session().getString("driverId", ""));
        assertEquals("pub-k", session().getString("pubnubPublishKey", ""));
        assertEquals("s3", session().getString("sessionToken", ""));
    }
}
