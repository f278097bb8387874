/*
 * Reads a user's real name, id card number, bound email and bound phone from a reply whose data
 * node is a single object. fromJSONObject fills the four fields only when
 * ResponseBase.fromJSONObject succeeds and getIsSuccess is true. The getters return the fields,
 * and getData returns the data object as JSON text.
 */
package com.lorlevan.api;

import com.google.gson.JsonObject;

/**
 * <p>Description: API获取用户额外信息的回应</p>
 */


public class GetExtraInfoResponse extends ResponseBase {

    /**
     * All four fields stay null until a successful parse. A missing or JSON-null key leaves its
     * field null, and no field is required.
     */
    private String realname = null;

    private String idcardnum = null;

    private String bindedemail = null;

    private String bindedphone = null;

    public String getRealName() {
        return this.realname;
    }

    public String getIdCardNum() {
        return this.idcardnum;
    }

    public String getBindedEmail() {
        return this.bindedemail;
    }

    public String getBindedPhone() {
        return this.bindedphone;
    }

    @Override
    public boolean fromJSONObject(JsonObject jsonobj) {
        boolean ret = true;

        if (super.fromJSONObject(jsonobj)) {
            // parse json obj data
            if (getIsSuccess()) {
                // 返回结果有效
                JsonObject json_extrainfo = super.getDataObj()
                                                 .getAsJsonObject();
                // The server keys name, id, email and mobile map to the real name, id card number,
                // email and phone. The data node must be an object, or Gson throws.
                realname = GetJsonKey.getJsonKeyAsString(json_extrainfo,
                                                         "name");
                idcardnum = GetJsonKey.getJsonKeyAsString(json_extrainfo,
                                                          "id");
                bindedemail = GetJsonKey.getJsonKeyAsString(json_extrainfo,
                                                            "email");
                bindedphone = GetJsonKey.getJsonKeyAsString(json_extrainfo,
                                                            "mobile");
            }// if
        }// if
        else ret = false;

        return ret;
    }

    /*
     * (non-Javadoc)
	 *
     * @see com.lorlevan.api.ResponseBase#getData()
     */
    @Override
    public String getData() {
        // The data node is an object, as fromJSONObject reads it, so return its JSON text.
        return super.getDataObj()
                    .toString();
    }

}
