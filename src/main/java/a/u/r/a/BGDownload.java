/*
 * Downloads zip archives through the system DownloadManager into the public Downloads folder.
 * Background threads poll each download until it finishes. Each finished archive is then moved
 * into app-private storage and extracted beside itself, and progress and completion are reported
 * to the web layer as window events. The download's target path is stored as the request
 * description, so the polling code reads it back from the cursor rather than from any field. init
 * must run first, since bridge, context and dm are set there and every other method uses them.
 * shareFile separately writes base64 content to a temp file and hands it to another app.
 */
package a.u.r.a;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;

import com.getcapacitor.Bridge;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class BGDownload {

    /**
     * Both arrays are indexed by getType: 0 for paths containing "/apps/", 1 for everything else.
     * For example "x/apps/y.zip" reports progress as extPrg and completion as extZip.
     */
    private static final String[] PROGRESS_NAMES = new String[]{"extPrg", "imgPrg"};
    private static final String[] EVENT_NAMES = new String[]{"extZip", "imgZip"};
    Bridge bridge;
    Context context;
    DownloadManager dm;

    public void init(Bridge bgBridge) {
        bridge = bgBridge;
        context = bridge.getContext();
        dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        getDownloads();
    }

    /**
     * Runs once from init. It walks every row in the system download queue, and checkStatus
     * settles finished or failed rows immediately. Only rows still pending or running get a
     * follower thread.
     */
    private void getDownloads() {
        new Thread(() -> {
            Cursor c = dm.query(new DownloadManager.Query());
            while (c.moveToNext()){
                long downloadId = c.getLong(getColumnIndex(c, DownloadManager.COLUMN_ID));
                if (checkStatus(c, downloadId)) followDownload(downloadId);
            }
            c.close();
        }).start();
    }

    /**
     * Checks one download every 500 ms by starting a fresh thread per check. Polling stops when
     * checkStatus returns false or when the row is gone (moveToFirst false, e.g. after remove).
     */
    private void followDownload(Long downloadId) {
        new Thread(() -> {
            Log.i("BgDownload", "following " + downloadId );
            DownloadManager.Query query = new DownloadManager.Query().setFilterById(downloadId);
            Cursor c = dm.query(query);
            if (c.moveToFirst() && checkStatus(c, downloadId)){
                try { Thread.sleep(500); } catch (Exception exception) {}
                followDownload(downloadId);
            }
            c.close();
        }).start();
    }

    /**
     * Returns true to keep polling. On success it processes the zip and stops. On failure it emits
     * "dFailed" as the error and removes the download. While running it emits progress. Pending or
     * paused downloads keep polling silently.
     */
    public Boolean checkStatus(Cursor c, Long downloadId) {
        String desc = c.getString(getColumnIndex(c, DownloadManager.COLUMN_DESCRIPTION));
        int status = c.getInt(getColumnIndex(c, DownloadManager.COLUMN_STATUS));
        Log.i("BgDownload", "checking " + downloadId  + " status " + status);
        if (status == DownloadManager.STATUS_SUCCESSFUL){
            processZip(desc, downloadId);
            return false;
        } else if (status == DownloadManager.STATUS_FAILED){
            int reason = getColumnIndex(c, DownloadManager.COLUMN_REASON);
            Log.i("BgDownload", "reason " + c.getInt(reason));
            sendJS(EVENT_NAMES[getType(desc)], desc, "error", "dFailed");
            remove(downloadId);
            return false;
        } else if (status == DownloadManager.STATUS_RUNNING){
            long total = c.getLong(getColumnIndex(c, DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
            // Skips progress until a positive total is known, which also avoids dividing by zero.
            if (total > 0){
                long current = c.getLong(getColumnIndex(c, DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                // Produces a whole percent as a double: 512 of 2048 bytes gives 25.0, sent as the
                // string "25.0".
                double progress = Math.floor(current * 100.0 / total);
                sendJS(PROGRESS_NAMES[getType(desc)], desc, "progress", String.valueOf(progress));
            }
        }
        return true;
    }

    /**
     * A column that is not found comes back as -1 and is clamped to 0, so the read uses the first
     * column instead of failing.
     */
    private Integer getColumnIndex(Cursor c, String column){
        return Math.max(c.getColumnIndex(column), 0);
    }

    private Integer getType(String desc){
        if (desc.contains("/apps/")) return 0; // extension
        if (desc.contains("/omaps/")) return 1; // images
        return 1; // other folders: images
    }

    /**
     * The archive is moved to filesDir/desc, then its DownloadManager entry is removed, then it is
     * extracted into that file's parent folder. Moving before remove keeps the archive from being
     * deleted with the entry. The completion event carries an empty error on success or the
     * exception message on failure.
     */
    private void processZip(String desc, Long downloadId) {
        int type = getType(desc);
        try {
            File toDir = getLocalFile(desc);
            createParentDirs(toDir);
            File file = getFileInDownloads(getDownloadedFileName(desc));
            moveFile(file.toPath(), toDir.toPath());
            remove(downloadId);
            unZip(toDir, getParent(toDir));
            sendJS(EVENT_NAMES[type], desc, "error", "");
        } catch (Exception e){
            sendJS(EVENT_NAMES[type], desc, "error", e.getMessage());
        }
    }

    public void enqueueDownload(String fullPath, String url) {
        enqueueDownload(fullPath, url, "");
    }



    /**
     * Returns silently if a file with the derived name is already in Downloads, and the plugin
     * call still resolves. fullPath goes into the description so checkStatus and processZip can
     * recover the target later. Polling starts right after enqueueing.
     */
    public void enqueueDownload(String fullPath, String url, String token) {
        String filename = getDownloadedFileName(fullPath);
        if (getFileInDownloads(filename).exists()) return;
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        if (!token.isEmpty()) request.addRequestHeader("Authorization", "Bearer " + token);
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename);
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
        request.setDescription(fullPath);
        request.setMimeType("application/zip");
        request.setTitle("Sample App");
        long downloadId = dm.enqueue(request);
        followDownload(downloadId);
    }

    /**
     * The result of mkdirs is not checked; a failure shows up later when the file is written or
     * moved.
     */
    private void createParentDirs(File to) {
        File dir = getParent(to);
        if (!dir.exists()) {
            dir.mkdirs();
        }
    }

    /**
     * Falls back to the file itself when it has no parent path.
     */
    private File getParent(File to) {
        String parent = to.getParent();
        return parent != null ? new File(parent) : to;
    }

    /**
     * The leading separator still resolves under filesDir, so "apps/x.zip" becomes
     * filesDir/apps/x.zip.
     */
    private File getLocalFile(String fullPath) {
        return new File( context.getFilesDir(), File.separator + fullPath );
    }

    /**
     * Flattens the path into one name: "apps/a/x.zip" becomes "auDownload_apps_a_x.zip". A leading
     * slash adds an empty segment, so the result gets a double underscore.
     */
    private String getDownloadedFileName(String fullPath) {
        return "auDownload_" + TextUtils.join("_", fullPath.split("/"));
    }

    private File getFileInDownloads(String filename){
        return new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOWNLOADS), filename);
    }

    /**
     * Fills in a detail object with fullPath and one attribute, e.g. {'detail':{'fullPath':
     * 'apps/x.zip', 'progress': '25.0'}}. It then dispatches that object as a window event named
     * event.
     */
    private void sendJS(String event, String fullPath, String attr, String value){
        String data = String.format("{'detail':{'fullPath': '%s', '%s': '%s'}}", fullPath, attr, value);
        bridge.triggerWindowJSEvent(event, data);
    }

    /**
     * REPLACE_EXISTING overwrites an earlier copy at the target. Failures are logged and rethrown,
     * so processZip reports them in the completion event.
     */
    private void moveFile(Path toMove, Path toDir) throws IOException {
        try {
            Files.move(toMove, toDir, StandardCopyOption.REPLACE_EXISTING);
        } catch (Exception e) {
            Log.d("error", "move file failed: "+e.getMessage());
            throw e;
        }
    }

    /**
     * Errors are only logged, since a failed removal must not turn a processed download into a
     * failure.
     */
    private void remove(long downloadId) {
        try {
            dm.remove(downloadId);
        } catch (Exception ex) {
            Log.i("BgDownload", "FAILED Removing id: " + downloadId + ". " + ex.getMessage());
        }
    }

    /**
     * Streams each entry in 1024-byte chunks. Directory entries are created as folders, and file
     * entries get their parent folders first. Entries resolving outside dest are skipped and their
     * data is never read.
     */
    private void unZip(File zipFile, File dest) throws IOException {
        int BUFFER_SIZE = 1024;
        byte[] buffer = new byte[BUFFER_SIZE];
        FileInputStream fileInputStream = new FileInputStream(zipFile);
        ZipInputStream zipInputStream = new ZipInputStream(fileInputStream);
        ZipEntry ze = zipInputStream.getNextEntry();
        while (ze != null) {
            File newFile = new File(dest, ze.getName());
            // skip entries that would land outside the destination folder
            if (newFile.getCanonicalPath().startsWith(dest.getCanonicalPath() + File.separator)) {
                if (ze.isDirectory()) {
                    newFile.mkdirs();
                } else {
                    createParentDirs(newFile);
                    FileOutputStream fileOutputStream = new FileOutputStream(newFile);
                    int read;
                    while ((read = zipInputStream.read(buffer)) > 0) {
                        fileOutputStream.write(buffer, 0, read);
                    }
                    fileOutputStream.close();
                }
            }
            zipInputStream.closeEntry();
            ze = zipInputStream.getNextEntry();
        }
        zipInputStream.closeEntry();
        zipInputStream.close();
        fileInputStream.close();
    }

    /**
     * Strips slashes and spaces from the name, so "my docs/a.pdf" becomes "mydocsa.pdf" and lands
     * directly in filesDir/temp. Any earlier file of that name is deleted before the decoded bytes
     * are written. The file is exposed through the FileProvider authority packageName +
     * ".fileprovider".
     */
    public void shareFile(String base64String, String name) throws IOException {
        name = name.replace("/", "").replace(" ", "");
        File file = new File( context.getFilesDir(), File.separator + "temp" + File.separator + name );
        try {
            Files.deleteIfExists(file.toPath());
            createParentDirs(file);
            Files.write(file.toPath(), Base64.decode(base64String, Base64.DEFAULT));  // creates the file
            if (file.exists()) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                Uri fileURI = FileProvider.getUriForFile(
                        context,
                        context.getPackageName() + ".fileprovider",
                        file);
                // Takes the provider's MIME type, turns it into an extension and back into a MIME
                // type through MimeTypeMap.
                String mime = MimeTypeMap.getSingleton()
                        .getMimeTypeFromExtension(MimeTypeMap.getSingleton()
                                .getExtensionFromMimeType(context.getContentResolver().getType(fileURI)));

                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // First tries to open the file with ACTION_VIEW. If no activity can be started,
                // the same intent becomes ACTION_SEND with the URI as its stream and is shown in a
                // chooser.
                try {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setDataAndType(fileURI, mime);
                    context.startActivity(intent);
                } catch (Exception e) {
                    intent.setAction(Intent.ACTION_SEND);
                    intent.putExtra(Intent.EXTRA_STREAM, fileURI);
                    Intent s = Intent.createChooser(intent, null);
                    context.startActivity(s);
                }
            }
        } catch (Exception e) {
            Log.e("ERROR", "writeFile: ", e);
            throw e;
        }
    }
}
