/*
 * Holds one notification-source app: package name, display label, icon and an integer type.
 * Sorting puts lower types first and breaks ties by label. Equals and hashCode look only at the
 * label, so two entries sharing a label count as equal even with different packages or types.
 */
package com.cyrero.movetime.wifiwatch.smartband2.notifications;

import android.graphics.drawable.Drawable;

final class AppInfo implements Comparable<AppInfo> {
    private final String packageName;

    private final String label;

    private final Drawable icon;

    private final int type;

    @Override
    public int compareTo(AppInfo another) {

        return compareByType(another);

    }

    AppInfo(String packageName, String label, Drawable icon, int type) {
        this.packageName = packageName;
        this.label = label;
        this.icon = icon;

        this.type = type;
    }

    String getPackageName() {
        return packageName;
    }

    Drawable getIcon() {
        return icon;
    }

    int getType() {
        return type;
    }

    @Override
    public String toString() {
        // The label is what list rows show as the app name.
        return label;
    }

    /**
     * Example: (type 2, "Zed") sorts before (type 5, "Alpha"); with equal type 3, "Chat" comes
     * before "Mail" by case-sensitive String order.
     */
    public int compareByType(AppInfo another) {
        if (type < another.type) {
            return -1;
        } else if (type > another.type) {
            return 1;
        } else {
            return this.label.compareTo(another.label);
        }
    }

    @Override
    public int hashCode() {

        return label.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AppInfo)) {
            return false;
        }
        AppInfo other = (AppInfo) o;
        return label.equals(other.label);
    }
}
