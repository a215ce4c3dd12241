/*
 * Maps the three error keys of a reply.
 */
package com.cyrero.smartings.data.entity.tmp;

import com.google.gson.annotations.SerializedName;

/**
 * The bare result of a call: error_id (0 = ok, see ErrorCode), error_msg and error_field.
 */
public class NetStatus {

    /**
     * A JSON body that lacks error_id leaves this at 0, the same value the class comment gives for
     * success.
     */
    @SerializedName("error_id")
    private int error_id;
    @SerializedName("error_msg")
    private String error_msg;
    @SerializedName("error_field")
    private String error_field;

    public int getError_id() {
        return error_id;
    }

    public void setError_id(int error_id) {
        this.error_id = error_id;
    }

    public String getError_msg() {
        return error_msg;
    }

    public void setError_msg(String error_msg) {
        this.error_msg = error_msg;
    }

    public String getError_field() {
        return error_field;
    }

    public void setError_field(String error_field) {
        this.error_field = error_field;
    }
}
