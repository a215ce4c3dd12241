/*
 * Holds one row of the official phone list: the display name, the phone number, the section letter
 * used for sorting and headers, and a top flag. The top flag marks the pinned entry, which the
 * adapter keeps apart from the letter sections.
 */
package com.cyrero.movetime.wifiwatch.smartband2.contactUs1;

public class PhoneContact {
    private String name;
    private String sortLetter;
    private String phone;
    private boolean top = false;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSortLetter() {
        return sortLetter;
    }

    public void setSortLetter(String sortLetter) {
        this.sortLetter = sortLetter;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public boolean isTop() {
        return top;
    }
    public void setTop (boolean top) {
        this.top = top;
    }
}
