package com.cyrero.smartings.data.store;

/**
 * Store of an entity that adds nothing to DataStore.
 */
public interface RawStore<T> extends DataStore<T> {
}
