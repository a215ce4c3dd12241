/*
 * Wraps one Gson instance to turn JSON text into either a single object of a given class or a
 * List<T> of a given generic Type. Any JsonSyntaxException from Gson reaches the caller unchanged.
 */
package com.cyrero.smartings.data.entity.mapper;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.lang.reflect.Type;
import java.util.List;

public class EntityJsonMapper<T> {

    private final Gson gson;

    public EntityJsonMapper() {
        this.gson = new Gson();
    }

    public <M> M transformEntity(String entity, Class<M> classe) throws JsonSyntaxException {
        M entityList;
        try {
            entityList = this.gson.fromJson(entity, classe);
        } catch (JsonSyntaxException jsonException) {
            throw jsonException;
        }
        return entityList;
    }

    /**
     * listType must describe the full list type, since the erased List<T> gives Gson no element
     * type.
     */
    public List<T> transformEntityCollection(String tripEntityResponse, Type listType) throws JsonSyntaxException {
        List<T> entityList;
        try {
            entityList = this.gson.fromJson(tripEntityResponse, listType);
        } catch (JsonSyntaxException jsonException) {
            throw jsonException;
        }
        return entityList;
    }
}
