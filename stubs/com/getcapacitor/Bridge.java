/*
 * Calls the chosen @PluginMethod directly on the caller's thread and returns once it finishes,
 * unlike Capacitor, which runs plug-in methods on a separate plug-in thread.
 */
package com.getcapacitor;

import android.content.Context;

import com.getcapacitor.annotation.CapacitorPlugin;

import org.json.JSONException;

import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Capacitor's bridge (Capacitor's Android runtime can't be built here): it creates the
 * registered plug-ins, holds them by their @CapacitorPlugin name, and hands each call from the web
 * part to the @PluginMethod method that it names.
 */
public class Bridge {

    private final Context context;
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();

    Bridge(Context context, List<Class<? extends Plugin>> pluginClasses) {
        this.context = context;
        for (Class<? extends Plugin> pluginClass : pluginClasses) {
            try {
                Plugin plugin = pluginClass.getDeclaredConstructor().newInstance();
                plugin.bridge = this;
                plugins.put(pluginClass.getAnnotation(CapacitorPlugin.class).name(), plugin);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot create plug-in " + pluginClass.getName(), e);
            }
        }
    }

    public Context getContext() {
        return context;
    }

    /** One call as the web part sends it: plug-in name, method name and the data as JSON. */
    public PluginCall callPluginMethod(String pluginName, String methodName, String json) throws JSONException {
        PluginCall call = new PluginCall(new JSObject(json));
        Plugin plugin = plugins.get(pluginName);
        Method method = null;
        for (Method candidate : plugin == null ? new Method[0] : plugin.getClass().getMethods()) {
            if (candidate.getName().equals(methodName) && candidate.isAnnotationPresent(PluginMethod.class)) {
                method = candidate;
            }
        }
        if (method == null) {
            call.reject(pluginName + "." + methodName + " is not implemented on android");
            return call;
        }
        try {
            method.invoke(plugin, call);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        return call;
    }
}
