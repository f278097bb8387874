/*
 * Sends a key to another person. The sender's user id, the receiver's phone, the key string and a
 * device address become form fields posted to the V2 mkey/send endpoint, and the reply is parsed
 * into an MKeySendResponseV2.
 */
package com.lorlevan.api;

import com.google.gson.JsonObject;
import com.lorlevan.bgtask.ServerParameter;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * 发送钥匙请求（V2）
 */

public class MKeySendRequestV2 extends RequestBase {

    private String mUserID = null;
    /**
     * The receiver is identified by phone number and sent under the Receiver key.
     */
    private String mReceivePhone = null;
    private String mMKey = null;
    private String mDeviceAddr = null;

    public MKeySendRequestV2(String user_id, String receive_phone, String mkey, String device_addr) {
        super(29);
        mUserID = user_id;
        mReceivePhone = receive_phone;
        mMKey = mkey;
        mDeviceAddr = device_addr;
    }

    @Override
    public ResponseBase sendRequest() {
        // Only the form parameters are posted; the field names SendUserId, Receiver, Mkey and
        // Device match between toJSONObject and toHttpParam.
        List<NameValuePair> data = toHttpParam();
        String api_url = ServerParameter.API_BASE + ServerParameter.API_VERSION_V2 + "/mkey/send";

        JsonObject result = postRequest(api_url, data);
        MKeySendResponseV2 resp = null;
        if (result == null)
            resp = null;
        else {
            resp = new MKeySendResponseV2();
            // A null result covers both a missing reply and one the response rejects.
            if (!resp.fromJSONObject(result)) {
                resp = null;
            }
        }
        return resp;
    }

    @Override
    public JsonObject toJSONObject() {
        JsonObject obj = super.toJSONObject();
        if (obj != null) {
            obj.addProperty("SendUserId", mUserID);
            obj.addProperty("Receiver", mReceivePhone);
            obj.addProperty("Mkey", mMKey);
            obj.addProperty("Device", mDeviceAddr);
        }
        return obj;
    }

    @Override
    public List<NameValuePair> toHttpParam() {
        // Parameters are added in a fixed order: sender, receiver, key, then device.
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("SendUserId", mUserID));
        params.add(new BasicNameValuePair("Receiver", mReceivePhone));
        params.add(new BasicNameValuePair("Mkey", mMKey));
        params.add(new BasicNameValuePair("Device", mDeviceAddr));
        return params;
    }
}
