// Stand-in for the app's HTTP API base library (com.generaldevelopers.android.api.base), written from its callers;
// not the real library.
package com.generaldevelopers.android.api.base.builders.json;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

/**
 * Parses JSON text into a model with Gson.
 */
public class CommonJsonBuilder {
    private final Gson gson = new Gson();

    public CommonJsonBuilder() {
    }

    /**
     * @return the parsed entity, or null when the text is empty or not JSON of that shape
     */
    public <E> E getEntityForJson(String json, Class<E> cls) {
        try {
            return gson.fromJson(json, cls);
        } catch (JsonParseException e) {
            return null;
        }
    }
}
