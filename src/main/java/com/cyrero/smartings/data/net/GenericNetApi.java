package com.cyrero.smartings.data.net;

/**
 * Extends the raw type, so T is not bound and every call is checked only as a raw type.
 */
public interface GenericNetApi extends BaseEntityNetApi{

}
