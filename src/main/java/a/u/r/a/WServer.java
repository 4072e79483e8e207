/*
 * Serves files from app storage over HTTP on localhost through NanoHTTPD, keeping at most one
 * server instance. start does nothing while a server exists, and stop and setDir need a running
 * server. Each returns an empty string on success or a message. Requests resolve to
 * filesDir/userDir/uri, so setDir picks the served subfolder. Until it is called, userDir is null
 * and paths are built with the text "null".
 */
package a.u.r.a;

import android.net.Uri;
import android.webkit.MimeTypeMap;

import fi.iki.elonen.NanoHTTPD;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class WServer {

    WebServer server = null;

    public String start(File dir, Integer port) {
        String message = "";
        if (server == null) {
            try {
                // A null port falls back to 8080.
                int finalPort = port != null ? port : 8080;
                // The constructor already starts listening, so a bind failure arrives as
                // IOException here and server stays null.
                server = new WebServer(finalPort);
            } catch (IOException ioe) {
                return "Failed to start: " + ioe.getMessage();
            }
            server.filesDir = dir;
        } else {
            message = "Server is running";
        }
        return message;
    }

    public String stop() {
        String message = "";
        if (server != null) {
            // Clearing the field lets a later start create a fresh server.
            server.stop();
            server = null;
        } else {
            message = "Server is not running";
        }
        return message;
    }

    public String setDir(String dir) {
        String message = "";
        if (server != null) {
            server.userDir = dir;
        } else {
            message = "Server is not running";
        }
        return message;
    }

    private static class WebServer extends NanoHTTPD {

        public File filesDir;
        public String userDir;

        private String getMime(String url) {
            String type = null;
            String extension = MimeTypeMap.getFileExtensionFromUrl(url);
            if(extension != null) {
                type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            }
            return type;
        }

        /**
         * Accepts the base itself or anything under base plus a separator, comparing canonical
         * paths so ".." segments are resolved first. With base "/f/site", "/f/site2/a" is
         * rejected; the separator check avoids doubling a trailing separator.
         */
        private boolean isInsideDir(File baseDir, File file) throws IOException {
            String basePath = baseDir.getCanonicalPath();
            String filePath = file.getCanonicalPath();
            return filePath.equals(basePath) || filePath.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator);
        }

        public WebServer(Integer port) throws IOException {
            super("localhost", port);
            start();
        }

        @Override
        public Response serve(IHTTPSession session) {
            // Any URI containing the loader name is served as that exact file from userDir, so
            // "/a/b/aura_loader_v1.html" maps to "/aura_loader_v1.html".
            String loaderFile = "/aura_loader_v1.html";
            // Only GET is served; every other method gets 400.
            if (!session.getMethod().toString().equals("GET"))
                return newFixedLengthResponse(Response.Status.BAD_REQUEST, "text/html", "Invalid method");
            try {
                String fileName = session.getUri();
                fileName = fileName.contains(loaderFile) ? loaderFile : fileName;
                File file = new File(filesDir, userDir + fileName);
                if (isInsideDir(new File(filesDir, String.valueOf(userDir)), file) && file.exists()) {
                    Uri uri = Uri.fromFile(file);
                    // MIME type is null when the extension is unknown.
                    String mimeType = getMime(uri.toString());
                    Response res = newFixedLengthResponse(Response.Status.OK, mimeType, Files.newInputStream(file.toPath()), file.length());
                    res.addHeader("Access-Control-Allow-Origin", "http://localhost" );
                    res.addHeader("Content-Length", Long.toString(file.length()));
                    return res;
                } else {
                    return newFixedLengthResponse(Response.Status.NOT_FOUND, "text/html", "File not found");
                }
            } catch (Exception ex){
                // Any exception, including a failed canonical path or open, becomes a 500 carrying
                // the exception message.
                return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, "text/html", ex.getMessage());
            }
        }
    }
}
