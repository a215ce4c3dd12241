package com.cyrero.smartings.data.store;

/**
 * Extends the raw DataStore type, so its entity parameters are erased to Object.
 */
public interface RawStore extends DataStore {
}
