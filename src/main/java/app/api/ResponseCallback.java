/*
 * Three-outcome callback for API calls: parsed JSON success, integer error code, or failure
 * message.
 */
package app.api;

import org.json.JSONObject;


public interface ResponseCallback {
	
    public void onSuccess(JSONObject json);
    
    public void onError(int errorCode);

    public void onFailure(String errorMessage);
}
