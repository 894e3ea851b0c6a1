/*
 * Robolectric tests that drive ImagePicker through the system screens it starts. Each test reads
 * the intent the activity launched for a result, plays the camera, gallery, crop or permission
 * dialog by answering with receiveResult, and then checks the uploadPhoto events that reached the
 * scripts. A fake provider serves the media store's images table, and the bridge stub logs each
 * script under CocosBridge, which events() parses back to JSON. start must run first in every
 * test.
 */
package com.cocos.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ImagePickerTest {
    private static final String READ = Manifest.permission.READ_EXTERNAL_STORAGE;
    private static final String WRITE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

    private AppActivity activity;
    private ShadowActivity shadowActivity;

    /** The media store's images table: a row's id is its index + 1. */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * Static so that tests can inspect the rows ImagePicker inserts; onCreate clears it and
         * start builds a new provider each time, so every test begins with an empty table.
         */
        static final List<String> paths = new ArrayList<>();

        @Override
        public boolean onCreate() {
            paths.clear();
            return true;
        }

        /**
         * Serves two lookups: with selection args it matches rows whose path equals args[0],
         * otherwise it matches the id at the end of the URI. The first projection column decides
         * whether the id or the path is returned. Example: with paths [a.jpg], a search for a.jpg
         * yields one row holding 1.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(projection);
            for (int id = 1; id <= paths.size(); id++) {
                String path = paths.get(id - 1);
                if (args != null ? path.equals(args[0]) : ContentUris.parseId(uri) == id) {
                    cursor.addRow(new Object[]{projection[0].equals(MediaStore.Images.Media._ID) ? id : path});
                }
            }
            return cursor;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Rows are only appended, so a new row's id is the list size: the first insert returns
            // .../images/media/1.
            paths.add(values.getAsString(MediaStore.Images.Media.DATA));
            return ContentUris.withAppendedId(uri, paths.size());
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * Grants the given permissions, registers the fake media store under the real MediaStore
     * authority, then creates and resumes AppActivity. With nothing granted, onCreate's storage
     * request is answered as denied at once, so the next started activity a test reads is its own.
     */
    private void start(String... granted) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(granted);
        Robolectric.buildContentProvider(MediaStoreProvider.class).create(MediaStore.AUTHORITY);
        activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        shadowActivity = shadowOf(activity);
        if (granted.length == 0) {
            answerPermissions(PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED);
        }
    }

    /** Answers the activity's pending permission request as the system's dialog does. */
    private void answerPermissions(int... results) {
        // The request arrives as an intent started for a result. The results are positional:
        // results[0] answers READ and results[1] WRITE. The assert also pins the order in which
        // the names are asked.
        IntentForResult request = shadowActivity.getNextStartedActivityForResult();
        String[] names = request.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        assertArrayEquals(new String[]{READ, WRITE}, names);
        shadowActivity.receiveResult(request.intent, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
    }

    /**
     * Zero bytes of a given size: only the file's length is compared later, never its content.
     */
    private static File image(File file, int size) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[size]);
        return file;
    }

    /** The uploadPhoto events that reached the game's scripts, each as its JSON. */
    private static List<JSONObject> events() throws Exception {
        List<JSONObject> events = new ArrayList<>();
        // Any log under the tag that isn't an uploadPhoto call fails the assertion. The JSON sits
        // between the quoted prefix and the closing "')", and its escaped backslashes are halved
        // before parsing.
        String prefix = "cc.director.emit('uploadPhoto', '";
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("CocosBridge")) {
            assertTrue(item.msg.startsWith(prefix) && item.msg.endsWith("')"));
            String json = item.msg.substring(prefix.length(), item.msg.length() - 2).replace("\\\\", "\\");
            events.add(new JSONObject(json));
        }
        return events;
    }

    /**
     * The data field must be empty in every event checked here.
     */
    private static void assertEvent(File file, JSONObject event) throws Exception {
        assertEquals(file.getPath(), event.getString("path"));
        assertEquals(file.length(), event.getLong("size"));
        assertEquals("", event.getString("data"));
    }

    /** Answers the crop that was just started by writing its output file, named in the answer or with no intent. */
    private File finishCrop(int width, int height, boolean named) throws Exception {
        // The 77-byte output differs from every source file's size, so an event that reports the
        // uncropped file fails assertEvent.
        IntentForResult crop = shadowActivity.getNextStartedActivityForResult();
        assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
        assertEquals(ImagePicker.PHOTORESOULT, crop.requestCode);
        assertEquals(width, crop.intent.getIntExtra("outputX", 0));
        assertEquals(height, crop.intent.getIntExtra("outputY", 0));
        // The output URI's path is taken as a filesystem path, which is where the crop's file is
        // written.
        Uri output = crop.intent.getParcelableExtra("output");
        File cropped = image(new File(output.getPath()), 77);
        shadowActivity.receiveResult(crop.intent, Activity.RESULT_OK, named ? new Intent().setData(output) : null);
        return cropped;
    }

    @Test
    public void openCameraCropsThePhotoAndSendsIt() throws Exception {
        start();
        ImagePicker.openCamera(200, 100, 80);
        IntentForResult camera = shadowActivity.getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // A file URI may not leave the app from Android 7 on: the camera writes through the app's provider.
        Uri photo = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("com.cocos.game.provider", photo.getAuthority());
        // Plays the camera: it writes 300 bytes through the content URI, which the FileProvider
        // stub maps to the file at the URI's path.
        try (OutputStream out = activity.getContentResolver().openOutputStream(photo)) {
            out.write(new byte[300]);
        }

        // A camera that writes to EXTRA_OUTPUT may answer with no intent.
        shadowActivity.receiveResult(camera.intent, Activity.RESULT_OK, null);
        // Peek, not get, leaves the crop request queued for finishCrop.
        Intent crop = shadowActivity.peekNextStartedActivityForResult().intent;
        assertEquals(photo, crop.getData());
        // The crop app must be allowed to read the provider URI that the camera wrote.
        assertTrue((crop.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // The crop answers with no intent: its output file is the result.
        File cropped = finishCrop(200, 100, false);

        List<JSONObject> events = events();
        // One event, for the 77-byte cropped file, not the 300-byte photo.
        assertEquals(1, events.size());
        assertEvent(cropped, events.get(0));
    }

    @Test
    public void openPhotoAsksForPermissionThenPicksAndCrops() throws Exception {
        start();
        // With nothing granted, openPhoto asks for both permissions first and opens the gallery
        // only after both are granted.
        ImagePicker.openPhoto(64, 32, 90, true);
        answerPermissions(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED);
        IntentForResult pick = shadowActivity.getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        // PHOTOZOOM marks a pick that is to be cropped; see the no-zoom test, which gets
        // PHOTORESOULT instead.
        assertEquals(ImagePicker.PHOTOZOOM, pick.requestCode);

        // getImageContentUri inserts the file into the fake media store, so the picked URI can be
        // resolved back to the file's path.
        Uri picked = ImagePicker.getImageContentUri(activity, image(new File(activity.getFilesDir(), "p.jpg"), 10));
        shadowActivity.receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
        // The crop starts from the picked URI itself.
        assertEquals(picked, shadowActivity.peekNextStartedActivityForResult().intent.getData());
        File cropped = finishCrop(64, 32, true);
        assertEquals(1, events().size());
        assertEvent(cropped, events().get(0));
    }

    @Test
    public void openPhotoWithoutZoomSendsThePickedFile() throws Exception {
        // Both permissions are held up front, so no request comes before the gallery intent.
        start(READ, WRITE);
        ImagePicker.openPhoto(64, 64, 90, false);
        IntentForResult pick = shadowActivity.getNextStartedActivityForResult();
        // Without zoom, the pick uses the crop's result code, so its answer is handled as a final
        // result and the event names the picked 1234-byte file.
        assertEquals(ImagePicker.PHOTORESOULT, pick.requestCode);

        File file = image(new File(activity.getFilesDir(), "picked.jpg"), 1234);
        Uri picked = ImagePicker.getImageContentUri(activity, file);
        shadowActivity.receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));

        assertEquals(1, events().size());
        assertEvent(file, events().get(0));
    }

    @Test
    public void refusedPermissionCancelAndMissingUriSendNoEvent() throws Exception {
        start();
        ImagePicker.openPhoto(64, 64, 90, false);
        // Read denied and write granted: one refusal is enough to show the toast and start
        // nothing.
        answerPermissions(PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED);
        assertEquals("No permission to access the photo gallery", ShadowToast.getTextOfLatestToast());
        assertNull(shadowActivity.getNextStartedActivityForResult());

        // openCamera starts the camera even though storage was refused; a cancelled camera starts
        // no crop.
        ImagePicker.openCamera(64, 64, 90);
        shadowActivity.receiveResult(shadowActivity.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertNull(shadowActivity.getNextStartedActivityForResult());

        // With both permissions now held, a pick answered by an intent without data shows the read
        // failure.
        shadowOf(activity.getApplication()).grantPermissions(READ, WRITE);
        ImagePicker.openPhoto(64, 64, 90, false);
        shadowActivity.receiveResult(shadowActivity.getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent());
        assertEquals("Read picture data failed", ShadowToast.getTextOfLatestToast());
        // None of the three paths above sent an event.
        assertEquals(0, events().size());
    }

    @Test
    public void applyStoragePermissionAsksOnlyForWhatIsMissing() {
        // Only the missing WRITE is asked for when READ is already held.
        start(READ);
        assertArrayEquals(new String[]{WRITE}, shadowActivity.getLastRequestedPermission().requestedPermissions);

        // A second start in the same test builds a new activity; with both permissions held it
        // makes no request at all.
        start(READ, WRITE);
        assertNull(shadowActivity.getLastRequestedPermission());
    }

    @Test
    public void getImageContentUri() throws Exception {
        start();
        File file = image(new File(activity.getFilesDir(), "a.jpg"), 5);
        Uri row = ImagePicker.getImageContentUri(activity, file);
        // Id 1, because start gave the provider an empty table.
        assertEquals(Uri.parse("content://media/external/images/media/1"), row);
        // The second lookup finds the existing row by path instead of inserting again, so the
        // table keeps one row.
        assertEquals(row, ImagePicker.getImageContentUri(activity, file));
        assertEquals(1, MediaStoreProvider.paths.size());
        // A file that doesn't exist gives null.
        assertNull(ImagePicker.getImageContentUri(activity, new File(activity.getFilesDir(), "missing.jpg")));
    }
}
