/*
 * Drives the member screens end to end under Robolectric against the test server that ServerTest
 * supplies. It covers registering by form or after a Facebook login, logging in from different
 * entry screens, resetting a forgotten password, viewing and editing the profile, and logging out
 * either by hand or because the token was used on another device. Each test starts an activity,
 * acts on its views, follows each started activity with next(), and reads alert text with
 * dialogMessage(). Member state is checked through PreferenceManager, whose token and member-info
 * strings are empty once logged out. The helpers at the end fill forms, tap views as a finger
 * would and press dialog buttons, idling the main looper so that posted work has run before the
 * next assertion.
 */
package com.galvivia.hotpot12.ec;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.facebook.login.LoginManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;
import java.util.Scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MemberTest extends ServerTest {

    /**
     * Runs after each test and clears any Facebook account a test set with setAccount, so that a
     * later test tapping the Facebook button finds no account, as
     * facebookLoginWithNoAccountIsCancelledAndTheScreenStays needs.
     */
    @After
    public void resetFacebookAccount() {
        LoginManager.getInstance().setAccount(null, null);
    }

    @Test
    public void registerFromTheLoginScreenThenLogInWithTheNewAccount() throws Exception {
        // The login screen gets "Main" as its next screen, so the later successful login starts
        // MainActivity.
        LoginActivity login = loginScreen("Main");
        login.findViewById(R.id.text_register).performClick();
        RegisterActivity register = next(RegisterActivity.class);
        // The female radio button is what the stored profile later records as gender "0".
        fillRegisterForm(register, "new@example.com", "pass99", "陳小華", R.id.radioButton_female, "0922333444");
        pickBirthday(register, 1995, Calendar.MARCH, 4);
        // The picker's month is zero-based (Calendar.MARCH is 2) while the field shows it
        // one-based and zero-padded: 1995, 2, 4 becomes 1995/03/04.
        assertEquals("1995/03/04", text(register, R.id.editText_birthday));

        // tap rather than performClick, so the screen's touch listener also runs before the send.
        tap(register.findViewById(R.id.btn_send));
        assertEquals("註冊成功，請登入會員", dialogMessage());
        // Pressing the success dialog's negative button is what ends the registration screen.
        clickDialogButton(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(register.isFinishing());

        // Back on the login screen, the new account logs in with what was registered.
        typeLogin(login, "new@example.com", "pass99");
        next(MainActivity.class);
        // Member info is read only after MainActivity has started, by which time the login reply
        // has been stored.
        JSONObject info = new JSONObject(PreferenceManager.getMemberInfo(login));
        assertEquals("陳小華", info.getString("name"));
        assertEquals("0", info.getString("gender"));
        assertEquals("0922333444", info.getString("cellphone"));
        assertEquals("1995/03/04", info.getString("birthday"));
    }

    @Test
    public void registerRefusesEachMalformedFieldBeforeAnyRequestAndATakenEmailWithTheServersMessage() throws Exception {
        // One RegisterActivity serves every case; send dismisses each dialog, so each case reads
        // only its own message.
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        int female = R.id.radioButton_female;
        assertEquals("帳號格式須為email，請重新輸入。",
                send(register, "new@example", "pass99", "陳小華", female, "0922333444", "1995/03/04"));
        assertEquals("密碼格式須為4-8字元，請重新輸入。",
                send(register, "new@example.com", "abc", "陳小華", female, "0922333444", "1995/03/04"));
        assertEquals("請輸入姓名！",
                send(register, "new@example.com", "pass99", "", female, "0922333444", "1995/03/04"));
        assertEquals("請選擇性別！",
                send(register, "new@example.com", "pass99", "陳小華", View.NO_ID, "0922333444", "1995/03/04"));
        assertEquals("手機格式不正確，請重新輸入。",
                send(register, "new@example.com", "pass99", "陳小華", female, "0822333444", "1995/03/04"));
        assertEquals("生日日期不可以大於今天",
                send(register, "new@example.com", "pass99", "陳小華", female, "0922333444", "2999/01/01"));
        // All six refusals above came from local checks, since no loading dialog was ever shown.
        assertNoRequestSent();

        // The existing account's address typed in capitals still counts as taken, and the message
        // shown is the server's.
        assertEquals("此 Email 已註冊為會員",
                send(register, "TEST@example.com", "pass99", "陳小華", female, "0922333444", "1995/03/04"));
        assertFalse(register.isFinishing());
    }

    @Test
    public void logInFromTheMemberButtonStoresTheMemberAndOpensTheProfile() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.btn_member).performClick();
        LoginActivity login = next(LoginActivity.class);
        // The member button passes "Member" as the login screen's NextView extra, and that value
        // makes a profile open after login.
        assertEquals("Member", login.getIntent().getStringExtra("NextView"));

        logIn(login);
        MemberInfoActivity member = next(MemberInfoActivity.class);
        // A stored token begins with "M-", and a successful login also clears the first-execute
        // flag.
        assertTrue(PreferenceManager.getMemberToken(login).startsWith("M-"));
        assertFalse(PreferenceManager.getIsFirstExecute(login));
        JSONObject info = new JSONObject(PreferenceManager.getMemberInfo(login));
        assertEquals("U0001", info.getString("uid"));
        assertEquals("test@example.com", info.getString("email"));
        assertEquals("王小明", text(member, R.id.text_member_name));

        // A login screen given no next screen stays, logged in.
        LoginActivity plain = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Member info is emptied first so that the wait below can tell when this login has stored
        // its result.
        PreferenceManager.setMemberInfo(plain, "");
        logIn(plain);
        waitUntil(() -> !PreferenceManager.getMemberInfo(plain).isEmpty());
        // With no NextView extra, the login screen starts no other activity.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void loginRefusesAMalformedAccountLocallyAndAWrongPasswordWithTheServersMessage() throws Exception {
        LoginActivity login = loginScreen("Member");
        // Each malformed input is refused with a local dialog, which is dismissed before the next
        // try.
        typeLogin(login, "test@example", "test1234");
        assertEquals("帳號格式須為email，請重新輸入。", dialogMessage());
        ShadowDialog.getLatestDialog().dismiss();
        typeLogin(login, "test@example.com", "abc");
        assertEquals("密碼格式須為4-8字元，請重新輸入。", dialogMessage());
        ShadowDialog.getLatestDialog().dismiss();
        assertNoRequestSent();

        // A well-formed but wrong password reaches the server; its message is shown and neither
        // token nor member info is stored.
        typeLogin(login, "test@example.com", "wrong99");
        assertEquals("帳號或密碼錯誤", dialogMessage());
        assertEquals("", PreferenceManager.getMemberToken(login));
        assertEquals("", PreferenceManager.getMemberInfo(login));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void facebookLoginOpensRegistrationPrefilledAndRegisteringSendsTheFbid() throws Exception {
        // The account set here is the Facebook user the login returns; its id must reach
        // registration as the "fbid" extra, and its email must fill the email field.
        LoginManager.getInstance().setAccount("1357924680", "fb@example.com");
        LoginActivity login = loginScreen("Main");
        login.findViewById(R.id.btn_fb_login).performClick();
        RegisterActivity register = next(RegisterActivity.class);
        assertEquals("1357924680", register.getIntent().getStringExtra("fbid"));
        assertEquals("fb@example.com", text(register, R.id.editText_email));

        ((EditText) register.findViewById(R.id.editText_password)).setText("pass99");
        ((EditText) register.findViewById(R.id.editText_name)).setText("林小美");
        ((RadioGroup) register.findViewById(R.id.radio_group)).check(R.id.radioButton_female);
        ((EditText) register.findViewById(R.id.editText_mobile)).setText("0933444555");
        pickBirthday(register, 2000, Calendar.JANUARY, 2);
        // The fbid goes out with the form, so the server records it against that email.
        register.findViewById(R.id.btn_send).performClick();
        assertEquals("註冊成功，請登入會員", dialogMessage());
        assertEquals("1357924680", server.fbidOf("fb@example.com"));
    }

    @Test
    public void facebookLoginWithNoAccountIsCancelledAndTheScreenStays() throws Exception {
        LoginActivity login = loginScreen("Main");
        // No account was set, so the Facebook login is cancelled; idling lets any posted result
        // run before the check that nothing started.
        login.findViewById(R.id.btn_fb_login).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertFalse(login.isFinishing());
    }

    @Test
    public void forgottenPasswordSendsTheMailForAKnownPairAndShowsTheServersMessageOtherwise() throws Exception {
        LoginActivity login = loginScreen("Main");
        login.findViewById(R.id.text_forget_password).performClick();
        ForgetPasswordActivity forget = next(ForgetPasswordActivity.class);
        // The customer service number opens the dialer, which asks for no permission.
        forget.findViewById(R.id.text_custom_service_phone).performClick();
        // The dialer is started with a tel: URI for the shown number.
        assertEquals("tel:0800000000", shadowOf(forget).getNextStartedActivity().getDataString());

        ((EditText) forget.findViewById(R.id.editText_email)).setText("test@example.com");
        ((EditText) forget.findViewById(R.id.editText_mobile)).setText("0912000000");
        // The email matches the test account but this mobile number does not, so the server's
        // lookup message shows and the screen stays open.
        tap(forget.findViewById(R.id.btn_send));
        assertEquals("查無此會員資料，請確認 Email 與手機號碼", dialogMessage());
        ShadowDialog.getLatestDialog().dismiss();
        assertFalse(forget.isFinishing());

        ((EditText) forget.findViewById(R.id.editText_mobile)).setText("0912345678");
        // With the matching mobile number the reset mail is sent; the screen ends only once the
        // dialog's negative button is pressed.
        forget.findViewById(R.id.btn_send).performClick();
        assertEquals("我們已寄送【密碼重設通知信】至您的email信箱！", dialogMessage());
        assertFalse(forget.isFinishing());
        clickDialogButton(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(forget.isFinishing());
    }

    @Test
    public void viewProfileFromTheMemberButtonWhenLoggedIn() throws Exception {
        MainActivity main = logIn();
        main.findViewById(R.id.btn_member).performClick();
        MemberInfoActivity member = next(MemberInfoActivity.class);
        // CheckToken answers 1000: the loading dialog closes and no other dialog follows.
        waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
        // The latest dialog is still the ProgressDialog, which shows that no message dialog
        // followed it.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertEquals("王小明", text(member, R.id.text_member_name));
        assertEquals("test@example.com", text(member, R.id.text_account_content));
        assertEquals("0912345678", text(member, R.id.text_mobile_content));
        assertEquals("1990/05/20", text(member, R.id.text_birthday_content));
        // Gender is shown as text: male for the test account.
        assertEquals("男", text(member, R.id.text_gender_content));

        // Back leads home and ends the profile.
        member.onBackPressed();
        next(MainActivity.class);
        assertTrue(member.isFinishing());
    }

    @Test
    public void editProfileShowsTheNewValuesAndTheServerKeepsThem() throws Exception {
        logIn().findViewById(R.id.btn_member).performClick();
        MemberInfoActivity member = next(MemberInfoActivity.class);
        // The edit button sits in the profile's action bar custom view.
        titleButton(member, R.id.btn_info).performClick();
        ModifyMemberInfoActivity modify = next(ModifyMemberInfoActivity.class);
        assertEquals("王小明", text(modify, R.id.editText_name));

        ((EditText) modify.findViewById(R.id.editText_name)).setText("王大明");
        ((RadioGroup) modify.findViewById(R.id.radio_group)).check(R.id.radioButton_female);
        pickBirthday(modify, 1991, Calendar.JUNE, 30);
        tap(modify.findViewById(R.id.btn_send));
        assertEquals("資料已修改成功", dialogMessage());
        clickDialogButton(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(modify.isFinishing());
        // The edited values are stored locally at once; the mobile number, left alone, keeps its
        // old value.
        JSONObject info = new JSONObject(PreferenceManager.getMemberInfo(modify));
        assertEquals("王大明", info.getString("name"));
        assertEquals("0", info.getString("gender"));
        assertEquals("1991/06/30", info.getString("birthday"));
        assertEquals("0912345678", info.getString("cellphone"));

        // A new login answers the server's copy, which the profile then shows.
        logIn().findViewById(R.id.btn_member).performClick();
        member = next(MemberInfoActivity.class);
        assertEquals("王大明", text(member, R.id.text_member_name));
        assertEquals("女", text(member, R.id.text_gender_content));
        assertEquals("1991/06/30", text(member, R.id.text_birthday_content));
        assertEquals("0912345678", text(member, R.id.text_mobile_content));
    }

    @Test
    public void logoutClearsTheMemberAndGoesHome() throws Exception {
        logIn().findViewById(R.id.btn_member).performClick();
        MemberInfoActivity member = next(MemberInfoActivity.class);
        // The token is kept so the server can be asked about it directly after logout.
        String token = PreferenceManager.getMemberToken(member);
        assertEquals("1000", checkToken(token));

        // On the profile, the title button with id btn_reload logs out.
        titleButton(member, R.id.btn_reload).performClick();
        assertHomeAfterLogout(next(MainActivity.class));
        // After logout the server's status for the same token changes from 1000 to 1001, so logout
        // ended the session on the server as well.
        assertEquals("1001", checkToken(token));
    }

    @Test
    public void aLoginElsewhereEndsThisTokenAndTheProfileLogsOut() throws Exception {
        MainActivity main = logIn();
        // Logs in with the same account from elsewhere, which ends the token held on this device.
        logInElsewhere();

        main.findViewById(R.id.btn_member).performClick();
        next(MemberInfoActivity.class);
        // Opening the profile checks the token; confirmLoggedOutElsewhere answers the MainActivity
        // the app goes to, and that activity must show the member cleared.
        assertHomeAfterLogout(confirmLoggedOutElsewhere());
    }

    // ---- helpers ----

    /** The server's token check for a token, asked straight; answers the reply's status. */
    private String checkToken(String token) throws Exception {
        // Calls the CheckToken endpoint directly rather than through the app, passing the token in
        // a "Token" request header.
        HttpURLConnection connection = (HttpURLConnection) new URL(server.origin() + "/12hotpot-api/api/CheckToken").openConnection();
        connection.setRequestProperty("Token", token);
        // The \A delimiter matches only at the start of input, so next() returns the whole reply
        // body as a single token.
        Scanner reply = new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A");
        // getString throws a JSONException if the reply has no status.
        String status = new JSONObject(reply.next()).getString("status");
        connection.disconnect();
        return status;
    }

    /** Fills the whole form, sends it and answers the message shown, closing its dialog. */
    private static String send(RegisterActivity register, String email, String password, String name, int gender,
                               String mobile, String birthday) throws Exception {
        fillRegisterForm(register, email, password, name, gender, mobile);
        ((EditText) register.findViewById(R.id.editText_birthday)).setText(birthday);
        register.findViewById(R.id.btn_send).performClick();
        String message = dialogMessage();
        ShadowDialog.getLatestDialog().dismiss();
        return message;
    }

    /**
     * Leaves the birthday untouched; callers set it through pickBirthday or, in send, as text.
     */
    private static void fillRegisterForm(RegisterActivity register, String email, String password, String name,
                                         int gender, String mobile) {
        ((EditText) register.findViewById(R.id.editText_email)).setText(email);
        ((EditText) register.findViewById(R.id.editText_password)).setText(password);
        ((EditText) register.findViewById(R.id.editText_name)).setText(name);
        // View.NO_ID clears the choice.
        ((RadioGroup) register.findViewById(R.id.radio_group)).check(gender);
        ((EditText) register.findViewById(R.id.editText_mobile)).setText(mobile);
    }

    /** Taps the birthday field and sets the date in the picker it opens. */
    private static void pickBirthday(AppCompatActivity activity, int year, int month, int day) {
        activity.findViewById(R.id.editText_birthday).performClick();
        // The click must have opened a DatePickerDialog; if the latest dialog is of any other
        // kind, the cast throws.
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(year, month, day);
        // The positive button is what writes the chosen date into the field.
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the work the click posted, so the field shows the date by the time this
        // returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A finger tap: the screen's touch listener (which hides the keyboard) runs before the click. */
    private static void tap(View view) {
        // Both events share the down time t, the up event is 50 ms later, and the point (1, 1)
        // lies inside the view.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 1, 1, 0));
        // A View performs its click on ACTION_UP by posting it, so the looper is idled to run the
        // click before returning.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Presses a button of the latest dialog, which must be a support AlertDialog, then idles the
     * looper so the button's handler and any activity finish have run.
     */
    private static void clickDialogButton(int which) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((AlertDialog) dialog).getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static TextView titleButton(AppCompatActivity activity, int id) {
        // Screens place their title buttons in the action bar's custom view; the cast assumes the
        // view found is a TextView.
        return (TextView) activity.getSupportActionBar().getCustomView().findViewById(id);
    }

    /** Every request shows the loading dialog first; none was shown. */
    private static void assertNoRequestSent() {
        // Looks at every dialog shown so far in the test, so it only proves something when called
        // before the first expected request.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            assertFalse(dialog instanceof ProgressDialog);
        }
    }

    private static void assertHomeAfterLogout(MainActivity main) {
        // Only the two flags are compared, masked out of the intent's flags so that any other
        // flags are ignored; both must be set, so home starts a fresh task with nothing behind it.
        int flags = main.getIntent().getFlags();
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK,
                flags & (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        assertEquals("", PreferenceManager.getMemberToken(main));
        assertEquals("", PreferenceManager.getMemberInfo(main));
    }
}
