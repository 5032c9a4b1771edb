/*
 * Keeps the outcome in fields for the test to read, whereas Capacitor's PluginCall sends it back
 * to the web page.
 */
package com.getcapacitor;

/**
 * Stand-in for Capacitor's PluginCall (Capacitor's Android runtime can't be built here): one call
 * from the web part, with its data, and the outcome that the plug-in gives it.
 */
public class PluginCall {

    private final JSObject data;
    private JSObject result;
    private String error;

    public PluginCall(JSObject data) {
        this.data = data;
    }

    /** The getters give null for a missing key or a value of another JSON type. */
    public Integer getInt(String name) {
        Object value = data.opt(name);
        // Any Number is narrowed here, so 7.9 gives 7, whereas Capacitor's getInt casts and gives
        // null for a non-integer value.
        return value instanceof Number ? ((Number) value).intValue() : null;
    }

    public Long getLong(String name) {
        Object value = data.opt(name);
        return value instanceof Number ? ((Number) value).longValue() : null;
    }

    public String getString(String name) {
        Object value = data.opt(name);
        return value instanceof String ? (String) value : null;
    }

    public Boolean getBoolean(String name) {
        Object value = data.opt(name);
        return value instanceof Boolean ? (Boolean) value : null;
    }

    public void resolve(JSObject value) {
        result = value;
    }

    public void resolve() {
        resolve(new JSObject());
    }

    public void reject(String message) {
        error = message;
    }

    /** What the web part gets back: the resolved value, or null when the call was rejected. */
    public JSObject getResult() {
        return result;
    }

    /** The rejection's message, or null. */
    public String getError() {
        return error;
    }
}
