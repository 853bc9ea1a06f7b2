/*
 * Profile-editing screen for the signed-in user's gender, birthday, nickname and icon.
 * onViewCreated fills the widgets from the cached account and keeps the original values in fields;
 * updateSubmitButton enables submission only when a widget differs from those values. The icon can
 * be replaced from the camera or the gallery, or deleted. Camera use first passes a chain of
 * permission checks, then onActivityResult decodes, rotates and shows the photo. The submit
 * listener turns the current values into request parameters and posts them to the update-account
 * URL, and submitCallback reports the outcome.
 */
package net.velnebex.passport.android.view.fragment.hamburger;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;
import androidx.exifinterface.media.ExifInterface;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputLayout;

import app.util.ImageRotator;
import app.image.RequestParams;
import app.api.AccountApi;
import app.api.ResponseCallback;
import app.model.Account;
import app.net.api.ApiUrls;
import app.net.api.AuthParams;
import app.image.ImageLoader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import net.velnebex.passport.android.dialog.AlertDialogFragment;
import net.velnebex.passport.android.dialog.ListDialogFragment;
import net.velnebex.passport.android.fi.R;
import net.velnebex.passport.android.fragment.common.MujiBaseFragment;
import net.velnebex.passport.android.view.viewutil.CustomEditText;

import org.json.JSONObject;

