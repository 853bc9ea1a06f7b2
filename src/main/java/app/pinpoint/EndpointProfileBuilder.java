/*
 * Fills the Pinpoint endpoint for one account and sends it. buildEndpointProfile takes the current
 * endpoint from the manager's targeting client and adds a location. It then adds a user whose
 * attributes come from the Account, the coupon list and the stored barcode number. Endpoint
 * attributes for the two push flags, the linked restore sources and the OS version follow. The
 * filled profile goes to updateEndpointProfile. Every attribute value is a list of strings, and
 * one-valued fields are wrapped in single-item lists.
 */
package app.pinpoint;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import com.amazonaws.mobileconnectors.pinpoint.PinpointManager;
import com.amazonaws.mobileconnectors.pinpoint.targeting.TargetingClient;
import com.amazonaws.mobileconnectors.pinpoint.targeting.endpointProfile.EndpointProfile;
import com.amazonaws.mobileconnectors.pinpoint.targeting.endpointProfile.EndpointProfileLocation;
import com.amazonaws.mobileconnectors.pinpoint.targeting.endpointProfile.EndpointProfileUser;

import app.common.Gender;
import app.common.RestoreSourceType;
import app.model.Account;
import app.model.Gift;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * EndpointProfileを組み立てます。
 */
public class EndpointProfileBuilder {

    /**
     * Overwritten on every call with a non-null account, so it holds the client from the latest
     * build; it stays null until then.
     */
    public TargetingClient targetingClient;

