/*
 * Orders PhoneContact rows by sort letter alone. Equal letters compare as 0, "@" goes before
 * everything, "#" goes after everything, and other letters use String.compareTo. Example: "#"
 * against "B" returns 1, so "#" rows sort to the end.
 */
package com.cyrero.movetime.wifiwatch.smartband2.contactUs1;

import java.util.Comparator;

public class PhoneContactComparator implements Comparator<PhoneContact> {
    @Override
    public int compare(PhoneContact o1, PhoneContact o2) {
        return compareContacts(o1, o2);
    }

    public int compareContacts(PhoneContact c1, PhoneContact c2) {
        // "@" sorts first, "#" sorts last, otherwise by sort letter
        if (c1.getSortLetter().equals(c2.getSortLetter())) {
            return 0;
        } else if (c1.getSortLetter().equals("@")
                || c2.getSortLetter().equals("#")) {
            return -1;
        } else if (c1.getSortLetter().equals("#")
                || c2.getSortLetter().equals("@")) {
            return 1;
        } else {
            return c1.getSortLetter().compareTo(c2.getSortLetter());
        }

    }
}