public class UserSettingsFragment extends MujiBaseFragment implements DatePickerDialog.OnDateSetListener,
        ListDialogFragment.OnItemSelectedListener, AlertDialogFragment.OnButtonClickListener {

    /**
     * Numeric codes that the account stores and the request sends as strings, for example FEMALE
     * is "2". getSelectedGender and onViewCreated convert between these codes and the radio button
     * ids.
     */
    public enum Gender {
        MALE(1), FEMALE(2), NO_SELECT(0);

        public int gender;

        Gender(int inGender) {
            this.gender = inGender;
        }

        public int getGender() {
            return gender;
        }
    }

    /**
     * Request codes that route callbacks: the icon list dialog goes to onItemSelected, image pick
     * and the two capture codes go to onActivityResult, and the two permission codes go to
     * onRequestPermissionsResult. The success dialog uses the literal 2 instead.
     */
    private static final int RESULT_ICON_DIALOG_ID = 1;
    private static final int RESULT_PICK_IMAGE = 12;
    private static final int RESULT_CAPTURE_PICTURE = 22;
    private static final int RESULT_CAPTURE_PICTURE_NOUGAT = 23;
    private static final int RESULT_REQUEST_CAMERA_PERMISSIONS = 1002;
    private static final int RESULT_REQUEST_STORAGE_PERMISSIONS = 1003;

    public AccountApi accountApi;
    /**
     * Gender code from the cached account, or null when there is none. updateSubmitButton compares
     * the radio selection against it, and submit overwrites it with the current selection.
     */
    public String gender;
    /**
     * Holds "yyyy/MM/dd" from the account, or "" when none is stored. Submit rewrites it in place
     * to "yyyyMMdd" before sending.
     */
    public String birthday;
    /**
     * Baseline nickname from the account ("" if none). Submit replaces it with the edited text
     * only when isNicknameChanged is true.
     */
    public String nickname;
    /**
     * Value sent as "iconFile": "DELETE" after a delete, "" when the icon is untouched, otherwise
     * the Base64 of a JPEG.
     */
    public String iconData;
    public Account account;
    public RadioGroup genderRadioGroup;
    public TextView birthdayText;
    public TextInputLayout nicknameLayout;
    public CustomEditText nicknameEdit;
    public MaterialButton submitButton;
    public AppCompatImageView birthdayEditIcon;
    public ImageView iconImageView;
    /**
     * Icon menu entries by index: 0 camera, 1 gallery, 2 delete. Index 2 is dropped whenever there
     * is no icon to delete, and the full array is reloaded after a new image is set.
     */
    public String[] iconMenuItems;
    public ListDialogFragment iconDialog;
    public Bitmap iconBitmap;
    /**
     * MediaStore row that launchCamera creates as the capture target. It can be replaced by a Uri
     * the camera returns, and the capture result handling deletes it once it has been decoded,
     * fails or is cancelled.
     */
    public Uri iconUri;

    /**
     * Stored birthday parts. The month is zero-based like DatePicker's. The defaults are only the
     * date dialog's starting date when no birthday is stored.
     */
    public int birthYear = 1980;
    public int birthMonth = 0;
    public int birthDay = 1;
    /**
     * iconChanged enables submission. iconDeleted takes precedence on submit and also limits the
     * icon menu handling to camera and gallery.
     */
    public boolean iconChanged = false;
    public Bitmap selectedBitmap = null;
    public View rootView;
    public DatePickerDialog birthdayDialog;
    /**
     * Updated by the nickname TextWatcher on each edit. It stays 0 until the first edit, because
     * the watcher is attached after the initial setText.
     */
    public int nicknameLength;
    public boolean iconDeleted = false;

    @Override
    public void onPortraitReady() {
        hideActionBar();
        setActionBarTitle(getString(R.string.user_settings_title));
        showBackButton();
    }

    /**
     * Handles the update-account response. Each outcome disables the submit button so the same
     * change is not sent twice.
     */
    public ResponseCallback submitCallback = new ResponseCallback() {

        @Override
        public void onSuccess(JSONObject response) {

            submitButton.setEnabled(false);

            // Posts the success dialog 100 ms later rather than showing it inside the callback.
            // Its request code 2 makes onButtonClicked pop the back stack when the dialog is
            // dismissed by a button.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run() {
                    showLoading(false);
                    AlertDialogFragment dialog = AlertDialogFragment.createWithMessage(UserSettingsFragment.this, 2, getString(R.string.update_account_finish));
                    dialog.showDialog(getFragmentManager());
                }
            }, 100);

            // Reloads the account after a successful update. All three callbacks are empty, so the
            // outcome of this reload does not affect the screen.
            accountApi = new AccountApi(getContext());
            accountApi.loadAccount(new ResponseCallback() {
                @Override
                public void onSuccess(JSONObject response) {
                }

                @Override
                public void onFailure(String message) {
                }

                @Override
                public void onError(int statusCode) {
                }
            }, true);

        }

        @Override
        public void onFailure(String message) {
            // Failure and error are handled the same way: hide the loading view, show the generic
            // update error, and disable the button.
            showLoading(false);
            showAlert(getString(R.string.update_account_error));
            submitButton.setEnabled(false);
        }

        @Override
        public void onError(int statusCode) {
            showLoading(false);
            showAlert(getString(R.string.update_account_error));
            submitButton.setEnabled(false);
        }
    };


    /**
     * Validates the nickname length, gathers each field's current or original value, and sends one
     * update request with all of them.
     */
    public View.OnClickListener submitClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {


            hideKeyboard(UserSettingsFragment.this);

            // Nicknames longer than 15 characters only show the error and send nothing. For
            // example, a length of 16 blocks submission, while 15 passes.
            if (nicknameLength > 15) {
                nicknameLayout.setError(getString(R.string.nickname_edit_hint));
            } else {

                nicknameLayout.setError(null);


                gender = getSelectedGender();
                // The label is "dd/MM/yyyy", and the parts are reordered to "yyyy/MM/dd". For
                // example, "05/12/1990" splits into [05, 12, 1990] and becomes "1990/12/05".
                // Without a change, the stored "yyyy/MM/dd" or "" is kept.
                if (isBirthdayChanged()) {
                    String[] str = birthdayText.getText().toString().split("/");
                    String value = String.format(Locale.JAPAN, "%s/%s/%s", str[2], str[1], str[0]);
                    birthday = value;
                }
                // Removing the slashes gives the "yyyyMMdd" wire form, for example "19901205".
                // This runs on both branches, so the field no longer holds slashes after submit.
                birthday = birthday.replace("/", "");
                if (isNicknameChanged()) {
                    nickname = nicknameEdit.getText().toString();
                }
                // The delete check must come first: deleting also sets iconChanged, and the image
                // view then holds the default drawable rather than an uploaded photo.
                if (iconDeleted) {
                    iconData = "DELETE";
                } else if (!iconChanged) {
                    iconData = "";
                } else {
                    // The cast holds because iconChanged without iconDeleted is only set right
                    // after setImageBitmap. The image is encoded at JPEG quality 100, and NO_WRAP
                    // keeps the Base64 on a single line.
                    selectedBitmap = ((BitmapDrawable) iconImageView.getDrawable()).getBitmap();
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    selectedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                    iconData = Base64.encodeToString(stream.toByteArray(), Base64.NO_WRAP);
                }

                AccountApi accountApi = new AccountApi(getActivity());
                // Starts from the parameters AuthParams builds and adds the profile fields to
                // them.
                RequestParams params = new AuthParams(accountApi.context).buildSavedParams();
                // Gender is left out when no radio button is checked. The other fields are always
                // sent, possibly as "".
                if (gender != null) {
                    params.params.put("gender", gender);
                }
                params.params.put("birthday", birthday);
                params.params.put("nickName", nickname);
                params.params.put("iconFile", iconData);
                params.params.put("appType", "2");
                accountApi.sendRequest(new ApiUrls(accountApi.context).getUpdateAccountUrl(), submitCallback, params, false);
            }
        }
    };

    /**
     * Making the nickname label focusable and moving focus to it takes focus and the cursor off
     * the edit text. The soft keyboard is then hidden for the root view's window.
     */
    public static void hideKeyboard(UserSettingsFragment userSettingsFragment) {
        View label = userSettingsFragment.rootView.findViewById(R.id.nickname_label);
        label.setFocusable(true);
        label.setFocusableInTouchMode(true);
        label.requestFocus();

        InputMethodManager imm = (InputMethodManager) userSettingsFragment.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(userSettingsFragment.rootView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * Enables submission if any field differs from its baseline. For gender with a stored code,
     * this means any different selection. Without a stored code, any selection counts. For
     * example, a stored "1" with "2" checked enables the button. The text colour is dimmed when
     * the button is disabled.
     */
    public final void updateSubmitButton() {

        String selectedGender = getSelectedGender();

        boolean enabled =
                ((gender != null && !gender.isEmpty())
                        ? !gender.equals(selectedGender) : selectedGender != null && !selectedGender.isEmpty())
                        || isBirthdayChanged() || isNicknameChanged() || iconChanged;


        submitButton.setEnabled(enabled);
        submitButton.setTextColor(getContext().getResources().getColor(
                enabled ? R.color.white : R.color.white_70percent));
    }

    /**
     * First step of the camera permission chain: CAMERA, then checkStoragePermission, then
     * launchCamera. Each denied step asks the system, and onRequestPermissionsResult resumes the
     * chain.
     */
    public final void checkCameraPermission() {
        if (ContextCompat.checkSelfPermission(getContext(),
                Manifest.permission.CAMERA) ==
                PackageManager.PERMISSION_GRANTED) {
            // すでに権限を取得済み

            checkStoragePermission();

        } else {

            requestPermissions(new String[]{Manifest.permission.CAMERA},
                    RESULT_REQUEST_CAMERA_PERMISSIONS);
        }
    }

    /**
     * Second step of the chain: with write-storage permission granted, the camera opens at once;
     * otherwise it is requested with RESULT_REQUEST_STORAGE_PERMISSIONS.
     */
    public final void checkStoragePermission() {
        if (ContextCompat.checkSelfPermission(getContext(),
                Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                PackageManager.PERMISSION_GRANTED) {
            // すでに権限を取得済み

            launchCamera();

        } else {

            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    RESULT_REQUEST_STORAGE_PERMISSIONS);
        }
    }

    /**
     * Compares the label with the stored date in the label's own "dd/MM/yyyy" form. For example, a
     * stored "19850307" shows "07/03/1985", which counts as unchanged. An empty label never counts
     * as a change.
     */
    public final boolean isBirthdayChanged() {
        birthdayText.getText().toString();
        // A change means non-empty label text that differs from the stored birthday in the label's
        // format.
        return !TextUtils.isEmpty(birthdayText.getText().toString())
                && !birthdayText.getText().toString().equals(
                        birthday.isEmpty() ? "" : formatBirthday(birthYear, birthMonth, birthDay));
    }

    /**
     * An empty field is not a change, so clearing the nickname alone never enables submission or
     * sends "".
     */
    public final boolean isNicknameChanged() {

        nicknameEdit.getText().toString();
        return !TextUtils.isEmpty(nicknameEdit.getText().toString())
                && !nickname.equals(nicknameEdit.getText().toString());
    }

    /**
     * Each branch that gets an image shows it, marks the icon as changed and not deleted,
     * refreshes the button, and restores the full menu so the new icon can be deleted again.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // The gallery path delegates decoding and orientation to ImageRotator. On an IOException
        // the icon and flags are left unchanged.
        if (requestCode == RESULT_PICK_IMAGE && resultCode == Activity.RESULT_OK) {
            try {
                ImageRotator m = new ImageRotator(getActivity());
                Bitmap rotatedBitmap = m.loadRotatedBitmap(data);
                selectedBitmap = rotatedBitmap;
                iconImageView.setImageBitmap(rotatedBitmap);
                iconChanged = true;
                iconDeleted = false;
                updateSubmitButton();

                // Reloading the full array brings back the delete entry that was removed while no
                // icon existed.
                iconMenuItems = getResources()
                        .getStringArray(R.array.user_icon_settings_dialog_menu);

            } catch (IOException e) {
            }
        }

        // This path handles a capture result that refers to a file path. It takes a Uri from the
        // result if one is present, otherwise the saved iconUri, and falls back to the thumbnail
        // extra when neither exists.
        if (requestCode == RESULT_CAPTURE_PICTURE) {
            if (resultCode == Activity.RESULT_OK) {
                if (data != null && data.getData() != null) {
                    iconUri = data.getData();
                }
                // The file is registered with the media scanner before it is read. EXIF is read
                // from the path because the orientation must be known before the bitmap is
                // rotated.
                if (iconUri != null) {
                    // 撮影した写真を含めデータベースを更新する
                    MediaScannerConnection.scanFile(getContext(),
                            new String[]{iconUri.getPath()},
                            new String[]{"image/jpeg"},
                            null);

                    // 画像の向きを解析（横向き、縦向きを判断）
                    int orientation = 0;
                    try {
                        // An IOException here leaves orientation at 0, so the photo is shown
                        // unrotated rather than the result being dropped.
                        ExifInterface exif = new ExifInterface(iconUri.getPath());
                        orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
                        switch (orientation) {
                            case ExifInterface.ORIENTATION_ROTATE_90:
                                orientation = 90;
                                break;
                            case ExifInterface.ORIENTATION_ROTATE_270:
                                orientation = 270;
                                break;
                            case ExifInterface.ORIENTATION_ROTATE_180:
                                orientation = 180;
                                break;
                            default:
                                orientation = 0;
                        }
                    } catch (IOException e) {
                    }

                    // 写真を読み込む
                    Bitmap cameraBitmap = null;
                    Uri imageUri = iconUri;
                    ContentResolver contentResolver = getContext().getContentResolver();
                    InputStream inputStream;

                    try {
                        InputStream imageStream = contentResolver.openInputStream(imageUri);
                        BitmapFactory.Options options = new BitmapFactory.Options();

                        //bitmapインスタンスを生成しない
                        options.inJustDecodeBounds = true;
                        // A bounds-only pass reads the dimensions without allocating pixels. The
                        // stream is then reopened, because this pass consumes it.
                        BitmapFactory.decodeStream(imageStream, null, options);
                        imageStream.close();

                        //URIの指すストリームを開く
                        inputStream = contentResolver.openInputStream(imageUri);
                        // Both sides must exceed 2048 to halve the size. For example, 4000x3000
                        // decodes as 2000x1500, while 4000x2000 decodes at full size because its
                        // height is not over 2048.
                        if (options.outWidth > 2048 && options.outHeight > 2048) {
                            //サンプルサイズ2
                            BitmapFactory.Options sampleOptions = new BitmapFactory.Options();
                            sampleOptions.inSampleSize = 2;
                            cameraBitmap = BitmapFactory.decodeStream(inputStream, null, sampleOptions);
                        } else {
                            //サンプルサイズ1
                            cameraBitmap = BitmapFactory.decodeStream(inputStream, null, null);
                        }

                        // The captured file is deleted once it is decoded, so only the in-memory
                        // bitmap remains.
                        File file = new File(imageUri.getPath());
                        // 処理が終わったら削除する
                        if (file.exists()) {
                            file.delete();
                        }
                        inputStream.close();

                    } catch (FileNotFoundException e) {
                    } catch (IOException e) {
                    }

                    // If decoding failed, cameraBitmap is still null when it is handed to
                    // rotateBitmap.
                    ImageRotator m = new ImageRotator(getActivity());
                    iconBitmap = m.rotateBitmap(cameraBitmap, orientation);
                    selectedBitmap = iconBitmap;
                    iconImageView.setImageBitmap(iconBitmap);
                    iconChanged = true;
                    iconDeleted = false;
                    updateSubmitButton();

                    iconMenuItems = getResources()
                            .getStringArray(R.array.user_icon_settings_dialog_menu);

                } else {
                    // A result with neither a Uri nor a saved iconUri can only carry the thumbnail
                    // extra.
                    if (data != null) {
                        handleThumbnailIntent(data);
                    }
                }
            }
        }

        // launchCamera uses this code. Here the photo is written to the MediaStore row in iconUri,
        // and that row is deleted after use so the capture does not stay in the gallery.
        if (requestCode == RESULT_CAPTURE_PICTURE_NOUGAT) {

            if (resultCode == Activity.RESULT_OK) {
                if (data != null && data.getData() != null) {
                    // If the camera returns its own Uri, the unused placeholder row is deleted
                    // before iconUri is switched to the returned one.
                    if (iconUri != null && !iconUri.equals(data.getData())) {
                        getContext().getContentResolver().delete(iconUri, null, null);
                    }
                    iconUri = data.getData();
                }

                if (iconUri != null) {
                    try {
                        // The bitmap and the EXIF orientation come from two separate streams over
                        // the same Uri, because each read consumes its stream.
                        iconBitmap = MediaStore.Images.Media.getBitmap(getContext().getContentResolver(), iconUri);
                        InputStream inputStream = getActivity().getContentResolver().openInputStream(iconUri);
                        int orientation = getOrientation(inputStream);
                        inputStream.close();

                        ImageRotator imageRotator = new ImageRotator(getActivity());
                        iconBitmap = imageRotator.rotateBitmap(iconBitmap, orientation);
                        // The row is deleted only after decoding and rotation. The IOException
                        // branch deletes it as well, so a failed decode does not leave it behind.
                        getContext().getContentResolver().delete(iconUri, null, null);

                        selectedBitmap = iconBitmap;

                        iconImageView.setImageBitmap(iconBitmap);
                        iconChanged = true;
                        iconDeleted = false;
                        updateSubmitButton();

                        iconMenuItems = getResources()
                                .getStringArray(R.array.user_icon_settings_dialog_menu);

                    } catch (IOException e) {
                        getContext().getContentResolver().delete(iconUri, null, null);
                    }
                } else {
                    // With no saved Uri, a result without data shows nothing. A result without a
                    // Uri falls back to the thumbnail extra.
                    if (data == null) {
                        return;
                    }
                    if (data.getData() == null) {
                        handleThumbnailIntent(data);
                        return;
                    }
                    try {
                        // The bitmap is decoded from the Uri the camera returned.
                        iconBitmap = MediaStore.Images.Media.getBitmap(getContext().getContentResolver(), data.getData());
                        InputStream inputStream = getActivity().getContentResolver().openInputStream(iconUri);
                        int orientation = getOrientation(inputStream);
                        inputStream.close();

                        ImageRotator imageRotator = new ImageRotator(getActivity());
                        iconBitmap = imageRotator.rotateBitmap(iconBitmap, orientation);
                        getContext().getContentResolver().delete(iconUri, null, null);

                        selectedBitmap = iconBitmap;

                        iconImageView.setImageBitmap(iconBitmap);
                        iconChanged = true;
                        iconDeleted = false;
                        updateSubmitButton();

                        iconMenuItems = getResources()
                                .getStringArray(R.array.user_icon_settings_dialog_menu);

                    } catch (IOException e) {
                    }
                }
            } else if (iconUri != null) {
                // A cancelled or failed capture deletes the placeholder row that launchCamera
                // created.
                getContext().getContentResolver().delete(iconUri, null, null);
            }
        }
    }

    /**
     * Maps the EXIF orientation tag to clockwise degrees. For example, ORIENTATION_ROTATE_90 gives
     * 90. A missing tag, a normal orientation and the flipped or transposed values all give 0.
     */
    private int getOrientation(InputStream inputStream) throws IOException {
        ExifInterface exif = new ExifInterface(inputStream);
        int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        int angle = 0;
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                angle = 90;
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                angle = 180;
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                angle = 270;
            default:
                break;
        }
        return angle;
    }

    /**
     * Inflates the layout, binds the views, loads the icon menu, and builds the date dialog and
     * AccountApi that onViewCreated relies on.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.user_settings_fragment, container, false);

        genderRadioGroup = (RadioGroup) rootView.findViewById(R.id.user_gender_radio_group);
        birthdayText = (TextView) rootView.findViewById(R.id.user_birthday_edit);
        nicknameLayout = (TextInputLayout) rootView.findViewById(R.id.nickname_text_input_layout);
        nicknameEdit = (CustomEditText) rootView.findViewById(R.id.nickname_edit);
        iconImageView = (ImageView) rootView.findViewById(R.id.user_icon_image_view);
        birthdayEditIcon = (AppCompatImageView) rootView.findViewById(R.id.user_birthday_not_edit_image);
        submitButton = (MaterialButton) rootView.findViewById(R.id.user_settings_button);

        iconMenuItems = getResources()
                .getStringArray(R.array.user_icon_settings_dialog_menu);

        // The dialog is built here from the default date, before onViewCreated reads the stored
        // birthday. Once a birthday is stored, the picker is never opened.
        birthdayDialog = new DatePickerDialog(getActivity(), this, birthYear, birthMonth, birthDay);

        accountApi = new AccountApi(getActivity().getApplicationContext());

        return rootView;
    }

    /**
     * Order matters here: the baselines (gender, birthday, nickname, menu) must be set before the
     * first updateSubmitButton call, because that call compares against them.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        genderRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                updateSubmitButton();
            }
        });

        account = accountApi.loadCachedAccount();
        if (account != null) {
            gender = account.gender;
            if (gender != null && !gender.isEmpty()) {
                // Integer.parseInt throws NumberFormatException if the stored gender is not
                // numeric. Any code other than 0, 1 or 2 leaves no button checked.
                if (Gender.MALE.getGender() == Integer.parseInt(gender)) {
                    genderRadioGroup.check(R.id.user_gender_male);
                } else if (Gender.FEMALE.getGender() == Integer.parseInt(gender)) {
                    genderRadioGroup.check(R.id.user_gender_female);
                } else if (Gender.NO_SELECT.getGender() == Integer.parseInt(gender)) {
                    genderRadioGroup.check(R.id.user_gender_no_select);
                }
            }
        }

        // The stored value is "yyyyMMdd". For example, "19850307" gives year 1985, month index 2
        // and day 7. From these, the field becomes "1985/03/07" and the label "07/03/1985".
        if (account != null && account.birthday != null && !account.birthday.equals("")) {

            birthday = account.birthday;
            birthYear = Integer.parseInt(birthday.substring(0, 4));
            birthMonth = Integer.parseInt(birthday.substring(4, 6)) - 1;
            birthDay = Integer.parseInt(birthday.substring(6, 8));

            birthday = String.format(Locale.JAPAN, "%d/%02d/%02d", birthYear, birthMonth + 1, birthDay);
            birthdayText.setText(formatBirthday(birthYear, birthMonth, birthDay));
            // Once a birthday exists it cannot be edited: tapping the label only shows an alert,
            // and the edit-state icon is made visible.
            birthdayText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showAlert(getString(R.string.account_linked_error));
                }
            });

            birthdayEditIcon.setVisibility(View.VISIBLE);
        } else {
            birthday = "";
            birthdayText.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    // get(0) assumes the picker exposes at least one touchable view; that view is
                    // clicked before the dialog is shown.
                    ArrayList<View> touchables = birthdayDialog.getDatePicker().getTouchables();
                    touchables.get(0).performClick();
                    birthdayDialog.show();
                }
            });

            birthdayEditIcon.setVisibility(View.INVISIBLE);
        }

        if (account != null && account.nickName != null && !account.nickName.equals("")) {
            nickname = account.nickName;
            nicknameEdit.setText(nickname);

        } else {
            nickname = "";
        }

        if (account != null) {
            ImageLoader.displayImage(getContext(), account.userIconImage,
                    ContextCompat.getDrawable(getContext(), R.drawable.idcard_default_icon),
                    iconImageView, null, -1);

            // Without an existing icon the delete entry is removed. remove(2) assumes the menu
            // array has at least three entries.
            boolean hasUserIcon = account.isUserIconImage == 1;
            if (!hasUserIcon) {
                List<String> list = new ArrayList<>(Arrays.asList(iconMenuItems));
                list.remove(2);
                iconMenuItems = list.toArray(new String[list.size()]);
            }
        } else {
            iconImageView.setImageDrawable(ContextCompat.getDrawable(
                    getContext(), R.drawable.idcard_default_icon));

            List<String> list = new ArrayList<>(Arrays.asList(iconMenuItems));
            list.remove(2);
            iconMenuItems = list.toArray(new String[list.size()]);
        }

        // The watcher is added after the initial setText, so loading the stored nickname neither
        // calls updateSubmitButton nor sets nicknameLength.
        nicknameEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // NOP
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                nicknameLength = s.length();
            }

            @Override
            public void afterTextChanged(Editable s) {
                updateSubmitButton();
            }

        });

        nicknameEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                // Search, Done, or a hardware Enter key-down hides the keyboard and consumes the
                // event. Shift+Enter is not consumed and passes through to the edit text.
                if (actionId == EditorInfo.IME_ACTION_SEARCH
                        || actionId == EditorInfo.IME_ACTION_DONE
                        || (event != null
                        && event.getAction() == KeyEvent.ACTION_DOWN
                        && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {

                    if (event == null || !event.isShiftPressed()) {
                        hideKeyboard(UserSettingsFragment.this);
                        return true;
                    }
                }

                return false;
            }
        });

        // Each tap builds a new dialog from the current iconMenuItems, so earlier additions or
        // removals of the delete entry show up.
        iconImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                hideKeyboard(UserSettingsFragment.this);

                iconDialog = ListDialogFragment.create(UserSettingsFragment.this,
                        RESULT_ICON_DIALOG_ID,
                        null, iconMenuItems);

                iconDialog.show(getFragmentManager(), "ListDialogFragment");
            }
        });

        // Sets the initial button state once all baselines and widgets are filled; normally it
        // starts disabled.
        updateSubmitButton();

        submitButton.setOnClickListener(submitClickListener);

        // Keeps the soft keyboard from opening on its own when the screen is shown.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

    }

    /**
     * Uses the small bitmap that a capture intent returns in the "data" extra when it has no
     * output Uri. Null extras would throw here.
     */
    public void handleThumbnailIntent(Intent data) {
        Bundle extras = data.getExtras();
        Object obj = extras.get("data");
        iconBitmap = (Bitmap) obj;
        selectedBitmap = iconBitmap;
        iconImageView.setImageBitmap(iconBitmap);
        iconChanged = true;
        iconDeleted = false;
        updateSubmitButton();

        iconMenuItems = getResources()
                .getStringArray(R.array.user_icon_settings_dialog_menu);
    }


    /**
     * A MediaStore row titled with the current millis is created first and passed as EXTRA_OUTPUT.
     * The camera writes the full-size photo there, and the result comes back under
     * RESULT_CAPTURE_PICTURE_NOUGAT.
     */
    public final void launchCamera() {

        String fileName = System.currentTimeMillis() + ".jpg";
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.TITLE, fileName);
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");

        iconUri = getContext().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

        Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        i.putExtra(MediaStore.EXTRA_OUTPUT, iconUri);

        // カメラを起動する。
        startActivityForResult(i, RESULT_CAPTURE_PICTURE_NOUGAT);
    }

    /**
     * Shifts the zero-based month to one-based. For example, (1990, 11, 5) becomes "05/12/1990".
     */
    public final String formatBirthday(int year, int month, int day) {
        return String.format(Locale.JAPAN, "%02d/%02d/%d", day, month + 1, year);
    }

    /**
     * Returns the checked button's gender code as a string, for example "0" for no selection, or
     * null when no button is checked.
     */
    public final String getSelectedGender() {
        int checked = genderRadioGroup.getCheckedRadioButtonId();
        Gender genderObj = null;
        if (checked == R.id.user_gender_male) {
            genderObj = Gender.MALE;

        } else if (checked == R.id.user_gender_female) {
            genderObj = Gender.FEMALE;

        } else if (checked == R.id.user_gender_no_select) {
            genderObj = Gender.NO_SELECT;

        }

        if (genderObj == null) {
            return null;
        } else {
            return Integer.toString(genderObj.getGender());
        }
    }

    /**
     * Only the success dialog (request code 2) closes the screen.
     */
    @Override
    public void onButtonClicked(int requestCode, int which) {
        if (requestCode == 2) {
            getFragmentManager().popBackStack();
        }
    }

    public void showLoading(boolean show) {
        rootView.findViewById(R.id.loading).setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * Handles the icon menu choices. While iconDeleted is set, the menu has only camera and
     * gallery entries, so index 2 is not handled there.
     */
    @Override
    public void onItemSelected(int requestCode, int which, String item) {

        Intent intent;

        if (requestCode == RESULT_ICON_DIALOG_ID) {

            if (iconDeleted) {
                switch (which) {
                    case 0:
                        // カメラ権限のチェック
                        if (getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
                            // Opens the camera directly only when both permissions are already
                            // granted. Otherwise the chain starts at checkCameraPermission.
                            // Devices without a camera only get an alert.
                            if (ContextCompat.checkSelfPermission(getContext(),
                                    Manifest.permission.CAMERA) ==
                                    PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(getContext(),
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                                // すでに権限を取得済み

                                launchCamera();
                            } else {
                                checkCameraPermission();
                            }
                        } else {
                            showAlert(getString(R.string.error_camera_not_have));
                        }

                        break;

                    case 1:
                        intent = new Intent(Intent.ACTION_PICK,
                                MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                        intent.setType("image/*");
                        startActivityForResult(intent, RESULT_PICK_IMAGE);
                        break;

                    default:
                        break;
                }

                return;
            }

            switch (which) {
                case 0:
                    // カメラ権限のチェック
                    if (getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
                        if (ContextCompat.checkSelfPermission(getContext(),
                                Manifest.permission.CAMERA) ==
                                PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(getContext(),
                                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                            // すでに権限を取得済み

                            launchCamera();
                        } else {
                            checkCameraPermission();
                        }
                    } else {
                        showAlert(getString(R.string.error_camera_not_have));
                    }


                    break;
                case 1:
                    intent = new Intent(Intent.ACTION_PICK,
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    intent.setType("image/*");
                    startActivityForResult(intent, RESULT_PICK_IMAGE);

                    break;

                // Shows the default icon at once, but the server is only told to delete it by the
                // "DELETE" value sent on submit.
                case 2:
                    iconImageView.setImageDrawable(ContextCompat
                            .getDrawable(getContext(), R.drawable.idcard_default_icon));

                    // The delete entry is removed so it cannot be chosen again until a new image
                    // is set.
                    iconDialog.dismiss();

                    // 削除後は削除の選択肢をなくす
                    List<String> list = new ArrayList<>(Arrays.asList(iconMenuItems));
                    list.remove(2);
                    iconMenuItems = list.toArray(new String[list.size()]);

                    iconDeleted = true;
                    iconChanged = true;
                    updateSubmitButton();

                    break;

                default:
                    break;
            }
        }
    }

    /**
     * The picker's month is zero-based, and formatBirthday adds one for the label.
     * isBirthdayChanged then compares that label against the baseline.
     */
    @Override
    public void onDateSet(DatePicker datePicker, int year, int month, int day) {
        birthdayText.setText(formatBirthday(year, month, day));
        updateSubmitButton();
    }

    /**
     * Resumes the permission chain: a granted camera permission goes on to storage, and granted
     * storage opens the camera. An empty result array, as on cancellation, counts as denied and
     * shows an alert.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case RESULT_REQUEST_CAMERA_PERMISSIONS: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    checkStoragePermission();
                } else {
                    showAlert(getString(R.string.error_camera_permission));
                }
                break;
            }
            case RESULT_REQUEST_STORAGE_PERMISSIONS: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    launchCamera();
                } else {
                    showAlert(getString(R.string.error_storage_permission));
                }
                break;
            }
        }
    }
}
