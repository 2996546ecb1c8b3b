/*
 * Holds one gallery entry parsed from a JSON object; each field keeps what optString returned,
 * which is an empty string rather than null when a key is absent.
 */
package com.dalnono.android.net.data;

import org.json.JSONObject;

public class Gallery {
    private String photoUrl;
    private String caption;
    private String thumbnail;

    public Gallery(JSONObject json) {
        photoUrl = json.optString("photo_url");
        caption = json.optString("caption");
        thumbnail = json.optString("thumbnail_url");
    }

    public String getThumbUrl() {
        return thumbnail;
    }

    public String getPhotoUrl() {
        return photoUrl;
    }

    public String getCaption() {
        return caption;
    }


}
