package net.velnebex.passport.android.model.shopping;

import app.model.JsonModel;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * An image banner of the shopping page (free areas, menu banners, service advertisements): the
 * image, the page it opens and an optional title.
 */
public class ShoppingBanner extends JsonModel {

    public String imageUrl;
    public String detailUrl;
    public String title;

    public JSONObject json;

    @Override
    public void parse(JSONObject json) {
        this.json = json;
        this.imageUrl = getString(json, "image_url");
        this.detailUrl = getString(json, "detail_url");
        this.title = getString(json, "title");
    }

    @Override
    public void parseArray(JSONArray array) {

    }

    @Override
    public JSONObject toJson() {
        return this.json;
    }
}
