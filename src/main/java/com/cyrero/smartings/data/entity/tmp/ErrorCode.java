/*
 * Translates the numeric error codes 0 to 13 and 99 into named constants, with SUCCESS at 0.
 * lookup never returns null, because every code not in the table falls back to OTHER_ERROR.
 */
package com.cyrero.smartings.data.entity.tmp;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum ErrorCode {

    SUCCESS(0),
    UNSUPPORTED(1),
    REQUIRED_PARAMS(2),
    PARAMS_TYPE_ERROR(3),
    PARAMS_ERROR(4),
    INVALID(5),
    NOT_FOUND(6),
    EXIST(7),
    DATABASE_ERROR(8),
    INTERNAL_ERROR(9),
    UNAUTHORIZED(10),
    FORBIDDEN(11),
    LOCKED(12),
    TOKENERROR(13),
    OTHER_ERROR(99);

    private final int value;
    private static final Map<Integer, ErrorCode> lookup = new HashMap<>();

    static
    {
        for (ErrorCode code : EnumSet.allOf(ErrorCode.class))
        {
            lookup.put(code.getValue(), code);
        }
    }

    ErrorCode(int value)
    {
        this.value = value;
    }

    public int getValue()
    {
        return value;
    }

    /**
     * Unlisted codes such as 14 count as OTHER_ERROR.
     */
    public static ErrorCode lookup(int value)
    {
        // lookup(13) yields TOKENERROR and lookup(99) yields OTHER_ERROR through the map itself.
        ErrorCode code = lookup.get(value);
        return code != null ? code : OTHER_ERROR;
    }

}
