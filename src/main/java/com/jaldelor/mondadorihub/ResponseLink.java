package com.jaldelor.mondadorihub;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * The link service's answer for one URL. redirect and title may be missing or empty; external
 * stays false when the key is missing.
 */
public class ResponseLink {
    @Expose
    @SerializedName("redirect")
    private String redirect;
    @Expose
    @SerializedName("title")
    private String title;
    @Expose
    @SerializedName("external")
    private boolean external;

    public String getRedirect() {
        return redirect;
    }

    public String getTitle() {
        return title;
    }

    public boolean isExternal() {
        return external;
    }
}
