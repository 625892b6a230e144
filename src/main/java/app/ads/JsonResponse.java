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
			JSONArray jsonArray = new JSONArray(response);
			json.put("response", jsonArray);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	public String toJsonString() {
		return String.valueOf(json);
	}
}
