/*
 * Saves or emails image snapshots sent from the web layer as an array of objects, each with a
 * base64 "image" and a "fileName". execute picks the action and runs the work on the UI thread.
 * Both paths decode each image, write it again as a JPEG at quality 70, and use isInsideDirectory
 * to refuse file names that resolve outside their target folder. Export writes into
 * Pictures/StyxMobile and registers each file with the MediaStore. Email writes to the external
 * storage root and opens a mail chooser with the files attached.
 */
package styx.mobile.gallery;

import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Base64InputStream;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

import org.apache.cordova.api.CallbackContext;
import org.apache.cordova.api.CordovaPlugin;
import org.apache.cordova.api.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SnapshotGalleryPlugin extends CordovaPlugin {
    private static final String LOG_TAG = "SnapshotGalleryPlugin";

    /**
     * The return value only says whether the action was recognised and scheduled, because
     * runOnUiThread may post the work to run later. The export or email outcome reaches the caller
     * through the callback instead.
     */
    public boolean execute(final String action, final JSONArray inputArgs, final CallbackContext callbackContext) throws JSONException {
        final String callbackId = callbackContext.getCallbackId();
        boolean actionValid = true;

        try {
            if (action.equals("exportSnapshots")) {
                // Any exception inside the runnable, including a missing first argument, is
                // answered as an error.
                cordova.getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        try {
                            JSONArray snapshotsData = inputArgs.getJSONArray(0);
                            PluginResult result = exportSnapshots(snapshotsData, callbackId);
                            webView.sendPluginResult(result, callbackId);
                            callbackContext.success(result.getStrMessage());
                        } catch (Exception e) {
                            callbackContext.error("Exception: " + e.getMessage());
                        }
                    }
                });

            } else if (action.equals("emailSnapshots")) {
                // This mirrors the export branch, so a missing first argument or any exception
                // from emailSnapshots becomes an error callback.
                cordova.getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        try {
                            JSONArray snapshotsData = inputArgs.getJSONArray(0);
                            PluginResult result = emailSnapshots(snapshotsData, callbackId);
                            webView.sendPluginResult(result, callbackId);
                            callbackContext.success(result.getStrMessage());
                        } catch (Exception e) {
                            callbackContext.error("Exception: " + e.getMessage());
                        }
                    }
                });
            } else {
                // An unknown action returns false and reports "Invalid method <action>" as an
                // error.
                actionValid = false;
                PluginResult presult = new PluginResult(PluginResult.Status.ERROR,"Invalid method " + action);
                this.webView.sendPluginResult(presult, callbackId);
                callbackContext.error(presult.getStrMessage());
            }
        } catch (Exception e) {
            // This catch covers only failures while dispatching, since the runnables catch their
            // own exceptions.
            Log.e(LOG_TAG, "Exception: " + e.getMessage() + " action: " + action + " args: " + inputArgs.toString());
            actionValid = false;
            PluginResult presult = new PluginResult(PluginResult.Status.ERROR,"Exception: " + e.getMessage());
            this.webView.sendPluginResult(presult, callbackId);
            callbackContext.error(presult.getStrMessage());
        }
        return actionValid;
    }

    /**
     * Entries that cannot be written are skipped without error, and the result is OK even when
     * nothing was attached. A missing "fileName" or "image" key throws JSONException, which aborts
     * the whole call.
     */
    private PluginResult emailSnapshots(JSONArray snapshotsData, String callbackId) throws JSONException {
        Intent mailSenderIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        mailSenderIntent.setType("message/rfc822");
        mailSenderIntent.putExtra(Intent.EXTRA_SUBJECT, "Snapshots");
        mailSenderIntent.putExtra(Intent.EXTRA_TEXT, "Snapshots, exported from StyxMobile.");
        ArrayList<Uri> uris = new ArrayList<Uri>();

        for(int i = 0; i < snapshotsData.length(); i++) {
            JSONObject snapshotData = snapshotsData.getJSONObject(i);
            // Each file is written directly under the external storage root.
            String path = Environment.getExternalStorageDirectory().toString();
            File file = new File(path, snapshotData.getString("fileName"));

            try
            {
                // A name such as "../x.jpg" resolves outside the root, so that entry is skipped
                // and not written.
                if (!isInsideDirectory(new File(path), file)) {
                    continue;
                }

                // The text is read as base64 with NO_WRAP, and decoding happens as BitmapFactory
                // reads the stream.
                final Base64InputStream is = new Base64InputStream(
                        new ByteArrayInputStream(snapshotData.getString("image").getBytes()), Base64.NO_WRAP);
                final Bitmap bmp;
                try {
                    bmp = BitmapFactory.decodeStream(is);
                } finally {
                    is.close();
                }


                // decodeStream returns null when the bytes are not a decodable image.
                if (bmp == null) {
                    continue;
                }

                // An existing file with the same name is overwritten.
                final FileOutputStream fos = new FileOutputStream(file);
                final boolean didExport;

                try {
                    didExport = bmp.compress(Bitmap.CompressFormat.JPEG, 70, fos);
                } finally {
                    fos.close();
                }

                if (!didExport) {
                    continue;
                }

            }
            catch (java.io.FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException; like the catch below, it
                // only skips this entry.
                continue;
            }
            catch (java.io.IOException e) {
                continue;
            }

            Uri u = Uri.fromFile(file);
            uris.add(u);
        }

        mailSenderIntent.putExtra(Intent.EXTRA_STREAM, uris);

        try {

            // If no app handles the intent, the failure is only logged and the method still
            // reports success.
            cordova.getActivity().startActivity(Intent.createChooser(mailSenderIntent, "Send mail..."));
        }
        catch (android.content.ActivityNotFoundException ex) {
            Log.d(LOG_TAG, "There are no mailer installed!");
        }

        return new PluginResult(PluginResult.Status.OK, "Mail was sent successfully!");
    }

    /**
     * Export stops at the first entry that fails and returns ERROR; files already written stay in
     * place. For example, with three entries where the second cannot be decoded, the first is
     * saved, an error is returned, and the third is never processed.
     */
    private PluginResult exportSnapshots(JSONArray snapshotsData, String callbackId) throws JSONException {
        for(int i = 0; i < snapshotsData.length(); i++) {
            JSONObject snapshotData = snapshotsData.getJSONObject(i);
            String exportedPath = null;

            try {
                final Base64InputStream is = new Base64InputStream(
                        new ByteArrayInputStream(snapshotData.getString("image").getBytes()), Base64.NO_WRAP);
                Bitmap bmp = null;
                try {
                    bmp = BitmapFactory.decodeStream(is);
                } finally {
                    is.close();
                }

                if (bmp != null) {
                    // The result of mkdir is not checked. If the folder cannot be created, opening
                    // the output stream throws, the catch below handles it, and the export fails.
                    File outputDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "StyxMobile");

                    if (!outputDir.exists()) {
                        outputDir.mkdir();
                    }

                    File file = new File(outputDir, snapshotData.getString("fileName"));
                    // Unlike emailSnapshots, a name that escapes the folder fails the whole export
                    // instead of being skipped.
                    if (!isInsideDirectory(outputDir, file)) {
                        throw new IOException("Invalid snapshot file name: " + snapshotData.getString("fileName"));
                    }
                    final FileOutputStream fos = new FileOutputStream(file);
                    final boolean didExport;

                    try {
                        didExport = bmp.compress(Bitmap.CompressFormat.JPEG, 70, fos);
                    } finally {
                        fos.close();
                    }

                    // exportedPath is set only when compress succeeds, so a decode or compress
                    // failure still leaves it null.
                    if (didExport) {
                        exportedPath = file.getAbsolutePath();
                        ContentValues values = new ContentValues();

                        values.put(MediaStore.Images.Media.TITLE, file.getName());
                        // DATE_ADDED and DATE_MODIFIED are in seconds, DATE_TAKEN in milliseconds.
                        values.put(MediaStore.Images.Media.DATE_ADDED, new Date().getTime() / 1000);
                        values.put(MediaStore.Images.Media.DATE_MODIFIED, new Date().getTime() / 1000);
                        values.put(MediaStore.Images.Media.DATE_TAKEN, new Date().getTime());
                        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
                        values.put(MediaStore.Images.Media.DATA, file.getAbsolutePath());

                        // Inserting the row lets gallery apps list the new file without a media
                        // rescan.
                        this.cordova.getActivity().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                    }
                }
            } catch (IOException e) {
                // I/O errors are only logged here. A JSONException from a missing key is not
                // caught and propagates out of the method.
                Log.e(LOG_TAG, "Error when exporting snapshot", e);
            }

            if (exportedPath == null) {
                return new PluginResult(PluginResult.Status.ERROR, "Snapshots export failed");
            }
        }

        return new PluginResult(PluginResult.Status.OK, "Snapshots were exported");
    }

    /**
     * Canonical paths resolve "." and ".." segments before comparing, and canonicalisation itself
     * may throw IOException. The directory itself does not count as inside, since its canonical
     * path lacks the trailing separator.
     */
    private static boolean isInsideDirectory(File dir, File file) throws IOException {
        String base = dir.getCanonicalPath();
        String target = file.getCanonicalPath();
        // The trailing separator stops sibling folders from matching. For example, base
        // "/sdcard/StyxMobile" gives prefix "/sdcard/StyxMobile/", so "/sdcard/StyxMobile2/a.jpg"
        // is rejected.
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return target.startsWith(prefix);
    }
}
