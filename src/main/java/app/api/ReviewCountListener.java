/*
 * Handles the review count response: it parses the "data" object into a UserReviewCount and writes
 * the review and answer counts into a review list fragment's text views.
 */
package app.api;

import app.hamburger.listeners.ReviewListFragmentListener;
import net.velnebex.passport.android.model.review.UserReviewCount;

import org.json.JSONException;
import org.json.JSONObject;

public class ReviewCountListener implements ResponseCallback {
    /**
     * Expected to be a ReviewListFragmentListener, since onSuccess casts it to reach the fragment.
     */
    public final ReviewCountRequest.ReviewCountCallback callback;

    /**
     * Errors and failures leave the views unchanged.
     */
    @Override
    public void onError(final int status) {
        if(this.callback != null) {
        }
    }

    @Override
    public void onFailure(final String s) {
        if(this.callback != null) {
        }
    }

    @Override
    public void onSuccess(final JSONObject jsonObject) {
        final UserReviewCount userReviewCount = new UserReviewCount();
        try {
            userReviewCount.parse(jsonObject.getJSONObject("data"));
            if(this.callback != null) {
                final ReviewListFragmentListener listener = (ReviewListFragmentListener)this.callback;
                listener.fragment.reviewCountView.setText(String.valueOf(userReviewCount.reviewCount.getCount()));
                listener.fragment.recommendCountView.setText(String.valueOf(userReviewCount.answerCount.getCount()));
            }
        }
        catch (JSONException ex) {
            // A missing or malformed "data" object is ignored, and the views keep their previous
            // text.
            if(this.callback != null) {
            }
        }
    }

    public ReviewCountListener(final ReviewCountRequest reviewCountRequest, final ReviewCountRequest.ReviewCountCallback callback) {
        this.callback = callback;
    }
}
