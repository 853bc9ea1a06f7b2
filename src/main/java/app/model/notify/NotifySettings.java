/*
 * Model for notification settings: two flags read as strings from "remindMessageFlag" and
 * "campaignMessageFlag". toJson writes them back under the same keys and returns the last parsed
 * JSON if building fails.
 */
package app.model.notify;

import app.model.JsonModel;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotifySettings extends JsonModel {

	public String remindFlag;
	public String campaignFlag;

	/**
	 * Leaves both flags null.
	 */
	public NotifySettings() {
	}

	public NotifySettings(JSONObject json) {
		parse(json);
	}

	@Override
	public void parseArray(JSONArray array) {

	}

	public JSONObject json;

	@Override
	public void parse(JSONObject json) {
		this.json = json;
		this.remindFlag = getString(json, "remindMessageFlag");
		this.campaignFlag = getString(json, "campaignMessageFlag");
	}

	@Override
	public JSONObject toJson() {
		try {
			JSONObject json = new JSONObject();
			json.put("remindMessageFlag", remindFlag);
			json.put("campaignMessageFlag", campaignFlag);
			return json;
		} catch (JSONException e) {
			return this.json;
		}
	}

}
