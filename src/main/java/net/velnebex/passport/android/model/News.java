/*
 * Models a news entry parsed from JSON. parse copies text fields and turns several integer keys
 * into booleans, toJson returns the stored source object, and the Parcelable pair writes every
 * field plus that object's text in one fixed order. Equality and hashing use newsId only, so a
 * refreshed copy of the same entry matches the old one in lists and sets.
 */
package net.velnebex.passport.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import app.model.JsonModel;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class News extends JsonModel implements Parcelable {

    public JSONObject json;

    public String newsId;
    public String category;
    public String title;
    public String thumbnailUrl;
    public String issueDate;
    public String detailImageUrl;
    public String newsText;
    public String linkText;
    public String linkUrl;
    public String closed;
    public String shareUrl;
    public String shopCode;
    public boolean newFlag;
    public String sjan;
    public boolean outBrowserFlag;
    public boolean directViewFlag;
    public boolean clipStatus;
    public long followerCount;
    public boolean optedOut;

    public News() {
    }

    /**
     * Compares newsId strings only; fields such as clipStatus or followerCount may differ between
     * equal entries.
     */
    @Override
    public boolean equals(Object obj) {
        News another = (News) obj;
        return this.newsId.equals(another.newsId);
    }

    /**
     * A null newsId hashes to 0, so hashing a News before parse has run does not fail.
     */
    @Override
    public int hashCode() {
        return this.newsId == null ? 0 : this.newsId.hashCode();
    }

    @Override
    public void parse(JSONObject json) {
        this.json = json;

        this.newsId = this.getString(json, "newsid");
        this.category = this.getString(json, "category");
        this.title = this.getString(json, "title");
        this.thumbnailUrl = this.getString(json, "thumbnail_img_url");
        this.issueDate = this.getString(json, "issue_date");
        this.detailImageUrl = this.getString(json, "detail_img_url");
        this.newsText = this.getString(json, "news_text");
        this.linkText = this.getString(json, "link_text");
        this.linkUrl = this.getString(json, "link_url");
        this.closed = this.getString(json, "closed");
        this.shareUrl = this.getString(json, "share_url");
        this.shopCode = this.getString(json, "shop_cd");
        // Only an exact 1 gives true and any other number gives false; direct_view_flag,
        // clip_status and is_optout below use the same test.
        this.newFlag = this.getInt(json, "new_flag") == 1 ? true : false;
        this.sjan = this.getString(json, "sjan");
        // A missing out_browser_flag key defaults to true, whereas a present key is true only when
        // it holds 1: {} yields true but {"out_browser_flag":0} yields false. The other flags get
        // no such presence check.
        if (json.has("out_browser_flag")) {
            this.outBrowserFlag = this.getInt(json, "out_browser_flag") == 1;
        } else {
            this.outBrowserFlag = true;
        }
        this.directViewFlag = this.getInt(json, "direct_view_flag") == 1;
        this.clipStatus = this.getInt(json, "clip_status") == 1;
        this.followerCount = this.getLong(json, "news_follower_count");
        this.optedOut = this.getInt(json, "is_optout") == 1;
    }

    @Override
    public void parseArray(JSONArray values) {

    }

    @Override
    public JSONObject toJson() {
        return this.json;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The private constructor reads in this same order; booleans go as ints, followerCount as a
     * long and the JSON text last, so a new field must be inserted at the same spot on both sides.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.newsId);
        dest.writeString(this.category);
        dest.writeString(this.title);
        dest.writeString(this.thumbnailUrl);
        dest.writeString(this.issueDate);
        dest.writeString(this.detailImageUrl);
        dest.writeString(this.newsText);
        dest.writeString(this.linkText);
        dest.writeString(this.linkUrl);
        dest.writeString(this.closed);
        dest.writeString(this.shareUrl);
        dest.writeString(this.shopCode);
        dest.writeInt(this.newFlag ? 1 : 0);
        dest.writeString(this.sjan);
        dest.writeInt(this.outBrowserFlag ? 1 : 0);
        dest.writeInt(this.directViewFlag ? 1 : 0);
        dest.writeInt(this.clipStatus ? 1 : 0);
        dest.writeLong(this.followerCount);
        dest.writeInt(this.optedOut ? 1 : 0);
        dest.writeString(this.json.toString());
    }

    public static final Creator<News> CREATOR = new Creator<News>() {
        @Override
        public News createFromParcel(Parcel source) {
            return new News(source);
        }

        @Override
        public News[] newArray(int size) {
            return new News[size];
        }
    };

    /**
     * If the trailing JSON text fails to parse, every other field is already set, json stays null
     * and the stack trace is printed.
     */
    private News(Parcel in) {
        this.newsId = in.readString();
        this.category = in.readString();
        this.title = in.readString();
        this.thumbnailUrl = in.readString();
        this.issueDate = in.readString();
        this.detailImageUrl = in.readString();
        this.newsText = in.readString();
        this.linkText = in.readString();
        this.linkUrl = in.readString();
        this.closed = in.readString();
        this.shareUrl = in.readString();
        this.shopCode = in.readString();
        this.newFlag = in.readInt() == 1 ? true : false;
        this.sjan = in.readString();
        this.outBrowserFlag = in.readInt() == 1 ? true : false;
        this.directViewFlag = in.readInt() == 1 ? true : false;
        this.clipStatus = in.readInt() == 1 ? true : false;
        this.followerCount = in.readLong();
        this.optedOut = in.readInt() == 1;

        try {
            this.json = new JSONObject(in.readString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
