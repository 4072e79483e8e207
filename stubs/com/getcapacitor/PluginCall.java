// Stand-in for Capacitor's PluginCall: the options of one call from the page, and its outcome
// handed to whoever made the call (null when resolved, else the rejection's message).
package com.getcapacitor;

import java.util.function.Consumer;

import org.json.JSONException;
import org.json.JSONObject;

public class PluginCall {

    private final JSObject data;
    private final Consumer<String> outcome;

    public PluginCall(JSObject data, Consumer<String> outcome) {
        this.data = data;
        this.outcome = outcome;
    }

    public String getString(String name) {
        return data.has(name) ? data.optString(name) : null;
    }

    public Integer getInt(String name) {
        return data.opt(name) instanceof Number ? ((Number) data.opt(name)).intValue() : null;
    }

    public JSObject getObject(String name) {
        JSONObject object = data.optJSONObject(name);
        try {
            return object == null ? null : new JSObject(object.toString());
        } catch (JSONException e) {
            return null;
        }
    }

    public void resolve() {
        outcome.accept(null);
    }

    public void reject(String message) {
        outcome.accept(message);
    }
}
