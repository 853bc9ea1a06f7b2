/*
 * Drives the link settings screen and the phone restore screens inside a ModalActivity. Each test
 * checks button labels against the seeded member, the requests the test's server recorded, and
 * which fragment is on screen after a tap. Linking a line account runs as a full round trip: the
 * settings screen starts LineLoginActivity, that activity starts the SDK, the test hands back a
 * canned SDK result, and then passes LineLoginActivity's result on to the modal. The one time pass
 * countdown is tested by moving the main looper's clock forward, not by waiting.
 */
package net.velnebex.passport.android.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;

import com.linecorp.linesdk.LineApiResponseCode;
import com.linecorp.linesdk.LineProfile;
import com.linecorp.linesdk.auth.LineLoginApi;
import com.linecorp.linesdk.auth.LineLoginResult;

import java.time.Duration;

import net.velnebex.passport.android.LineLoginActivity;
import net.velnebex.passport.android.ModalActivity;
import net.velnebex.passport.android.dialog.SnsConnectAlreadyDialogFragment;
import net.velnebex.passport.android.fi.R;
import net.velnebex.passport.android.fragment.other.SignUpSettingsFragment;
import net.velnebex.passport.android.view.fragment.hamburger.LinkSettingMujiCardFragment;
import net.velnebex.passport.android.view.fragment.hamburger.RestoreOneTimePassFragment;
import net.velnebex.passport.android.view.fragment.hamburger.RestorePhoneFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** The older link settings screen and the phone screens, which nothing in the app opens (opened as ModalActivity would). */
public class LinkSettingsTest extends AccountTestCase {

    /**
     * The cast fails with ClassCastException if the id names a view that is not a Button, and a
     * missing id fails with NullPointerException.
     */
    private static String label(Activity a, int id) {
        return ((Button) a.findViewById(id)).getText().toString();
    }

    @Test
    public void linkSettingsShowThePassportIdAndTheLinksAndUnlinkTheCard() {
        // Seeds a card number and a line user id. The assertions below expect linked accounts to
        // read Unlink and the Google button, which has nothing seeded here, to read Link.
        member("creditCardNo", "400012341299", "lineuserid", "U-alex");
        ModalActivity modal = modal(SignUpSettingsFragment.class, null);
        assertEquals("Passport ID: " + MEMBER, text(modal, R.id.mujiPassportId));
        assertEquals("Unlink", label(modal, R.id.muji_web_account_login_button));
        assertEquals("Unlink", label(modal, R.id.muji_card_login_button));
        assertEquals("Unlink", label(modal, R.id.line_account_login_button));
        assertEquals("Link", label(modal, R.id.google_login_button));

        // Unlink on a linked card first asks for confirmation. Only the positive button sends
        // unlinkMujiCard.
        click(modal, R.id.muji_card_login_button);
        press(modal, AlertDialog.BUTTON_POSITIVE);
        assertFalse(server.requests("unlinkMujiCard").isEmpty());
        // Once the request goes through, the label turns to Link, so the same button now starts a
        // link.
        assertEquals("Link", label(modal, R.id.muji_card_login_button));

        // A second tap on the unlinked card opens the card link screen, not a dialog.
        click(modal, R.id.muji_card_login_button);
        assertTrue(screen(modal) instanceof LinkSettingMujiCardFragment);
    }

