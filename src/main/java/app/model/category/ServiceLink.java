/*
 * Model for a service link. parse reads the image and URL from snake_case keys and the name from
 * "serviceName", keeping the source JSON, which toJson returns as is.
 */
package app.model.category;

import app.model.JsonModel;

import org.json.JSONArray;
import org.json.JSONObject;

public class ServiceLink extends JsonModel {

    public String serviceName;
    public String serviceImage;
    public String serviceUrl;

    @Override
    public void parseArray(JSONArray array) {

    }

    public JSONObject json;

    @Override
    public void parse(JSONObject json) {
        this.json = json;
        this.serviceImage = getString(json, "service_img");
        this.serviceName = getString(json, "serviceName");
        this.serviceUrl = getString(json, "service_url");
    }

    @Override
    public JSONObject toJson() {
        return this.json;
    }
}
