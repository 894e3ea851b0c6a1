/*
 * Static helpers the game calls for platform tasks: screen orientation, store pages, messaging
 * apps, clipboard, a simple dialog, reading channel data from the installed APK, and zip
 * extraction. init must run first, because most helpers go through the stored activity. unzipFile
 * checks that each entry stays inside the target folder, then relies on getRealFileName to build
 * the output path and create its parent directories.
 */
package com.cocos.game;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import com.cocos.game.walle.ChannelReader;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ToolsUtil {
    /**
     * Set by init; helpers that use it fail with a null pointer before then.
     */
    private static AppActivity _activity;

    /**
     * Reads two bytes at mstart as a little-endian short, so bytes 0x34, 0x12 give 0x1234 (4660).
     * mstart + 1 must lie inside the array.
     */
    static private short bytes2Short(byte[] b, int mstart) {
        ByteBuffer buffer = ByteBuffer.allocate(2);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        buffer.put(b[mstart]);
        buffer.put(b[mstart + 1]);
        return buffer.getShort(0);
    }

    /**
     * Sensor variants let the device turn between the two portrait, or the two landscape,
     * orientations.
     */
    public static void changeOrientationH(boolean portrait) {
        if (portrait) {
            Log.d("changeOrientationH", "SCREEN_ORIENTATION_SENSOR_PORTRAIT");
            _activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        } else {
            _activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }
    }

    /**
     * After backslashes become slashes, every part except the last becomes a directory under
     * baseDir. For example, baseDir /out and a\b/c.txt give /out/a/b/c.txt after creating
     * /out/a/b. A name with no separator goes directly under baseDir and creates no directory.
     */
    public static File getRealFileName(String baseDir, String absFileName) {
        String normalized = absFileName.replace("\\", "/");
        String[] dirs = normalized.split("/");
        File ret = new File(baseDir);
        if (dirs.length > 1) {
            for (int i = 0; i < dirs.length - 1; i++) {
                ret = new File(ret, dirs[i]);
            }

            if (!ret.exists())
                ret.mkdirs();

            ret = new File(ret, dirs[dirs.length - 1]);
            return ret;
        }
        ret = new File(ret, normalized);
        return ret;
    }

    public static void init(AppActivity activity) {
        _activity = activity;
    }

    public static void openChatToTelegram(String userName) {
        Log.d("Telegram", "userName: " + userName);
        try {
            PackageManager pm = _activity.getPackageManager();
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("tg://resolve?domain=" + userName));
            if (pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).size() > 0) {
                _activity.startActivity(intent);
            } else {
                Log.d("Telegram", "Telegram not installed");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static void openMarket(String packagename) {
        Log.d("ToolsUtil", "packagename:" + packagename);
        // An empty name opens this app's own listing.
        if (packagename.isEmpty()) {
            packagename = _activity.getPackageName();
        }

        try {
            _activity.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + packagename)));
        } catch (ActivityNotFoundException e) {
            Log.d("ToolsUtil", "market not found, packagename:" + packagename);
            _activity.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id="
                            + packagename)));
        }
    }

    public static String readApkComment() {
        Context context = _activity.getApplicationContext();
        String apk_path = context.getPackageCodePath();
        Log.d("ApkComment", "apk_path:"+apk_path);
        // Passes the installed APK file to ChannelReader.getRaw and returns the result unchanged.
        String raw = ChannelReader.getRaw(new File(apk_path));
        Log.d("ApkComment", "Raw:"+raw);
        return raw;
    }

    public static String readFromClipboard() {
        Context context = _activity.getApplicationContext();
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // Returns the first clip item coerced to text, or an empty string when there is no clip or
        // it has no items.
        if (clipboard.hasPrimaryClip()) {
            ClipData clipData = clipboard.getPrimaryClip();
            if (clipData != null && clipData.getItemCount() > 0) {
                return clipData.getItemAt(0).coerceToText(context).toString();
            }
        }
        return "";
    }

    public static void shareMessageToTelegram(String sendMsg) {
        Log.d("Telegram", "try share message: " + sendMsg);
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        // Bound to that package, so no chooser appears. If the package is missing, startActivity
        // throws and a toast is posted on the UI thread.
        intent.setPackage("org.telegram.messenger");
        intent.putExtra(Intent.EXTRA_TEXT, sendMsg);
        try {
            _activity.startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            Log.d("Telegram", "Telegram not installed");
            _activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(_activity, "It seems that Telegram application is not installed on your phone.", Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    public static void shareMessageToWhatsapp(String sendMsg) {
        Log.d("Whatsapp", "try share message: " + sendMsg);
        try {
            PackageManager pm = _activity.getPackageManager();
            Intent waIntent = new Intent(Intent.ACTION_VIEW);

            // The message is URL-encoded into the text parameter, so hi there becomes hi+there.
            String text = "https://api.whatsapp.com/send?text=" + URLEncoder.encode(sendMsg, "UTF-8");
            waIntent.setPackage("com.whatsapp");
            waIntent.setData(Uri.parse(text));

            // Checking resolution first turns a missing app into a toast instead of an exception.
            if (waIntent.resolveActivity(pm) != null) {
                _activity.startActivity(waIntent);
            } else {
                Log.d("Whatsapp", "Whatsapp not installed");
                _activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(_activity, "It seems that WhatsApp application is not installed on your phone.", Toast.LENGTH_LONG).show();
                    }
                });
            }
        } catch (Exception e) {
            Log.e("Whatsapp", e.toString());
            e.printStackTrace();
        }
    }

    public static void showTextDialog(final String message) {
        // Posted to the UI thread, so callers on other threads, such as the game thread, can use
        // it.
        _activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(_activity);
                builder
                        .setMessage(message)
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        });
                AlertDialog alertDialog = builder.create();
                alertDialog.show();
            }
        });
    }

    /**
     * Extracts every entry into folderPath, then deletes the zip. Any exception logs a failure and
     * leaves the zip and the files written so far in place.
     */
    public static void unzipFile(String zipFile, String folderPath) {
        Log.d("unzipFile", "zipFile=" + zipFile + ",folderPath=" + folderPath);
        try (ZipFile zfile = new ZipFile(zipFile)) {
            Enumeration zList = zfile.entries();
            ZipEntry ze = null;
            final int BUFF_SIZE = 1024 * 1024;
            byte[] buf = new byte[BUFF_SIZE];
            // An entry counts as inside only if its canonical path starts with this prefix, so
            // ../x, or a sibling folder such as out2 next to out, is skipped.
            String baseCanonical = new File(folderPath).getCanonicalPath() + File.separator;
            while (zList.hasMoreElements()) {
                ze = (ZipEntry) zList.nextElement();
                if (ze.isDirectory()) {
                    // Plain concatenation, so folderPath needs a trailing separator here. Without
                    // one, dir/ under out becomes outdir and is skipped, though its files still
                    // get parents from getRealFileName.
                    String dirstr = folderPath + ze.getName();
                    File f = new File(dirstr);
                    // 跳过会写到目标目录之外的条目
                    if (!f.getCanonicalPath().startsWith(baseCanonical)) {
                        continue;
                    }
                    // mkdir makes only the last level; missing parents are created when a file
                    // inside is written.
                    f.mkdir();
                    continue;
                }
                // 跳过会写到目标目录之外的条目
                File target = new File(folderPath, ze.getName().replace("\\", "/"));
                if (!target.getCanonicalPath().startsWith(baseCanonical)) {
                    continue;
                }
                // getRealFileName creates the parent directories before the stream opens.
                File fileTmp = getRealFileName(folderPath, ze.getName());
                OutputStream os = new FileOutputStream(fileTmp);
                os = new BufferedOutputStream(os);

                InputStream is = new BufferedInputStream(zfile.getInputStream(ze));
                int readLen = 0;
                try {
                    while ((readLen = is.read(buf, 0, 1024)) != -1) {
                        os.write(buf, 0, readLen);
                    }
                } finally {
                    // Both streams close even when copying fails, and the exception still reaches
                    // the outer catch.
                    is.close();
                    os.close();
                }
            }
            zfile.close();

            File fileUnzip = new File(zipFile);
            // Reached only after every entry was handled without an exception.
            fileUnzip.delete();
            Log.d("unzipFile", "解压成功");

        } catch (Exception e) {
            e.printStackTrace();
            Log.d("unzipFile", "解压失败");
        }
    }


    public static void write2Clipboard( String InputText)
    {
        // Replaces the primary clip with plain text under the label "label".
        ClipboardManager cmb = (ClipboardManager)_activity.getApplicationContext().getSystemService(Context.CLIPBOARD_SERVICE);
        cmb.setPrimaryClip(ClipData.newPlainText("label",InputText));
    }
}
