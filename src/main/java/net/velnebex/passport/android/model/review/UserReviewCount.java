/*
 * Reads two nested objects, each with an integer count. parse throws JSONException when either
 * object or its count is missing or not numeric; if answerCount fails, the new reviewCount is
 * kept.
 */
package net.velnebex.passport.android.model.review;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The user's review and answer counts from the review-count API ("data" object).
 */
public class UserReviewCount {

    public Count reviewCount;
    public Count answerCount;

    public void parse(JSONObject json) throws JSONException {
        reviewCount = new Count(json.getJSONObject("reviewCount"));
        answerCount = new Count(json.getJSONObject("answerCount"));
    }

    public static class Count {

        public int count;

        public Count(JSONObject json) throws JSONException {
            count = json.getInt("count");
        }

        public int getCount() {
            return count;
        }
    }
}
