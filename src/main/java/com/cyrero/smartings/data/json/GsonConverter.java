/*
 * Wraps one Gson instance: serialize writes an object as JSON using its runtime class, and
 * deserialize parses a JSON string into the requested class.
 */
package com.cyrero.smartings.data.json;

import com.google.gson.Gson;

/**
 * Converts objects to and from JSON using Gson.
 */
public class GsonConverter<T> {

    private final Gson gson;

    public GsonConverter() {
        this.gson = new Gson();
    }

    public <M> String serialize(M object){
        return gson.toJson(object,object.getClass());
    }

    public <M> M deserialize(String s, Class<M> clazz){
        return gson.fromJson(s,clazz);
    }
}
