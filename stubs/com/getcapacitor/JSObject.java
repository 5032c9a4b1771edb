/*
 * Only the boolean put is overridden here; Capacitor's JSObject has unchecked puts for other types
 * as well.
 */
package com.getcapacitor;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for Capacitor's JSObject (Capacitor's Android runtime can't be built here): a JSON
 * object on Android's org.json whose put needs no checked exception.
 */
public class JSObject extends JSONObject {

    public JSObject() {
    }

    public JSObject(String json) throws JSONException {
        super(json);
    }

    @Override
    public JSObject put(String name, boolean value) {
        try {
            super.put(name, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return this;
    }
}
