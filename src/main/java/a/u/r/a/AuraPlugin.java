/*
 * Exposes native download, local web server and analytics features to the web layer as Capacitor
 * plugin methods. Each method reads its arguments from the PluginCall and hands them to one of
 * three helper objects. The server and marketing helpers return an empty string on success or an
 * error message, which is mapped to resolve or reject. The download helper signals failure by
 * throwing instead. initialize must run before any download method, because BGDownload gets its
 * bridge, context and DownloadManager only in init.
 */
package a.u.r.a;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;

@CapacitorPlugin(name = "Aura")
public class AuraPlugin extends Plugin {

    /**
     * One helper instance per plugin instance, so server and download state last as long as the
     * plugin.
     */
    private final BGDownload bgDownload = new BGDownload();
    private final Marketing marketing = new Marketing();
    private final WServer wServer = new WServer();

    @PluginMethod
    public void initialize(PluginCall call) {
        try {
            // Besides storing the bridge, init starts a background scan that resumes following
            // downloads already queued in the system.
            bgDownload.init(getBridge());
            call.resolve();
        } catch (Exception e) {
            call.reject(e.getMessage());
        }
    }

    @PluginMethod
    public void bgDownloadShareFile(PluginCall call) {
        try {
            bgDownload.shareFile(call.getString("base64"), call.getString("name"));
            call.resolve();
        } catch (Exception e) {
            call.reject(e.getMessage());
        }
    }

    @PluginMethod
    public void bgDownloadImages(PluginCall call) {
        try {
            // This two-argument form passes an empty token, so no Authorization header is added,
            // unlike bgDownloadExtension.
            bgDownload.enqueueDownload(
                    call.getString("fullPath"),
                    call.getString("url")
            );
            call.resolve();
        } catch (Exception e) {
            call.reject(e.getMessage());
        }
    }

    @PluginMethod
    public void bgDownloadExtension(PluginCall call) {
        try {
            bgDownload.enqueueDownload(
                    call.getString("fullPath"),
                    call.getString("url"),
                    call.getString("token")
            );
            call.resolve();
        } catch (Exception e) {
            call.reject(e.getMessage());
        }
    }

    @PluginMethod
    public void wsSetDir(PluginCall call) {
        // setDir only succeeds after wsStart has created the server; otherwise the call rejects
        // with "Server is not running".
        String error = wServer.setDir(call.getString("dir"));
        if(error.equals("")) {
            call.resolve();
        } else {
            call.reject(error);
        }
    }

    @PluginMethod
    public void wsStart(PluginCall call) {
        File filesDir = getBridge().getContext().getFilesDir();
        // When "port" is absent, getInt yields null and start falls back to port 8080.
        String error = wServer.start(filesDir, call.getInt("port"));
        if(error.equals("")) {
            call.resolve();
        } else {
            call.reject(error);
        }
    }

    @PluginMethod
    public void wsStop(PluginCall call) {
        String error = wServer.stop();
        if(error.equals("")) {
            call.resolve();
        } else {
            call.reject(error);
        }
    }

    @PluginMethod()
    public void mktInitAmplitude(PluginCall call) {
        String key = call.getString("key");
        // There is no error path here, so the call resolves as soon as initAmplitude returns.
        marketing.initAmplitude(bridge.getActivity(), key);
        call.resolve();
    }

    @PluginMethod()
    public void mktSetUser(PluginCall call) {
        // A missing userId makes setUser return "id missing", which becomes the reject message.
        String id = call.getString("userId");
        String error = marketing.setUser(id);
        if(error.equals("")) {
            call.resolve();
        } else {
            call.reject(error);
        }
    }

    @PluginMethod()
    public void mktUpdateUser(PluginCall call) {
        JSObject custom = call.getObject("custom");
        String error = marketing.updateUser(custom);
        if(error.equals("")) {
            call.resolve();
        } else {
            call.reject(error);
        }
    }

}
