package com.cyrero.smartings.data.entity;

/**
 * The custom "data" part of a cms item. No code reads or writes its contents, so it declares no
 * field.
 */
public class CustomData {
}
