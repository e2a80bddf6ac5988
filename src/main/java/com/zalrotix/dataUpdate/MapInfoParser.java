/*
 * Turns the JSON body of a revision check into an UpdateInfo. All six keys, ErrCode, ErrMsg,
 * MapCode, Version, Url and FileSize, must be present with convertible values; a missing key or
 * malformed JSON makes it print the error and return null.
 */
package com.zalrotix.dataUpdate;

import org.json.JSONException;
import org.json.JSONObject;

public class MapInfoParser {
	public UpdateInfo parseUpdateInfo(final String jsonString){
		try {
			JSONObject updateInfoJSON = new JSONObject(jsonString);
			
			UpdateInfo mUpdateInfo = new UpdateInfo();
			
			mUpdateInfo.errCode = updateInfoJSON.getInt("ErrCode");
			mUpdateInfo.errMsg = updateInfoJSON.getString("ErrMsg");
			mUpdateInfo.mapCode = updateInfoJSON.getString("MapCode");
			mUpdateInfo.version = updateInfoJSON.getDouble("Version");
			mUpdateInfo.url = updateInfoJSON.getString("Url");
			mUpdateInfo.fileSize = updateInfoJSON.getInt("FileSize");
			
			return mUpdateInfo;
			
		} catch (JSONException e) {
			e.printStackTrace();
		} 
		return null;
	}
}
