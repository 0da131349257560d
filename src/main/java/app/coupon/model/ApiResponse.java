/*
 * Holds the outcome of a server call. parse or parseWithFallback fills it from a JSON reply, and
 * setApiError records a failure that did not come from a reply. Callers then read the code and the
 * migrated user id. Fields keep their starting values of -1 or empty until one of these methods
 * runs.
 */
package app.coupon.model;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiResponse {
	
	private String message;
	private String detail;
	private String migratedUserId;
	private int code;
	private int error;
	
	public ApiResponse() {
		this.code = -1;
		this.error = -1;
		this.message = "";
		this.detail = "";
		this.migratedUserId = null;
	}
	
	public void parse(final JSONObject jsonObject) throws JSONException {
		if (jsonObject == null) {
			throw new JSONException("JSONObject is Null!!");
		}
		// Reset first, so that if reading "error" throws, error is -1 rather than a value left
		// from an earlier parse.
		this.error = -1;
		this.error = jsonObject.getInt("error");
		// All four keys must exist; a missing one throws JSONException after the fields read
		// before it have already been overwritten.
		this.code = jsonObject.getInt("code");
		this.message = jsonObject.getString("message");
		this.migratedUserId = jsonObject.getString("migrated_app_user_id");
	}
	
	public void parseWithFallback(final JSONObject jsonObject) throws JSONException {
		if (jsonObject == null) {
			throw new JSONException("JSONObject is Null!!");
		}
		this.error = -1;
		this.error = jsonObject.getInt("error");
		
		String text = null;
		// Only error 1 reads code and message from the reply, so only that case needs those keys;
		// detail is written only on the other path.
		if (this.error == 1) {
			this.code = jsonObject.getInt("code");
			text = jsonObject.getString("message");
		}
		else {
			// Any other error value is reported as 443 with a fixed message
			this.error = 443;
			this.detail = "443";
			this.code = 443;
			text = "ご利用のショップアカウントのショップモード利用期間外のため、\n現在ご利用いただけません。\nご不明な点がございましたら、\nExampleサポートセンターまでお問い合わせください。";
		}
		this.message = text;
	}
	
	public void setApiError(final String s, final int code) {
		this.error = 999;
		// Removes every "API-" in s, so "API-E12" becomes "E12"; error 999 marks this path, and a
		// null s throws NullPointerException.
		this.detail = s.replace("API-", "");
		this.code = code;
		this.message = "";
	}

	public String getMigratedUserId() {
		return migratedUserId;
	}

	public int getCode() {
		return code;
	}

	public void setCode(int code) { this.code = code; }

}
