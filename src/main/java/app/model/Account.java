/*
 * Holds a member account read from a JSON object. parse copies each key into a field through the
 * lenient JsonModel getters, so missing or mistyped values become "" or 0 instead of errors. It
 * also keeps the object itself, which toJson hands back unchanged. Several JSON keys differ from
 * the field names, for example stageCd and unread_notice. The nested mile_period object supplies
 * the period bounds for this year and last year, and AccountRank maps a rank to an RGBA colour
 * given as floats.
 */
package app.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Account extends JsonModel {
    /**
     * Taken from mile_period.last_year.end, as lastStartPeriod is from its start.
     */
    public String lastEndPeriod;
    public String netstoreId;
    public String mileExpireDate;
    public String twitterId;
    public String googleId;
    public String officialUserStatus;
    public int nextGiftMile;
    public String mgid;
    public String country;
    public String ecMailAddress;
    public String lineUserId;
    public String nextStageName;
    public String stageName;
    public String facebookId;
    public String nickName;
    public String birthday;
    public String deviceToken;
    public int unreadImportantNews;
    public int totalPoint;
    public int stageUp;
    public String adid;
    public String appleId;
    public String stageCode;
    public String nextStageCode;
    public String creditCardNo;
    public int totalMile;
    public int nextGiftPoint;
    /**
     * Taken from mile_period.this_year together with endPeriod; both stay null on a fresh object
     * whose JSON lacks that path.
     */
    public String startPeriod;
    /**
     * The object last passed to parse; toJson returns this same reference, so later changes to the
     * fields are not reflected in it.
     */
    public JSONObject jsonObject;
    public String milePushStage;
    public String lastStartPeriod;
    public String userIconImage;
    public String endPeriod;
    public String nearPointExpireDate;
    public int isUserIconImage;
    public String gender;
    public int unreadNotice;
    public int nearPointExpireAmount;
    public String mid;

    /**
     * Each index equals the constant's ordinal, from 0 for BASE to 5 for DIAMOND.
     */
    public enum AccountRank {
        BASE(0),
        BASIC(1),
        SILVER(2),
        GOLD(3),
        PLATINUM(4),
        DIAMOND(5);

        public final int index;

        AccountRank(int i) {
            index = i;
        }

        /**
         * Returns a new four-element array of red, green, blue and alpha, each in 0..1, with alpha
         * always 1. For example, GOLD gives {0.733, 0.635, 0.521, 1.0}. BASE, DIAMOND and any
         * other index share the grey 0.858.
         */
        public float[] getOpneGlColor() {
            float[] color = new float[4];
            switch (index) {
                case 1: // BASIC
                    color[0] = 0.86f;
                    color[1] = 0.01f;
                    color[2] = 0.07f;
                    break;
                case 2: // SILVER
                    color[0] = 0.682f;
                    color[1] = 0.682f;
                    color[2] = 0.733f;
                    break;
                case 3: // GOLD
                    color[0] = 0.733f;
                    color[1] = 0.635f;
                    color[2] = 0.521f;
                    break;
                case 4: // PLATINUM
                    color[0] = 0.737f;
                    color[1] = 0.764f;
                    color[2] = 0.870f;
                    break;
                case 0: // BASE
                case 5: // DIAMOND
                default:
                    color[0] = 0.858f;
                    color[1] = 0.858f;
                    color[2] = 0.858f;
                    break;
            }
            color[3] = 1.0f;
            return color;
        }
    }

    public Account(JSONObject json) {
        // Parses at once; a null json throws NullPointerException from the first getter's has
        // call.
        parse(json);
    }

    @Override
    public void parse(JSONObject json) {
        jsonObject = json;
        nickName = getString(json, "nickName");
        userIconImage = getString(json, "userIconImage");
        officialUserStatus = getString(json, "officialUserStatus");
        country = getString(json, "country");
        totalMile = getInt(json, "totalMile");
        totalPoint = getInt(json, "totalPoint");
        nextGiftMile = getInt(json, "nextGiftMile");
        nextGiftPoint = getInt(json, "nextGiftPoint");
        nearPointExpireDate = getString(json, "nearPointExpireDate");
        nearPointExpireAmount = getInt(json, "nearPointExpireAmount");
        mileExpireDate = getString(json, "mileExpireDate");
        gender = getString(json, "gender");
        birthday = getString(json, "birthday");
        ecMailAddress = getString(json, "ecMailAddress");
        creditCardNo = getString(json, "creditCardNo");
        mgid = getString(json, "mgid");
        mid = getString(json, "mid");
        // The JSON keys here (lineuserid, device_token, unread_notice) are spelled differently
        // from the field names.
        lineUserId = getString(json, "lineuserid");
        deviceToken = getString(json, "device_token");
        unreadNotice = getInt(json, "unread_notice");
        stageName = getString(json, "stageName");
        // The stage codes come from the keys stageCd and nextStageCd.
        stageCode = getString(json, "stageCd");
        nextStageName = getString(json, "nextStageName");
        nextStageCode = getString(json, "nextStageCd");
        stageUp = getInt(json, "stageUp");
        netstoreId = getString(json, "netstoreId");
        adid = getString(json, "adid");
        unreadImportantNews = getInt(json, "unread_important_news");

        isUserIconImage = getInt(json, "isUserIconImage");

        twitterId = getString(json, "twitterId");
        facebookId = getString(json, "facebookId");
        appleId = getString(json, "appleId");
        googleId = getString(json, "googleId");

        milePushStage = getString(json, "milePushStage");

        // If mile_period or this_year is missing or not an object, getJSONObject throws and the
        // catch leaves all four period fields as they were.
        try {
            startPeriod = getString(json.getJSONObject("mile_period").getJSONObject("this_year"), "start");
            endPeriod = getString(json.getJSONObject("mile_period").getJSONObject("this_year"), "end");
            String mileLastYear = getString(json.getJSONObject("mile_period"), "last_year");
            if (mileLastYear == "null") {
                lastStartPeriod = null;
                lastEndPeriod = null;
            } else {
                // last_year must be an object holding start and end; otherwise getJSONObject
                // throws here and both last-period fields keep their previous values.
                lastStartPeriod = getString(json.getJSONObject("mile_period").getJSONObject("last_year"), "start");
                lastEndPeriod = getString(json.getJSONObject("mile_period").getJSONObject("last_year"), "end");
            }

        } catch (JSONException e) {

        }
    }

    @Override
    public void parseArray(JSONArray array) {

    }

    @Override
    public JSONObject toJson() {
        return jsonObject;
    }

    /**
     * Because parse stores "" for a missing key, an absent id yields false.
     */
    public boolean hasGoogleId() {
        return googleId != null && googleId.length() > 0;
    }

    /**
     * As with hasGoogleId, a missing ecMailAddress key parses to "" and gives false.
     */
    public boolean hasEmail() {
        return ecMailAddress != null && ecMailAddress.length() > 0;
    }

    @Override
    public String toString() {
        // Lists the parsed fields and then the stored JSON object.
        return "Account{" +
                ", nickName='" + nickName + '\'' +
                ", userIconImage='" + userIconImage + '\'' +
                ", officialUserStatus='" + officialUserStatus + '\'' +
                ", country='" + country + '\'' +
                ", totalMile=" + totalMile +
                ", totalPoint=" + totalPoint +
                ", nextGiftMile=" + nextGiftMile +
                ", nextGiftPoint=" + nextGiftPoint +
                ", nearPointExpireDate=" + nearPointExpireDate +
                ", nearPointExpireAmount=" + nearPointExpireAmount +
                ", mileExpireDate=" + mileExpireDate +
                ", gender=" + gender +
                ", birthday='" + birthday + '\'' +
                ", ecMailAddress='" + ecMailAddress + '\'' +
                ", creditCardNo='" + creditCardNo + '\'' +
                ", mgid='" + mgid + '\'' +
                ", mid='" + mid + '\'' +
                ", lineuserId='" + lineUserId + '\'' +
                ", deviceToken='" + deviceToken + '\'' +
                ", unreadNotice=" + unreadNotice +
                ", stageName='" + stageName + '\'' +
                ", mStageCode='" + stageCode + '\'' +
                ", nextStageName='" + nextStageName + '\'' +
                ", mNextStageCode='" + nextStageCode + '\'' +
                ", startPeriod='" + startPeriod + '\'' +
                ", endPeriod='" + endPeriod + '\'' +
                ", lastStartPeriod='" + lastStartPeriod + '\'' +
                ", lastEndPeriod='" + lastEndPeriod + '\'' +
                ", mStageUp=" + stageUp +
                ", netstoreId='" + netstoreId + '\'' +
                ", adid='" + adid + '\'' +
                ", unread_important_news='" + unreadImportantNews + '\'' +
                ", isUserIconImage='" + isUserIconImage + '\'' +
                ", twitterId='" + twitterId + '\'' +
                ", facebookId='" + facebookId + '\'' +
                ", appleId='" + appleId + '\'' +
                ", googleId='" + googleId + '\'' +
                ", milePushStage='" + milePushStage + '\'' +
                ", mJsonObject=" + jsonObject +
                '}';
    }
}
