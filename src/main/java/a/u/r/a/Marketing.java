/*
 * Wraps the Amplitude SDK singleton. It initialises the SDK with a key, sets the user id and user
 * properties, and, as a Tag Manager custom tag, forwards pushed maps as events. The setters return
 * an empty string on success or an error message, and all methods act on the same instance that
 * initAmplitude configures.
 */
package a.u.r.a;

import android.app.Activity;

import com.amplitude.api.Amplitude;
import com.getcapacitor.JSObject;
import com.google.android.gms.tagmanager.CustomTagProvider;

import java.util.Map;

import org.json.JSONObject;

public class Marketing implements CustomTagProvider {

    @Override
    public void execute(Map<String, Object> pushMap) {
        // Removing event_name keeps it out of the event properties; maps without it are dropped.
        // For example, {event_name: "buy", price: 3} logs "buy" with {price: 3}.
        String name = (String) pushMap.remove("event_name");
        if (name != null ) {
            Amplitude.getInstance().logEvent(name, new JSONObject(pushMap));
        }
    }

    public void initAmplitude(Activity activity, String amplitudeKey) {
        // The application context and Application are passed rather than the activity, and the
        // Application lets the SDK track foreground sessions.
        Amplitude.getInstance()
                .initialize(activity.getApplicationContext(), amplitudeKey)
                .enableForegroundTracking(activity.getApplication());
    }

    public String setUser(String userId) {
        String error = "";
        if (userId != null) {
            try {
                Amplitude.getInstance().setUserId(userId);
            } catch (Exception e) {
                error = e.getMessage();
            }
        } else {
            error = "id missing";
        }
        return error;
    }

    public String updateUser(JSObject custom) {
        String error = "";
        try {
            Amplitude.getInstance().setUserProperties(custom);
        } catch (Exception e) {
            error = e.getMessage();
        }
        return error;
    }

}
