/*
 * Maps the strings "text", "vedio", "image" and "voice" to four file kinds. lookup compares
 * exactly, so "image" gives IMAGE, but "Image" or an unlisted word gives null.
 */
package com.cyrero.smartings.data.entity.tmp;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum FileType {
    TEXT("text"),
    VEDIO("vedio"),
    IMAGE("image"),
    VOICE("voice");

    private static final Map<String, FileType> lookup = new HashMap<>();

    static {
        for (FileType type : EnumSet.allOf(FileType.class)) {
            lookup.put(type.getValue(), type);
        }
    }

    private String name;

    FileType(String name) {
        this.name = name;
    }

    public String getValue() {
        return name;
    }

    public static FileType lookup(String name) {
        return lookup.get(name);
    }
}
