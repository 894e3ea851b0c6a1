/*
 * Robolectric tests for ToolsUtil's static helpers, each run against a fresh AppActivity that
 * ToolsUtil is bound to in onCreate. Activities the helpers start are read back from the shadow
 * activity. With checkActivities on, a start succeeds only for intents registered through install,
 * so each sharing or opening helper is checked both without the target app (a toast, or nothing
 * started) and with it. Other tests cover orientation, the channel read from the APK, the
 * clipboard, a dialog and unzipping.
 */
package com.cocos.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class ToolsUtilTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private AppActivity activity;
    private ShadowActivity shadowActivity;

    @Before
    public void start() {
        activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        shadowActivity = shadowOf(activity);
        shadowActivity.getNextStartedActivity(); // the storage permission request from onCreate
        // Starting an intent that no installed app handles throws, as on a device.
        shadowOf(activity.getApplication()).checkActivities(true);
    }

    /**
     * Registers a fake app that resolves an intent like this one, so that the package manager's
     * lookup and the start both succeed; the package and class names are arbitrary.
     */
    private void install(Intent intent) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "some.app";
        info.activityInfo.name = "some.app.Main";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(intent, info);
    }

    @Test
    public void changeOrientationH() {
        // true requests sensor portrait and false sensor landscape.
        ToolsUtil.changeOrientationH(true);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, activity.getRequestedOrientation());
        ToolsUtil.changeOrientationH(false);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
    }

    @Test
    public void openChatToTelegramOnlyWhenInstalled() {
        // With no app for the tg: link, the helper starts nothing and doesn't throw.
        ToolsUtil.openChatToTelegram("someone");
        assertNull(shadowActivity.getNextStartedActivity());

        install(new Intent(Intent.ACTION_VIEW, Uri.parse("tg://resolve?domain=someone")));
        ToolsUtil.openChatToTelegram("someone");
        assertEquals("tg://resolve?domain=someone", shadowActivity.getNextStartedActivity().getDataString());
    }

    @Test
    public void openMarketFallsBackToWebAndDefaultsToOwnPage() {
        // The market: URI is used when an app resolves it.
        install(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.other")));
        ToolsUtil.openMarket("com.other");
        assertEquals("market://details?id=com.other", shadowActivity.getNextStartedActivity().getDataString());

        // Only the web page resolves here, so the helper falls back to https, and an empty package
        // name is replaced by the app's own, com.cocos.game.
        install(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.cocos.game")));
        ToolsUtil.openMarket("");
        assertEquals("https://play.google.com/store/apps/details?id=com.cocos.game",
                shadowActivity.getNextStartedActivity().getDataString());
    }

    @Test
    public void readApkCommentReadsTheChannel() throws Exception {
        // The APK has no signing block yet, so the read gives null.
        assertNull(ToolsUtil.readApkComment());

        // The APK the app reads is rewritten in place and restored in finally, so that later tests
        // see it unchanged.
        File apk = new File(activity.getPackageCodePath());
        byte[] original = Files.readAllBytes(apk.toPath());
        try {
            writeChannel(apk, original, "{\"channel\":\"store_1\"}");
            assertEquals("{\"channel\":\"store_1\"}", ToolsUtil.readApkComment());
        } finally {
            Files.write(apk.toPath(), original);
        }
    }

    /** Writes the channel as the packaging tool does: a signing block before the central directory. */
    private static void writeChannel(File apk, byte[] zip, String channel) throws Exception {
        byte[] value = channel.getBytes(StandardCharsets.UTF_8);
        // Counts every byte after the leading size: a 16-byte signature pair, the channel pair (8
        // + 4 + value), the trailing size copy (8) and the magic (16). With the 21-byte value that
        // is 73, and the buffer is 81 with the leading size included.
        long size = 16 + 8 + 4 + value.length + 8 + 16;
        ByteBuffer block = ByteBuffer.allocate((int) size + 8).order(ByteOrder.LITTLE_ENDIAN);
        block.putLong(size).putLong(8).putInt(0x7109871a).putInt(0); // a signature pair comes first
        // The signature pair's length of 8 covers its ID and a 4-byte zero value, so the reader
        // must skip a whole pair before reaching the channel.
        block.putLong(4 + value.length).putInt(0x71777777).put(value).putLong(size);
        block.put("APK Sig Block 42".getBytes(StandardCharsets.US_ASCII));
        // Views the last 22 bytes as the End of Central Directory record, which holds only for a
        // zip without a comment; the slice shares zip's array, so the putInt below changes zip
        // itself.
        ByteBuffer eocd = ByteBuffer.wrap(zip, zip.length - 22, 22).slice().order(ByteOrder.LITTLE_ENDIAN);
        int cdOffset = eocd.getInt(16);
        // The central directory moves up by the block's 81 bytes, so its recorded offset grows by
        // the same amount and ChannelReader finds the footer just below the new offset.
        eocd.putInt(16, cdOffset + block.capacity());
        try (FileOutputStream out = new FileOutputStream(apk)) {
            // Order on disk: the entries, the block, then the central directory and the updated
            // record.
            out.write(zip, 0, cdOffset);
            out.write(block.array());
            out.write(zip, cdOffset, zip.length - cdOffset);
        }
    }

    @Test
    public void clipboardRoundTripAndEmpty() {
        // An empty clipboard reads as "", not null.
        assertEquals("", ToolsUtil.readFromClipboard());
        ToolsUtil.write2Clipboard("invite 42");
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("invite 42", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        clipboard.setPrimaryClip(ClipData.newPlainText("label", "pasted"));
        assertEquals("pasted", ToolsUtil.readFromClipboard());
    }

    @Test
    public void shareMessageToTelegram() {
        // Without Telegram, only a toast is shown.
        ToolsUtil.shareMessageToTelegram("hi");
        assertEquals("It seems that Telegram application is not installed on your phone.", ShadowToast.getTextOfLatestToast());

        // The helper's share intent is plain-text ACTION_SEND aimed at org.telegram.messenger, so
        // install registers that same intent.
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").setPackage("org.telegram.messenger");
        install(send);
        ToolsUtil.shareMessageToTelegram("hi");
        Intent started = shadowActivity.getNextStartedActivity();
        assertEquals("org.telegram.messenger", started.getPackage());
        assertEquals("hi", started.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void shareMessageToWhatsapp() {
        // Without WhatsApp, a toast is shown and nothing is started.
        ToolsUtil.shareMessageToWhatsapp("a b&c");
        assertEquals("It seems that WhatsApp application is not installed on your phone.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowActivity.getNextStartedActivity());

        // The text is form-encoded into the query: the space becomes + and & becomes %26, so "a
        // b&c" gives text=a+b%26c.
        Uri uri = Uri.parse("https://api.whatsapp.com/send?text=a+b%26c");
        install(new Intent(Intent.ACTION_VIEW, uri).setPackage("com.whatsapp"));
        ToolsUtil.shareMessageToWhatsapp("a b&c");
        assertEquals(uri, shadowActivity.getNextStartedActivity().getData());
    }

    @Test
    public void showTextDialogAndDismiss() {
        ToolsUtil.showTextDialog("Saved");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Saved", shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper lets the messages posted by the click run before the dialog is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void unzipFileWithNestedFoldersSkipsEscapingEntries() throws Exception {
        File zip = tmp.newFile("update.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // Covers folder entries, a nested file, a backslash-separated name, a top-level file,
            // and a file and a folder that climb out with ../.
            String[] names = {"res/", "res/img/", "res/img/a.png", "lib\\b.so", "top.txt", "../evil.txt", "../evil/"};
            for (String name : names) {
                out.putNextEntry(new ZipEntry(name));
                if (!name.endsWith("/")) {
                    out.write(name.getBytes(StandardCharsets.UTF_8));
                }
                out.closeEntry();
            }
        }
        File target = tmp.newFolder("out");

        // The target folder is passed with a trailing separator.
        ToolsUtil.unzipFile(zip.getPath(), target.getPath() + File.separator);

        assertArrayEquals("res/img/a.png".getBytes(StandardCharsets.UTF_8), Files.readAllBytes(new File(target, "res/img/a.png").toPath()));
        // A backslash in an entry name acts as a folder separator: lib\b.so is written to
        // lib/b.so.
        assertEquals("lib\\b.so", new String(Files.readAllBytes(new File(target, "lib/b.so").toPath()), StandardCharsets.UTF_8));
        assertTrue(new File(target, "top.txt").isFile());
        // Nothing may be written into the folder above the target.
        assertFalse(new File(tmp.getRoot(), "evil.txt").exists());
        assertFalse(new File(tmp.getRoot(), "evil").exists());
        // The archive itself is deleted once it has been unpacked.
        assertFalse(zip.exists());
    }
}
