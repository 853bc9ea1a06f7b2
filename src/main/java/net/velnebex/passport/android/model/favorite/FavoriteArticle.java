/*
 * Holds one favourite article as seven string fields plus the JSON object it came from, and
 * converts it to and from JSON and Android Parcels. parse copies each value by its wire key and
 * keeps the source object; toJson builds a new object from the fields under the same keys.
 * writeToParcel and the Parcel constructor share one order (the seven strings, then the cached
 * JSON as text), and CREATOR is the entry the platform uses to rebuild instances from a Parcel.
 */
package net.velnebex.passport.android.model.favorite;

import android.os.Parcel;
import android.os.Parcelable;

import app.model.JsonModel;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * お気に入り記事 情報モデル.
 *
 */
public class FavoriteArticle extends JsonModel implements Parcelable {

    /**
     * 記事ID
     */
    public String newsId;

    /**
     * サムネイル画像URL
     */
    public String thumbnailUrl;

    /**
     * カテゴリ
     */
    public String category;

    /**
     * タイトル
     */
    public String title;

    /**
     * 記事本文
     */
    public String newsText;

    /**
     * リンクURL
     */
    public String linkUrl;

    /**
     * 登録日
     */
    public String addDate;

    /** JsonObjectのキャッシュ */
    public JSONObject json;

    /** {@inheritDoc} */
    @Override
    public void parse(final JSONObject json) {
        // The source object is kept so that writeToParcel can carry it as text; the fields below
        // are read from it through the inherited helpers using the same keys toJson writes.
        this.json = json;
        this.newsId = getString(json, "newsid");
        this.thumbnailUrl = getString(json, "thumbnail_img_url");
        this.category = getString(json, "category");
        this.title = getString(json, "title");
        this.newsText = getString(json, "news_text");
        this.linkUrl = getString(json, "link_url");
        this.addDate = getString(json, "add_date");
    }

    @Override
    public void parseArray(final JSONArray array) {
    }

    /**
     * Uses the keys parse reads, so parse(toJson()) restores all seven fields; org.json's put
     * drops a key whose value is null, so unset fields are absent from the result.
     */
    @Override
    public JSONObject toJson() {
        try {
            JSONObject json = new JSONObject();
            json.put("newsid", newsId);
            json.put("thumbnail_img_url", thumbnailUrl);
            json.put("category", category);
            json.put("title", title);
            json.put("news_text", newsText);
            json.put("link_url", linkUrl);
            json.put("add_date", addDate);

            return json;
        } catch (JSONException e) {
        }

        // Reached only when a put throws; the local object is out of scope here, so this returns
        // the cached json field (from parse or the Parcel constructor), which may be null.
        return json;
    }

    /** {@inheritDoc} */
    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<FavoriteArticle> CREATOR = new Creator<FavoriteArticle>() {

        public FavoriteArticle createFromParcel(Parcel source) {
            return new FavoriteArticle(source);
        }

        public FavoriteArticle[] newArray(int size) {
            return new FavoriteArticle[size];
        }
    };

    public FavoriteArticle() {
    }

    /**
     * Reads in exactly the order writeToParcel writes, seven strings and then the JSON text;
     * changing either side alone moves every value into the wrong field.
     */
    public FavoriteArticle(final Parcel source) {
        newsId = source.readString();
        thumbnailUrl = source.readString();
        category = source.readString();
        title = source.readString();
        newsText = source.readString();
        linkUrl = source.readString();
        addDate = source.readString();
        // If the text does not parse, the error is printed and json stays null, while the seven
        // fields already read are kept.
        try {
            json = new JSONObject(source.readString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /** {@inheritDoc} */
    @Override
    public void writeToParcel(final Parcel dest, final int flags) {

        dest.writeString(this.newsId);
        dest.writeString(this.thumbnailUrl);
        dest.writeString(this.category);
        dest.writeString(this.title);
        dest.writeString(this.newsText);
        dest.writeString(this.linkUrl);
        dest.writeString(this.addDate);
        // json must be non-null here, so an instance needs parse or a successful Parcel read
        // before it can be written.
        dest.writeString(this.json.toString());
    }
}
