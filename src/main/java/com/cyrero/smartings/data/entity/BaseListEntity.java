/*
 * Contract for a type that exposes its contents as a typed list through getListT.
 */
package com.cyrero.smartings.data.entity;

import java.util.List;

/**
 * 基本的列表实体
 */
public interface BaseListEntity<T> {

    List<T> getListT();

}
