/*
 * Collects the key strings from a successful key-receive reply, where each data element is an
 * object whose Mkey value is kept.
 */
package com.lorlevan.api;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.garsator.logger.Logger;

import java.util.ArrayList;
import java.util.List;

public class MKeyReceiveResponseV2 extends ResponseBase {

	private List<String> mMKeyList;

	public List<String> getMKeyList() {
		return mMKeyList;
	}

	@Override
	public boolean fromJSONObject(JsonObject jsonobj) {
		boolean ret = true;

		// Any exception raised while parsing is caught inside this block and reported as false.
		try {
			if (super.fromJSONObject(jsonobj)) {

				if (super.getIsSuccess()) {
					JsonArray mkey_list = super.getDataObj().getAsJsonArray();
					mMKeyList = new ArrayList<String>();
					for (int i=0; i<mkey_list.size(); i++) {
						String mkey = GetJsonKey.getJsonKeyAsString(mkey_list.get(i).getAsJsonObject(), "Mkey");
						// Null or empty keys are logged and dropped, so three entries with one
						// empty Mkey give a list of two.
						if (mkey == null || mkey.isEmpty()) {
							Logger.t("MKeyReceiveResponseV2").d("mkey receive response, one of the mkey wrong!");
						} else {
							mMKeyList.add(mkey);
						}
					}

				}

			} else
				ret = false;
		} catch (Exception e) {
			e.printStackTrace();
			ret = false;
		}

		return ret;
	}

	@Override
	public String getData() {
		return super.getDataObj().getAsString();
	}

}
