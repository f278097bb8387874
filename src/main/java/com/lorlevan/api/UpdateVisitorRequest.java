/*
 * Updates a visitor record by passing a JSON object, not a name-value list, to postRequest for the
 * v2 /user/updateVisitor endpoint. It then parses the reply into an UpdateVisitorResponse.
 * toJSONObject nests the constructor's fields under a "visitor" object.
 */
package com.lorlevan.api;

import com.google.gson.JsonObject;
import com.lorlevan.bgtask.ServerParameter;

public class UpdateVisitorRequest extends RequestBase {
	private String mUserId = null;
	private String visitorId = null;
	private String unitId = null;
	private String name = null;
	private String houseId = null;
	private String startDate = null;
	private String endDate = null;
	private String remark = null;
	/**
	 * Sent as the numeric "id" property. As a primitive it is always present in the body, 0
	 * included.
	 */
	private int id;

	public UpdateVisitorRequest(String user_id, String visitorId, String unitId, String name, String startDate, String endDate,
			String remark, String houseId, int id) {
		super(2);
		// The caller's user id is sent as masterId.
		mUserId = user_id;
		this.visitorId = visitorId;
		this.unitId = unitId;
		this.name = name;
		this.startDate = startDate;
		this.endDate = endDate;
		this.remark = remark;
		this.houseId = houseId;
		this.id = id;
	}

	@Override
	public ResponseBase sendRequest() {
		UpdateVisitorResponse resp = null;
		JsonObject data = toJSONObject();
		String api_url = ServerParameter.API_BASE + ServerParameter.API_VERSION_V2 + "/user/updateVisitor";
		JsonObject result = postRequest(api_url, data);

		// Null means no reply or an unparsable one. A non-null response may still carry
		// getIsSuccess false.
		if (result == null) {
			resp = null;
		} else {
			resp = new UpdateVisitorResponse();
			if (resp.fromJSONObject(result) == false) {
				resp = null;
			}
		}
		return resp;
	}

	/**
	 * For example, user "u1" with id 5 gives {"visitor":{"masterId":"u1",...,"id":5}}. Dates go
	 * out as startDate and endDate, while ResponseBase reads visitor dates under startDateStr and
	 * endDateStr.
	 */
	@Override
	public JsonObject toJSONObject() {
		JsonObject obj_visitor = new JsonObject();
		JsonObject obj_data = new JsonObject();
		if (obj_data != null) {
			obj_data.addProperty("masterId", mUserId);
			obj_data.addProperty("name", name);
			obj_data.addProperty("visitorId", visitorId);
			obj_data.addProperty("unitId", unitId);
			obj_data.addProperty("startDate", startDate);
			obj_data.addProperty("endDate", endDate);
			obj_data.addProperty("remark", remark);
			obj_data.addProperty("houseId", houseId);
			obj_data.addProperty("id", id);
		}

		if (obj_visitor != null) {
			obj_visitor.add("visitor", obj_data);
		}

		return obj_visitor;
	}
}
