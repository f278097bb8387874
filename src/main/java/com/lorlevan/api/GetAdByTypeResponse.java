/*
 * Turns the advertisement reply's data array into Advertisement records, keeping only entries that
 * have an id and an image URL. It picks one of two image URLs for each ad based on the phone's
 * screen width.
 */
package com.lorlevan.api;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.garsator.logger.Logger;
import com.lorlevan.utils.GlobalParameter;

import java.util.ArrayList;
import java.util.List;

public class GetAdByTypeResponse extends ResponseBase {
    public static class Advertisement {
        public String mId;
        public String mTitle;
        public String mImageUrl;
        public String mWebUrl;
    }

    /**
     * Stays null when the base parse fails or the reply reports failure.
     */
    List<Advertisement> mAdList = null;

    public List<Advertisement> getAdvertisementList() {
        return mAdList;
    }

    @Override
    public boolean fromJSONObject(JsonObject jsonobj) {
        boolean ret = true;
        if (super.fromJSONObject(jsonobj)) {
            Logger.t("GetAdByTypeResponse").json(jsonobj.toString());
            if (getIsSuccess()) {
                // On success the data element must be a JSON array.
                JsonArray ad_list = super.getDataObj().getAsJsonArray();
                mAdList = new ArrayList<Advertisement>();

                int i;
                for (i = 0; i < ad_list.size(); i++) {
                    Advertisement advertisement = new Advertisement();
                    JsonObject advertisement_json = ad_list.get(i).getAsJsonObject();
                    advertisement.mId = GetJsonKey.getJsonKeyAsString(advertisement_json, "Id");
                    advertisement.mTitle = GetJsonKey.getJsonKeyAsString(advertisement_json, "Title");
                    // A missing "ImageUrls" leaves mImageUrl null, so the check below
                    // skips that ad.
                    String image_urls = GetJsonKey.getJsonKeyAsString(advertisement_json, "ImageUrls");
                    advertisement.mImageUrl = image_urls == null ? null : getImageUrl(image_urls);
                    advertisement.mWebUrl = GetJsonKey.getJsonKeyAsString(advertisement_json, "Url");

                    if (advertisement.mId == null || advertisement.mId.isEmpty()
                            || advertisement.mImageUrl == null || advertisement.mImageUrl.isEmpty()) {
                        Logger.t("GetAdByTypeResponse").e("get ad by type, resolve one advertisement info wrong!");
                        // A bad entry is skipped and the loop goes on, so valid ads after it are
                        // still kept.
                        continue;
                    }
                    mAdList.add(advertisement);
                }
            }
        } else
            ret = false;
        return ret;
    }

    @Override
    public String getData() {
        return super.getDataObj().getAsJsonArray().toString();
    }

    // ImageUrls holds two comma-separated URLs: the large image first, the smaller one second
    private String getImageUrl(String ImageUrls) {
        // For "big.png,small.png", a width above 1080 yields "big.png" and any other width yields
        // "small.png". On the narrow path with no comma, indexOf gives -1 and the whole string is
        // returned.
        String url;
        if (GlobalParameter.Phone_Screen_Width > 1080) {  //drawable-xxhdpi
            url = ImageUrls.substring(0, ImageUrls.indexOf(","));
        } else { //drawable-xhdpi
            url = ImageUrls.substring(ImageUrls.indexOf(",") + 1);
        }
        return url;
    }
}
