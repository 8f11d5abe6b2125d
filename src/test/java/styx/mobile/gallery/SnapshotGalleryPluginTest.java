/*
 * Drives SnapshotGalleryPlugin through the Cordova bridge of a started app, as the web page would.
 * Each call's argument is a one-element JSON array holding a list of {fileName, image} objects,
 * and each image is a base64 JPEG made by jpeg(). The tests check three things: the files written
 * under the Pictures folder's StyxMobile subfolder, the media store rows and share intent the
 * plugin produces, and the result sent back to the page. An entry with an undecodable image or a
 * "../" name must never leave a file outside its folder.
 */
package styx.mobile.gallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;

import styx.mobile.video.Page;

@RunWith(RobolectricTestRunner.class)
public class SnapshotGalleryPluginTest {
	/**
	 * A fresh app for each test; the gallery checks read its content resolver's inserts and the
	 * email check reads its started activities.
	 */
	private Page page;
	private File pictures;

	/**
	 * mkdirs answers false when the folder already exists, so the assertion accepts either outcome
	 * as long as a directory is there before paths under it are compared.
	 */
	@Before
	public void startWithPicturesFolder() {
		page = Page.start();
		pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		assertTrue(pictures.mkdirs() || pictures.isDirectory());
	}

	@Test
	public void exportSnapshotsWritesEachPictureAndAddsItToTheGallery() throws Exception {
		// The outer array is the Cordova argument list, and its only element is the list of
		// snapshots, here two solid-colour 32x24 JPEGs.
		String args = new JSONArray().put(new JSONArray().put(snapshot("one.jpg", jpeg(Color.RED))).put(snapshot("two.jpg", jpeg(Color.BLUE)))).toString();
		page.exec("SnapshotGalleryPlugin", "exportSnapshots", "export", args);
		assertEquals(Page.result("export", "OK", "\"Snapshots were exported\""), page.awaitResult("export"));

		File one = new File(pictures, "StyxMobile/one.jpg");
		File two = new File(pictures, "StyxMobile/two.jpg");
		assertTrue(one.length() > 0 && two.length() > 0);
		List<String> rows = new ArrayList<String>();
		// Each insert must target external images with a JPEG MIME type. Collecting the DATA paths
		// in order also checks that there is one row per file and that the rows follow the input
		// order.
		for (ShadowContentResolver.InsertStatement insert : shadowOf(page.app.getContentResolver()).getInsertStatements()) {
			assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, insert.getUri());
			assertEquals("image/jpeg", insert.getContentValues().getAsString(MediaStore.Images.Media.MIME_TYPE));
			rows.add(insert.getContentValues().getAsString(MediaStore.Images.Media.DATA));
		}
		assertEquals(Arrays.asList(one.getAbsolutePath(), two.getAbsolutePath()), rows);
	}

	@Test
	public void exportSnapshotsStopsAtAnEntryThatIsNoPictureOrLeavesTheFolder() throws Exception {
		// Valid base64 whose bytes are not an image, so the failure comes from decoding the
		// picture rather than from parsing base64.
		String notAPicture = Base64.encodeToString("not a picture".getBytes(), Base64.NO_WRAP);
		String args = new JSONArray().put(new JSONArray().put(snapshot("kept.jpg", jpeg(Color.RED))).put(snapshot("bad.jpg", notAPicture))
				.put(snapshot("after.jpg", jpeg(Color.RED)))).toString();
		page.exec("SnapshotGalleryPlugin", "exportSnapshots", "bad", args);
		assertEquals(Page.result("bad", "ERROR", "\"Snapshots export failed\""), page.awaitResult("bad"));
		// The entry before the bad one stays written, while the bad one and the one after it are
		// not: the export stops at the first failing entry instead of skipping it.
		assertTrue(new File(pictures, "StyxMobile/kept.jpg").exists());
		assertFalse(new File(pictures, "StyxMobile/bad.jpg").exists());
		assertFalse(new File(pictures, "StyxMobile/after.jpg").exists());

		// A name that climbs out of StyxMobile with "../" would land directly in Pictures; the
		// call must fail and write nothing there.
		page.exec("SnapshotGalleryPlugin", "exportSnapshots", "escape", new JSONArray().put(new JSONArray().put(snapshot("../escape.jpg", jpeg(Color.RED)))).toString());
		assertEquals(Page.result("escape", "ERROR", "\"Snapshots export failed\""), page.awaitResult("escape"));
		assertFalse(new File(pictures, "escape.jpg").exists());
	}

	@Test
	public void emailSnapshotsAttachesTheWrittenFilesAndSkipsNamesOutsideStorage() throws Exception {
		String args = new JSONArray().put(new JSONArray().put(snapshot("mail.jpg", jpeg(Color.GREEN))).put(snapshot("../x.jpg", jpeg(Color.GREEN)))).toString();
		page.exec("SnapshotGalleryPlugin", "emailSnapshots", "mail", args);
		assertEquals(Page.result("mail", "OK", "\"Mail was sent successfully!\""), page.awaitResult("mail"));

		// Emailed snapshots are written straight into the external storage root, not into
		// Pictures.
		File storage = Environment.getExternalStorageDirectory();
		Intent chooser = shadowOf(page.app).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
		ArrayList<Uri> attached = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		// Only mail.jpg is attached. Unlike in exportSnapshots, the escaping entry is dropped here
		// without turning the call into an error.
		assertEquals(Arrays.asList(Uri.fromFile(new File(storage, "mail.jpg"))), attached);
		assertTrue(new File(storage, "mail.jpg").length() > 0);
		assertFalse(new File(storage.getParentFile(), "x.jpg").exists());
	}

	@Test
	public void anUnknownActionIsAnError() {
		page.exec("SnapshotGalleryPlugin", "print", "bad", "[]");
		// The gallery plugin's error names the unknown action.
		assertEquals(Page.result("bad", "ERROR", "\"Invalid method print\""), page.awaitResult("bad"));
	}

	/**
	 * Builds one snapshot entry in the shape both actions read.
	 */
	private static JSONObject snapshot(String fileName, String image) throws Exception {
		return new JSONObject().put("fileName", fileName).put("image", image);
	}

	/**
	 * A solid colour at JPEG quality 90, base64 without line breaks so it fits inside a JSON
	 * string as one token.
	 */
	private static String jpeg(int color) {
		Bitmap bitmap = Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
	}
}
