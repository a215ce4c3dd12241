package com.cyrero.movetime.wifiwatch.smartband2.wallpaper.crop.model;

import java.util.Arrays;

/**
 * One tagged value of an ElementTable: its tag, the kind of the table holding it, and its value.
 * Two elements are equal when tag, kind and value are.
 */
class Element {
    private final short tag;
    private int kind;
    private final Object value;

    Element(short tag, Object value) {
        this.tag = tag;
        this.value = value;
    }

    protected short getTag() {
        return tag;
    }

    protected int getKind() {
        return kind;
    }

    protected void setKind(int kind) {
        this.kind = kind;
    }

    protected Object getValue() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Element)) {
            return false;
        }
        Element other = (Element) o;
        return other.tag == tag && other.kind == kind
                && Arrays.deepEquals(new Object[]{value}, new Object[]{other.value});
    }

    @Override
    public int hashCode() {
        return 31 * (31 * tag + kind) + Arrays.deepHashCode(new Object[]{value});
    }
}
