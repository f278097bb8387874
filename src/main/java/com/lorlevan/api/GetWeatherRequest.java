/*
 * Fetches the weather for a city by putting the city into a JSON body and posting it to a
 * configurable URL.
 */
package com.lorlevan.api;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class GetWeatherRequest extends RequestBase {

    private String city = null;

    public GetWeatherRequest(String city) {
        super(39);
        this.city = city;
    }

    @Override
    public ResponseBase sendRequest() {
        JsonObject data = toJSONObject();
        // The URL comes from the lorlevan.weather.url system property and falls back to the
        // built-in address when the property is unset.
        String api_url = System.getProperty("lorlevan.weather.url", "http://192.168.1.109:5003/get_weather");

        JsonObject result = postRequest(api_url, data);

        // The reply is parsed with the GetWeatherResponse type.
        GetWeatherResponse resp = null;

        if (result == null)
            resp = null;
        else {
            resp = new GetWeatherResponse();
            if (!resp.fromJSONObject(result)) {
                resp = null;
            }
        }

        return resp;
    }

    @Override
    public JsonObject toJSONObject() {
        // Starts from a new object rather than the base one, so the body carries only the city
        // field.
        JsonObject obj = new JsonObject();
        if (obj != null) {
            obj.addProperty("city", city);
        }

        return obj;
    }

    @Override
    public List<NameValuePair> toHttpParam() {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("city", city));
        return params;
    }
}
