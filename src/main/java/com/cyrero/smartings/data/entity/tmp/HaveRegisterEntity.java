/*
 * Holds two flags, isme and registered, that Gson sets from the JSON keys of the same names. Gson
 * matches fields, not the isme() getter, and a missing key leaves its flag false.
 */
package com.cyrero.smartings.data.entity.tmp;

import com.google.gson.annotations.SerializedName;

public class HaveRegisterEntity {

    @SerializedName("isme")
    private boolean isme;
    @SerializedName("registered")
    private boolean registered;

    public boolean isme() {
        return isme;
    }

    public void setIsme(boolean isme) {
        this.isme = isme;
    }

    public boolean isRegistered() {
        return registered;
    }

    public void setRegistered(boolean registered) {
        this.registered = registered;
    }
}
