/*
 * Carries the outcome of a data request: a status code, an optional message and an untyped
 * payload. The JSON getters return the payload only when it has the requested type, so callers
 * test for null instead of casting.
 */
package cz.dornetix.tools;

import org.json.JSONArray;
import org.json.JSONObject;

public class DataResponse {
	private int status;
	private String message = null;
	private Object data = null;
	
	public DataResponse(int status) {
		this.status = status;
	}
	
	public DataResponse(int status, String message, Object data) {
		this.status = status;
		this.message = message;
		this.data = data;
	}
	
	public static DataResponse ofStatus(int status) {
		return new DataResponse(status, null, null);
	}
	
	public static DataResponse ofStatusAndMessage(int status, String message) {
		return new DataResponse(status, message, null);
	}
	
	public static DataResponse ofResponse(int status, String message, Object data) {
		return new DataResponse(status, message, data);
	}
	
	public JSONArray getDataArray() {
		return (data != null && data instanceof JSONArray ? (JSONArray)data : null);
	};
	
	/**
	 * Yields null for a missing payload or one of another type, such as a JSONArray.
	 */
	public JSONObject getDataObject() {
		return (data != null && data instanceof JSONObject ? (JSONObject)data : null);
	};

	public int getStatus() {return status;}

	/**
	 * For example, 200, 204 and 0 succeed, while 304 and 404 fail.
	 */
	public boolean isSuccess() {return ((status >= 200 && status < 300) ||  status == 0);} // Also return true for local code 0.

	@Override
	public String toString() {
		if(isSuccess()) return "DataResponse [SUCCESS], data: " + data;
		else return "DataResponse [" + status + ": " + message + "], data: " + data;
	}
}