    /**
     * One full link round trip that ends with the modal having handled the result. Each settle()
     * lets the activity that just got a result finish with it before the next result is read.
     */
    private void lineLink(ModalActivity modal, String userId) {
        click(modal, R.id.line_account_login_button);
        // The settings screen must have started the login activity. Without it this is null and
        // the next line throws.
        Intent loginIntent = shadowOf(modal).getNextStartedActivity();
        // LoginType.LINK tells LineLoginActivity to link the id to the existing account rather
        // than sign in.
        assertEquals(LineLoginActivity.LoginType.LINK, loginIntent.getSerializableExtra("loginType"));
        // Starts LineLoginActivity with the exact intent the modal sent, so it sees the same
        // extras.
        LineLoginActivity line = start(LineLoginActivity.class, loginIntent);
        Intent sdk = shadowOf(line).getNextStartedActivity();
        // A successful SDK result for the given user id, packed with LineLoginApi.putLoginResult
        // the way the SDK returns it. The display name is "Alex" and there is no picture.
        shadowOf(line).receiveResult(sdk, Activity.RESULT_OK, LineLoginApi.putLoginResult(new Intent(),
                new LineLoginResult(LineApiResponseCode.SUCCESS, new LineProfile(userId, "Alex", null), null)));
        settle();
        assertEquals(userId, shadowOf(line).getResultIntent().getStringExtra("userId"));
        // Gives the modal the login activity's result code and intent against the modal's own
        // request intent, as onActivityResult would get them.
        shadowOf(modal).receiveResult(loginIntent, resultCode(line), shadowOf(line).getResultIntent());
        settle();
    }

    @Test
    public void lineLinkSendsTheUserIdOrShowsThatItIsLinkedAlready() {
        ModalActivity modal = modal(SignUpSettingsFragment.class, null);
        lineLink(modal, "U0123456789abcdef");
        // With the first id the server answers that it is linked already, and the screen shows
        // SnsConnectAlreadyDialogFragment. The dialog is dismissed before the second round trip.
        assertTrue(dialog(modal) instanceof SnsConnectAlreadyDialogFragment);
        dialog(modal).dismiss();
        lineLink(modal, "U-alex-new");
        // The request key is "lineuserId". It differs in case from the member field "lineuserid"
        // seeded in the first test.
        assertEquals("U-alex-new", last("linkLineUserId").get("lineuserId"));
        assertEquals("Unlink", label(modal, R.id.line_account_login_button));
    }

    @Test
    public void phoneRestoreTakesElevenDigitsAndTheOneTimePassCountsDown() {
        ModalActivity modal = modal(RestorePhoneFragment.class, null);
        EditText phone = modal.findViewById(R.id.phone_number_edit);
        // Ten digits keep the send button disabled. Eleven digits, on the next line, are accepted.
        phone.setText("0901234567");
        assertFalse(modal.findViewById(R.id.send_sms_button).isEnabled());
        phone.setText("09012345678");
        click(modal, R.id.send_sms_button);
        assertTrue(screen(modal) instanceof RestoreOneTimePassFragment);
        // The next screen keeps the first three digits and masks the rest.
        assertTrue(text(modal, R.id.restore_one_time_pass_detail_description).startsWith("090-****-****"));
        assertFalse(modal.findViewById(R.id.resend_sms_button).isEnabled());
        // Moving the clock 301 seconds is enough for the countdown to reach 0. At that point
        // resend becomes enabled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(301));
        assertEquals("0", text(modal, R.id.one_time_pass_limit_timer));
        assertTrue(modal.findViewById(R.id.resend_sms_button).isEnabled());
    }

    @Test
    public void theOneTimePassCountdownGoesOnAfterTheUserLeavesAndComesBack() {
        agreedMember();
        // The controller is built by hand, not through modal(), so the test can pause, stop,
        // restart and resume the same activity. The "fragmentClass" extra picks the first screen.
        ActivityController<ModalActivity> controller = Robolectric.buildActivity(ModalActivity.class,
                new Intent(app, ModalActivity.class).putExtra("fragmentClass", RestorePhoneFragment.class)).setup();
        settle();
        ModalActivity modal = controller.get();
        ((EditText) modal.findViewById(R.id.phone_number_edit)).setText("09012345678");
        click(modal, R.id.send_sms_button);
        assertTrue(screen(modal) instanceof RestoreOneTimePassFragment);
        // The user switches to the messages app to read the pass, then comes back
        controller.pause().stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        controller.restart().resume();
        // After resuming, the timer still reaches "0" and resend turns on. Stopping the activity
        // for 10 seconds did not leave the countdown stuck.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(301));
        assertEquals("0", text(modal, R.id.one_time_pass_limit_timer));
        assertTrue(modal.findViewById(R.id.resend_sms_button).isEnabled());
    }
}
