/*
 * Covers the profile form reached from my page and the push notification settings screen.
 * Assertions read the parameters the server recorded for updateAccount and registPushStatus, and
 * the "remindPush" and "campaignPush" values in prefs. profile() empties the member's email, so
 * the settings button opens the native form instead of the web login page. Camera tests declare
 * the camera feature and grant permissions, then put real JPEG bytes at the capture intent's
 * output uri. Server failures and delays are injected through the "errors" data before the screen
 * under test asks.
 */
package net.velnebex.passport.android.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.RadioGroup;

import androidx.appcompat.widget.SwitchCompat;

import com.google.android.material.textfield.TextInputLayout;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Map;

import net.velnebex.passport.android.MainActivity;
import net.velnebex.passport.android.ModalActivity;
import net.velnebex.passport.android.fi.R;
import net.velnebex.passport.android.view.fragment.hamburger.MyPageFragment;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ProfileAndSettingsTest extends AccountTestCase {

    private ModalActivity profile() {
        // With an email address the same button opens the web login page instead of this form.
        member("ecMailAddress", "");
        ModalActivity modal = menu(main(), R.id.user_information_area);
        click(modal, R.id.user_setting_button);
        return modal;
    }

    private void nickname(ModalActivity modal, String name) {
        ((EditText) modal.findViewById(R.id.nickname_edit)).setText(name);
    }

    @Test
    public void profileEditKeepsTheNicknameLimitAndSendsTheChanges() {
        ModalActivity modal = profile();
        assertEquals(R.id.user_gender_female, ((RadioGroup) modal.findViewById(R.id.user_gender_radio_group)).getCheckedRadioButtonId());
        assertEquals("05/01/1980", text(modal, R.id.user_birthday_edit));

        // "Sixteen letters!" has 16 characters. It is rejected with an error on the input layout,
        // and no updateAccount is sent.
        nickname(modal, "Sixteen letters!");
        click(modal, R.id.user_settings_button);
        assertNotNull(((TextInputLayout) modal.findViewById(R.id.nickname_text_input_layout)).getError());
        assertTrue(server.requests("updateAccount").isEmpty());

        nickname(modal, "Alexandra");
        ((RadioGroup) modal.findViewById(R.id.user_gender_radio_group)).check(R.id.user_gender_no_select);
        // Counts account reads before saving, so a read after the save shows up as a larger count.
        int reads = server.requests("getAccountInfo").size();
        click(modal, R.id.user_settings_button);
        Map<String, String> sent = last("updateAccount");
        assertEquals("Alexandra", sent.get("nickName"));
        // Choosing no gender sends "0".
        assertEquals("0", sent.get("gender"));
        // The shown birthday is sent reordered as year, month and day digits with no separators.
        assertEquals("19800105", sent.get("birthday"));
        // An unchanged icon is sent as an empty string.
        assertEquals("", sent.get("iconFile"));
        assertTrue(server.requests("getAccountInfo").size() > reads);
        assertTrue(dialogText(modal).contains(app.getString(R.string.update_account_finish)));
    }

    @Test
    public void aStoredBirthdayAloneLeavesSubmitOff() {
        ModalActivity modal = profile();
        // Opening the form changes nothing, so submit stays disabled even though a birthday is
        // filled in.
        assertFalse(modal.findViewById(R.id.user_settings_button).isEnabled());
    }

    @Test
    public void aBirthdayOnceSetIsLocked() {
        ModalActivity modal = profile();
        // Tapping a birthday that is already set shows the account_linked_error text.
        click(modal, R.id.user_birthday_edit);
        assertTrue(dialogText(modal).contains(app.getString(R.string.account_linked_error)));
    }

    @Test
    public void iconFromTheCameraIsSentAndADeletedIconSendsDelete() throws Exception {
        // Declares a camera and grants the permissions, so the first choice in the icon dialog
        // starts the capture intent.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ModalActivity modal = profile();
        click(modal, R.id.user_icon_image_view);
        choose(modal, 0);
        Intent capture = shadowOf(modal).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // The app passes the uri it wants the photo written to. The test serves a 40 by 30 JPEG at
        // that uri, because a camera writes to EXTRA_OUTPUT and returns no data.
        Uri photo = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(photo, () -> new ByteArrayInputStream(jpeg.toByteArray()));
        shadowOf(modal).receiveResult(capture, Activity.RESULT_OK, null);
        settle();
        click(modal, R.id.user_settings_button);
        String icon = last("updateAccount").get("iconFile");
        // Only the length of the encoded image is checked.
        assertTrue(icon.length() > 100);
        press(modal, AlertDialog.BUTTON_POSITIVE);
        assertTrue(screen(modal) instanceof MyPageFragment);

        click(modal, R.id.user_setting_button);
        click(modal, R.id.user_icon_image_view);
        // The third choice deletes the icon, and the save sends "DELETE" instead of image data.
        choose(modal, 2);
        click(modal, R.id.user_settings_button);
        assertEquals("DELETE", last("updateAccount").get("iconFile"));
    }

    @Test
    public void aCancelledCameraLeavesNoEmptyPhotoBehind() {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ModalActivity modal = profile();
        click(modal, R.id.user_icon_image_view);
        choose(modal, 0);
        Intent capture = shadowOf(modal).getNextStartedActivity();
        Uri photo = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        shadowOf(modal).receiveResult(capture, Activity.RESULT_CANCELED, null);
        settle();
        // A cancelled capture must remove the entry reserved for the photo at the output uri.
        assertTrue(shadowOf(app.getContentResolver()).getDeletedUris().contains(photo));
    }

    @Test
    public void appSettingsShowTheServersSwitchesAndSendAChange() {
        ModalActivity modal = menu(main(), R.id.app_settings_button);
        SwitchCompat remind = modal.findViewById(R.id.remind_notification_switch);
        SwitchCompat campaign = modal.findViewById(R.id.campaign_notification_switch);
        assertFalse(remind.isChecked());
        assertTrue(campaign.isChecked());
        // The server has remind off and campaign on. Opening the screen shows these and sends
        // nothing.
        assertTrue(server.requests("registPushStatus").isEmpty());

        remind.performClick();
        settle();
        // After one tap on remind, the request carries remindMessageFlag "0" and both stored flags
        // read "0".
        assertEquals("0", last("registPushStatus").get("remindMessageFlag"));
        assertEquals("0", prefs().getString("remindPush", null));
        assertEquals("0", prefs().getString("campaignPush", null));
    }

    @Test
    public void aSwitchTappedBeforeTheSettingsArriveEndsInTheServersState() {
        // Flags kept from an earlier run, so the main screen does not ask for the settings
        prefs().edit().putString("remindPush", "1").putString("campaignPush", "0").commit();
        MainActivity main = main();
        openMenu(main);
        main.findViewById(R.id.left_drawer).findViewById(R.id.app_settings_button).performClick();
        slide(main);
        // The settings answer slowly; the user taps a switch before they arrive
        server.setData("errors", "{\"getPushStatus\": {\"delayMs\": 3000}}");
        // The modal is built only after the delay is set, so its own getPushStatus request is the
        // slow one. Tapping before the answer must leave the switches at the server's state and
        // send nothing.
        ModalActivity modal = Robolectric.buildActivity(ModalActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        SwitchCompat remind = modal.findViewById(R.id.remind_notification_switch);
        remind.performClick();
        settle();
        assertFalse(remind.isChecked());
        assertTrue(((SwitchCompat) modal.findViewById(R.id.campaign_notification_switch)).isChecked());
        assertTrue(server.requests("registPushStatus").isEmpty());
    }

    @Test
    public void aRefusedPushSettingTurnsTheSwitchBackAndAlerts() {
        // registPushStatus answers with result 201.
        server.setData("errors", "{\"registPushStatus\": 201}");
        ModalActivity modal = menu(main(), R.id.app_settings_button);
        SwitchCompat campaign = modal.findViewById(R.id.campaign_notification_switch);
        campaign.performClick();
        settle();
        assertEquals("1", last("registPushStatus").get("campaignMessageFlag"));
        // The refused change is undone: the switch is checked again, an error is shown, and the
        // stored campaign flag stays "0".
        assertTrue(campaign.isChecked());
        assertTrue(dialogText(modal).contains(app.getString(R.string.regist_error_description)));
        assertEquals("0", prefs().getString("campaignPush", null));
    }
}
