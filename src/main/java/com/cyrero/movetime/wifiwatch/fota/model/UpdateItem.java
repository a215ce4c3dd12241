package com.cyrero.movetime.wifiwatch.fota.model;

public class UpdateItem {

    public String name; // item name
    /**
     * An int, so a size cannot exceed Integer.MAX_VALUE bytes.
     */
    public int size;    // item size
    public int type;    // item kind
}
