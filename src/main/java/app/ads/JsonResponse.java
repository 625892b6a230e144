/*
 * Builds a JSON object with an integer "success" and a "response" array. Each put replaces the
 * earlier value, so repeated calls overwrite rather than append, and toJsonString serializes the
 * current state.
 */
package app.ads;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonResponse {
	private JSONObject json = new JSONObject();
  public void setResult(int success, ArrayList<JSONObject> response) {
    setSuccess(success);
    setResponse(response);
  }
	public void setSuccess(int success) {
		try {
			json.put("success", success);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	public void setResponse(ArrayList<JSONObject> response) {
		try {
			json.put("response", new JSONArray(response));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	public String toJsonString() {
		return String.valueOf(json);
	}
}
