/*
 * Walks a JsonObject down a chain of member names and returns the nested object, or null once any
 * step is missing.
 */
package com.cc.ccdtdiagapp.utilities.parser;

import com.google.gson.JsonObject;

import java.io.IOException;

public class GSONTool {
    public static JsonObject Parse(JsonObject obj, String... path) throws IOException {

        // return null if the object is null
        if (obj == null)
            return null;

        for (String s : path) {
            if (obj == null) break;
            obj = obj.getAsJsonObject(s);

        }
        return obj;
    }
}