    /**
     * Returns null for a null account before pinpointManager is touched; otherwise fills the
     * profile from targetingClient.currentEndpoint(), passes it to updateEndpointProfile and
     * returns that same object.
     */
    public EndpointProfile buildEndpointProfile(Context context, PinpointManager pinpointManager, Account account, List<Gift> coupons, boolean remindPush, boolean campaignPush) {
        if(account == null){
            return null;
        }
        targetingClient = pinpointManager.getTargetingClient();
        EndpointProfile rtn = targetingClient.currentEndpoint();

        // 位置情報設定
        rtn.setLocation(new EndpointProfileLocation(pinpointManager.getPinpointContext()));

        // ユーザープロファイルを設定
        EndpointProfileUser u = new EndpointProfileUser();
        SharedPreferences spf = PreferenceManager.getDefaultSharedPreferences(context);
        // The user id is the stored barcode number, or an empty string when no barcode has been
        // saved yet.
        String uid = spf.getString("barcodeNo", "");
        if(uid == null || uid.equals("")){
            uid = "";
        }
        u.setUserId(uid);

        List<String> nickname = new ArrayList<>();
        nickname.add(account.nickName);
        u.addUserAttribute("ProfileNickname", nickname);

        // 性別
        Gender g;
        // Maps the gender code: "1" gives Male, "2" gives Female, and empty or any other value
        // gives Unknown. account.gender must not be null.
        if(!account.gender.isEmpty()){
            if(account.gender.equals("1"))
                g = Gender.Male;
            else if(account.gender.equals("2"))
                g = Gender.Female;
            else
                g = Gender.Unknown;
        }else{
            g = Gender.Unknown;
        }
        List<String> gender = new ArrayList<>();
        gender.add(g.getGenderName());
        u.addUserAttribute("ProfileGender", gender);

        // 生年月日
        List<String> birthYear = new ArrayList<>();
        List<String> birthMonth = new ArrayList<>();
        List<String> birthDay = new ArrayList<>();
        // Expects an eight-digit year-month-day string, so "19850412" splits into "1985", "04" and
        // "12". An empty birthday leaves all three attributes as empty lists, and a non-empty
        // value shorter than six characters throws.
        if(!account.birthday.isEmpty()) {
            birthYear.add(account.birthday.substring(0, 4));
            birthMonth.add(account.birthday.substring(4, 6));
            birthDay.add(account.birthday.substring(6));
        }
        u.addUserAttribute("ProfileBirthYear", birthYear);
        u.addUserAttribute("ProfileBirthMonth", birthMonth);
        u.addUserAttribute("ProfileBirthDay", birthDay);

        // マイル総数
        List<String> mileTotal = new ArrayList<>();
        mileTotal.add(String.valueOf(account.totalMile));
        u.addUserAttribute("MileTotal", mileTotal);

        // マイル通知段階
        List<String> milePushStage = new ArrayList<>();
        milePushStage.add(account.milePushStage);
        u.addUserAttribute("MilePushStage", milePushStage);

        // クーポンリスト
        List<String> couponCodes = new ArrayList<>();
        // Null coupons yield an empty CouponList rather than no attribute.
        if(coupons != null) {
            for (Gift c : coupons) {
                couponCodes.add(c.giftCode);
            }
        }
        u.addUserAttribute("CouponList", couponCodes);
        // PassportID
        List<String> passportID = new ArrayList<>();
        // Same preference key as the user id above, so PassportID always equals the user id.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String barcodeNo = preferences.getString("barcodeNo", "");
        if(barcodeNo == null || barcodeNo.equals("")){
            barcodeNo = "";
        }
        passportID.add(barcodeNo);
        u.addUserAttribute("PassportID", passportID);

        // The user is attached here; the push flags after it become endpoint attributes, with true
        // sent as "on" and false as "off".
        rtn.setUser(u);

        // プッシュ通知設定 (リマインド)
        rtn.addAttribute("RemindPush", Arrays.asList(remindPush ? "on" : "off"));
        // プッシュ通知設定 (キャンペーン)
        rtn.addAttribute("CampaignPush", Arrays.asList(campaignPush ? "on" : "off"));

        // 復元設定状況
        List<String> restoreSettingKeys = new ArrayList<>();
        // Adds one key per linked restore source, in the order of these checks. An account with
        // only an email and a Google id gives the NetStore name followed by the Google name.
        if (account.hasEmail()) {
            restoreSettingKeys.add(RestoreSourceType.NetStore.getRestoreSettingName());
        }
        String creditCardNo = account.creditCardNo;
        if (creditCardNo != null && creditCardNo.length() > 0) {
            restoreSettingKeys.add(RestoreSourceType.MUJICard.getRestoreSettingName());
        }
        String lineUserId = account.lineUserId;
        if (lineUserId != null && lineUserId.length() > 0) {
            restoreSettingKeys.add(RestoreSourceType.Line.getRestoreSettingName());
        }
        String facebookId = account.facebookId;
        if (facebookId != null && facebookId.length() > 0) {
            restoreSettingKeys.add(RestoreSourceType.Facebook.getRestoreSettingName());
        }
        String twitterId = account.twitterId;
        if (twitterId != null && twitterId.length() > 0) {
            restoreSettingKeys.add(RestoreSourceType.Twitter.getRestoreSettingName());
        }
        String appleId = account.appleId;
        if (appleId != null && appleId.length() > 0) {
            restoreSettingKeys.add(RestoreSourceType.Apple.getRestoreSettingName());
        }
        if (account.hasGoogleId()) {
            restoreSettingKeys.add(RestoreSourceType.Google.getRestoreSettingName());
        }
        rtn.addAttribute("RestoreSetting", restoreSettingKeys);

        // OS version
        List<String> osVersion = new ArrayList<>();
        // Has no separator, so release "13" gives "Android13".
        osVersion.add(new StringBuilder().append("Android").append(Build.VERSION.RELEASE).toString());
        rtn.addAttribute("OSversion", osVersion);

        // エンドポイントプロファイルを更新
        // updateEndpointProfile applies the global attributes and metrics after the per-user ones,
        // so a global entry with the same key is written last.
        targetingClient.updateEndpointProfile(rtn);

        rtn.getEndpointId();
        rtn.getChannelType();
        rtn.getOptOut();

        // The same object that was passed to updateEndpointProfile.
        return rtn;
    }
}
