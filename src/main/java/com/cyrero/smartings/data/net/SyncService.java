package com.cyrero.smartings.data.net;

/**
 * Declares nothing itself and extends BaseEntityNetApi with no type argument.
 */
public interface SyncService extends BaseEntityNetApi {
    
}
