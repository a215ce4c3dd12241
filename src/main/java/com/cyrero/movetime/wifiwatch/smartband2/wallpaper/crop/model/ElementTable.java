/*
 * Stores Element objects keyed by their short tag, and stamps each one with the table's kind as it
 * is added. Two tables are equal when their kinds and element counts match and every tag not
 * ignored by KeyFilter maps to an equal element in both.
 */
package com.cyrero.movetime.wifiwatch.smartband2.wallpaper.crop.model;

import java.util.HashMap;
import java.util.Map;

class ElementTable {
    private static final int[] indexes = {0, 1, 2, 3, 4};
    /**
     * One entry per tag; a second element with the same tag replaces the first.
     */
    private final Map<Short, Element> elements = new HashMap<>();
    private final int kind;
    private int version = 0;

    ElementTable(int kind) {
        this.kind = kind;
    }

    protected static int[] getIndexes() {
        return indexes;
    }

    /**
     * A snapshot array in HashMap iteration order, which is unspecified; changes to the array do
     * not touch the map.
     */
    protected Element[] getElements() {
        return this.elements.values().toArray(new Element[this.elements.size()]);
    }

    protected int getKind() {
        return this.kind;
    }

    protected Element getElement(short tag) {
        return this.elements.get(tag);
    }

    /**
     * Returns the element previously held under the same tag, or null if the tag was new; on a
     * duplicate tag size() stays the same.
     */
    protected Element addElement(Element element) {
        element.setKind(this.kind);
        return this.elements.put(element.getTag(), element);
    }

    protected int size() {
        return this.elements.size();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null) {
            return false;
        }
        if (o instanceof ElementTable) {
            ElementTable et = (ElementTable) o;
            if (et.getKind() != this.kind || et.size() != size()) {
                return false;
            }
            // Sizes already match, so checking the other table's tags against this map is enough;
            // ignored tags may differ in value but still count toward size.
            for (Element tagEntryVal : et.getElements()) {
                // Tags flagged by KeyFilter are left out of the comparison
                if (!KeyFilter.isIgnored(tagEntryVal.getTag())) {
                    if (!tagEntryVal.equals(this.elements.get(tagEntryVal.getTag()))) {
                        return false;
                    }
                }
            }
            return true;
        }
        return false;
    }
}
