/*
 * Lets the game take a photo with the camera or pick one from the gallery, optionally passes it
 * through the system crop screen, and reports the file path and size to JavaScript as an
 * uploadPhoto event. All state is static and shared. init must run first to store the activity and
 * the crop file name, and the open methods store the target size and zoom flag that later steps
 * read. The host activity must forward its permission and activity results here. The request code
 * of each started activity picks the next step in onActivityResult, and startGetBitmap finishes by
 * resolving a path and handing JSON to sendCloseGamera.
 */
package com.cocos.game;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.cocos.lib.CocosHelper;
import com.cocos.lib.CocosJavascriptJavaBridge;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ImagePicker {

    /**
     * Request codes for startActivityForResult. PHOTOHRAPH and PHOTOZOOM lead to the crop screen,
     * and PHOTORESOULT leads to reading the finished image.
     */
    public static final int NONE = 0;
    public static final int PHOTOHRAPH = 1;// 拍照
    public static final int PHOTOZOOM = 2; // 相册选图后裁剪
    public static final int PHOTORESOULT = 3;// 结果

    public static final String IMAGE_UNSPECIFIED = "image/*";

    /**
     * Set by init. Most methods start activities or show toasts through it, so calling them before
     * init fails on a null activity.
     */
    private static AppActivity activity;

    // 裁剪结果的临时文件名
    private static String tempImg;
    // 拍照保存的临时文件
    private static File tempFile;
    /**
     * File URI the crop screen was told to write to. startGetBitmap falls back to it when the
     * result carries no URI, and clears it after each report.
     */
    private static Uri cropImgUri;
    //裁剪后保存到图片的宽度
    private static int mScreenWidth = 128;
    //裁剪后保存到图片的高度
    private static int mScreenHeight = 128;

    private static int mScreenQuality = 75;

    // 请求系统相册回调ID
    private static final int REQUEST_CODE_CAMERA = 1001;
    /**
     * Code for applyStoragePermission's request. onRequestPermissionsResult only logs it, so a
     * grant here starts nothing.
     */
    private static final int REQUEST_CODE_STORAGE = 1002;

    private static boolean bZoom;

    private static ImagePicker instance = null;

    /**
     * Creates the instance on first use. All fields are static, so the instance only gives access
     * to the non-static methods.
     */
    public static ImagePicker getInstance() {
        if (instance == null) {
            instance = new ImagePicker();
        }
        return instance;
    }

    //打开相机拍照
    public static void openCamera(int screenWidth,int screenHeight,int quality) {
        System.out.println("使用相机 ---- ");

        // Stored for startPhotoZoom, because the camera path always goes through the crop screen,
        // whatever bZoom holds.
        mScreenWidth = screenWidth;
        mScreenHeight = screenHeight;
        mScreenQuality = quality;

        // 拍照结果保存到外部存储根目录下的临时文件
        tempFile = new File(Environment.getExternalStorageDirectory().getPath(), System.currentTimeMillis() + ".jpg");
        // 启动系统相机
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The camera writes the full image to tempFile. The PHOTOHRAPH branch reads tempFile, not
        // the returned intent. From 7.0 on a file URI may not leave the app, so tempFile is shared
        // through the FileProvider.
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, getShareUri(tempFile));

        // The result returns as PHOTOHRAPH, and onActivityResult then reopens tempFile for
        // cropping.
        activity.startActivityForResult(cameraIntent, PHOTOHRAPH);
    }

    //从相册选择照片
    public static void openPhoto(int screenWidth,int screenHeight,int quality,boolean zoom) {

        System.out.println("打开相册 ---- zoom:"+zoom+",mScreenWidth:"+mScreenWidth+",mScreenHeight:"+mScreenHeight);

        mScreenWidth = screenWidth;
        mScreenHeight = screenHeight;
        mScreenQuality = quality;

        // Stored before the permission check, since StartPickupPicture may run later from the
        // permission callback and reads it then.
        bZoom = zoom;

        Context appContext = activity.getApplicationContext();

        //检测是否有读写权限，没有权限就申请
        String[] permissions = new String[]{
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        };

        // Collects only the permissions not yet granted. With both granted the list is empty and
        // the gallery opens at once.
        List<String> mPermissionList = new ArrayList<>();
        for (int i = 0; i < permissions.length; i++) {
            String permissionName = permissions[i];
            boolean bPassed = ContextCompat.checkSelfPermission(appContext, permissionName) == PackageManager.PERMISSION_GRANTED;
            if (!bPassed) {
                Log.i("pickImg", "需要申请授权:"+permissionName);
                mPermissionList.add(permissionName);
            }
        }
        if (mPermissionList.size() == 0) {//如果没有未授权权限,直接打开相册
            Log.i("pickImg", "已经授权过所有权限");
            ImagePicker.getInstance().StartPickupPicture();
        } else {
            //未授权，申请权限打开相册
            String[] permissionsStr = mPermissionList.toArray(new String[mPermissionList.size()]);
            // This storage request reuses REQUEST_CODE_CAMERA, which onRequestPermissionsResult
            // maps back to StartPickupPicture.
            ActivityCompat.requestPermissions(ImagePicker.activity, permissionsStr, REQUEST_CODE_CAMERA);
        }

    }

    //挑选照片
    private void StartPickupPicture() {

        // The request code carries bZoom: PHOTOZOOM sends the pick through cropping, and
        // PHOTORESOULT reports it directly.
        Intent intent_album =  new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent_album.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, IMAGE_UNSPECIFIED);

        ImagePicker.activity.startActivityForResult(intent_album, bZoom?PHOTOZOOM:PHOTORESOULT);
    }

    //检测读写权限
    public void applyStoragePermission() {

        Log.d("pickImg", "xxxxxxxxxxxxxxxxxxxxx");
        //检测是否有读写权限，没有权限就申请
        Context appContext = activity.getApplicationContext();

        String[] permissions = new String[]{
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        };
        List<String> mPermissionList = new ArrayList<>();
        for (int i = 0; i < permissions.length; i++) {
            String permissionName = permissions[i];
            boolean bPassed = ContextCompat.checkSelfPermission(appContext, permissionName) == PackageManager.PERMISSION_GRANTED;
            if (!bPassed) {
                mPermissionList.add(permissionName);
            }
        }

        Log.d("pickImg", "xxxxxxxxxxxxxxxxxxxxx:"+mPermissionList.size());

        // The answer comes back under REQUEST_CODE_STORAGE.
        if (mPermissionList.size() != 0) {
            Log.d("pickImg", "开始申请仅限");
            //未授权，申请权限
            String[] permissionsStr = mPermissionList.toArray(new String[mPermissionList.size()]);
            ActivityCompat.requestPermissions(ImagePicker.activity, permissionsStr, REQUEST_CODE_STORAGE);
        }
    }

    public void init(AppActivity appActivity){
        activity = appActivity;
        String packageName = activity.getPackageName();
        // For example, package com.example.game gives com.example.game_temp_crop.jpg. Every crop
        // reuses this name, so each new crop overwrites the last.
        tempImg = packageName + "_temp_crop.jpg";
    }

    //检测权限回调
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissionNames, @NonNull int[] permissionStates) {
        switch (requestCode) {
            case REQUEST_CODE_CAMERA:
                // Empty results occur when the request is interrupted. Only the state of the first
                // requested permission decides the outcome.
                if(permissionStates.length==0||permissionStates[0]!=PackageManager.PERMISSION_GRANTED) {
                    Log.i("pickImg", "相册权限开启失败,"+permissionStates.toString());

                    // 用户不同意
                    Toast.makeText(ImagePicker.activity,"No permission to access the photo gallery",Toast.LENGTH_LONG).show();
                } else {
                    //用户同意，执行操作
                    Log.i("pickImg", "相册权限开启成功");
                    StartPickupPicture();
                }
                break;
            default:
                Log.i("pickImg", "权限开启成功,但未处理,权限ID:"+requestCode);
                break;
        }
    }

    // 获取文件信息
    public static long getFileSize(String path) {
        // File.length gives 0 for a missing file, so a vanished path is reported with size 0.
        return new File(path).length();
    }

    /**
     * Any result other than RESULT_OK returns silently, so JS gets no event when the user cancels.
     * Null data aborts PHOTOZOOM; a camera or crop given an output file may answer with none.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        System.out.println("回调 requestCode="+requestCode+",resultCode="+resultCode+",data="+data);
        if (resultCode != Activity.RESULT_OK) {
            return;
        }

        if (requestCode == PHOTORESOULT || requestCode == PHOTOHRAPH || requestCode == PHOTOZOOM)  {

            if(data==null && requestCode == PHOTOZOOM) {
                System.out.println("data=null,return");
                return;
            }

            Uri uri;
            // PHOTOHRAPH and PHOTOZOOM only find the source URI and go on to startPhotoZoom.
            // PHOTORESOULT, from a plain pick or from the crop screen, goes straight to
            // startGetBitmap, and null data is replaced with an empty intent so the lookup reaches
            // cropImgUri.
            if(requestCode == PHOTOHRAPH) {
                //拍照
                System.out.println("拍照 ---- ");
                // tempFile is static, so it must still hold the file set by the last openCamera.
                uri = getShareUri(tempFile);
            } else if(requestCode == PHOTOZOOM) {
                //读取相册
                System.out.println("读取相册图片 ---- ");
                uri = data.getData();
            } else if (requestCode == PHOTORESOULT) {
                // 处理结果
                startGetBitmap(data != null ? data : new Intent());
                return;
            } else {
                return;
            }

            // The crop output returns as PHOTORESOULT, so this method runs once more for the final
            // step.
            startPhotoZoom(uri);
        }
    }


    public void startGetBitmap(Intent data) {
        Log.i("getBitMap", "intent="+data.toString());

        // 获取结果
        Uri uri_temp = data.getData();
        System.out.println("开始读取图片 uri_temp="+uri_temp);

        // With no data URI, a non-null action string is parsed as the image URI.
        if(uri_temp==null && data.getAction()!=null) {
            // 尝试获取路径
            uri_temp = Uri.parse(data.getAction());
            System.out.println("uri_temp=null,try to get getAction，new uri_temp="+uri_temp);
        }

        // The last fallback is the file the crop screen was told to write, which covers a crop
        // that answers with empty data.
        if(uri_temp==null) {
            uri_temp = cropImgUri;
        }

        if (uri_temp == null) {
            // 读取调用失败
            Toast.makeText(ImagePicker.activity, "Read picture data failed", Toast.LENGTH_LONG).show();
            System.out.println("Read picture data failed uri_temp="+uri_temp);
            return;
        } else {
            // 获取到绝对路径
            Context mApplicationCtx = ImagePicker.activity.getApplicationContext();
            // This can yield null, for example for a content URI without a DATA column; the event
            // then carries an empty path and size 0.
            String photo_real_path = getRealFilePath(mApplicationCtx,uri_temp);

            long file_size = photo_real_path != null ? getFileSize(photo_real_path) : 0;
            System.out.println("图片大小:"+file_size);

            //返回结果
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("path",photo_real_path!=null?photo_real_path:"");
                jsonObject.put("size",file_size);
                jsonObject.put("data","");

            } catch (JSONException e) {
                Log.e("JSON",e.toString());
                cropImgUri = null;
            } finally {
                // Sent from finally, so the event goes out even if a put failed, carrying the
                // fields added so far; cropImgUri is cleared on both paths.
                sendCloseGamera("uploadPhoto",jsonObject.toString());
                cropImgUri = null;
            }
        }
    }

    public static String getRealFilePath(final Context context, final Uri uri ) {
        if ( null == uri ) return null;
        final String scheme = uri.getScheme();
        String data = null;
        if ( scheme == null )
            data = uri.getPath();
        else if ( ContentResolver.SCHEME_FILE.equals( scheme ) ) {
            data = uri.getPath();
        } else if ( ContentResolver.SCHEME_CONTENT.equals( scheme ) ) {
            Cursor cursor = context.getContentResolver().query( uri, new String[] { MediaStore.Images.ImageColumns.DATA }, null, null, null );
            if ( null != cursor ) {
                if ( cursor.moveToFirst() ) {
                    int index = cursor.getColumnIndex( MediaStore.Images.ImageColumns.DATA );
                    if ( index > -1 ) {
                        data = cursor.getString( index );
                    }
                }
                cursor.close();
            }
        }
        return data;
    }

    public static Uri getImageContentUri(Context context, File imageFile) {

        String filePath = imageFile.getAbsolutePath();
        Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[] { MediaStore.Images.Media._ID }, MediaStore.Images.Media.DATA + "=? ", new String[] { filePath }, null);
        if (cursor != null && cursor.moveToFirst()) {
            int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
            cursor.close();
            Uri baseUri = Uri.parse("content://media/external/images/media");
            return Uri.withAppendedPath(baseUri, "" + id);
        } else {
            if (cursor != null) cursor.close();
            if (imageFile.exists()) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.Media.DATA, filePath);
                return context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            } else {
                return null;
            }

        }
    }

    // 7.0及以上通过FileProvider共享文件，以下使用文件Uri
    private static Uri getShareUri(File file) {
        // The authority is the package name plus .provider, and the file must lie under a path
        // configured for that provider, or getUriForFile throws IllegalArgumentException.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return FileProvider.getUriForFile(activity, activity.getPackageName()+".provider", file);
        }
        return Uri.fromFile(file);
    }

    // 调用系统裁剪，结果保存到公共图片目录
    public void startPhotoZoom(Uri uri) {
        Log.i("pickImg", "in uri="+uri.toString());

        // Requires an installed activity that handles this action; otherwise
        // startActivityForResult throws ActivityNotFoundException.
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.putExtra("crop", "true"); //  裁剪信息
        // aspectX aspectY 是宽高的比例
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        //outputX，outputY是裁剪图片的宽高
        intent.putExtra("outputX", mScreenWidth);
        intent.putExtra("outputY", mScreenHeight);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        intent.putExtra("noFaceDetection", true);

        // No bitmap comes back in the intent; the image goes only to the output file.
        intent.putExtra("return-data", false);

        File save_path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        File out_file = new File(save_path, tempImg);
        Log.i("pickImg", "out_file="+out_file+",save_path:"+save_path);
        // A plain file URI on every API level, unlike getShareUri. It is kept so startGetBitmap
        // can find the output when the crop returns no URI.
        cropImgUri = Uri.fromFile(out_file);
        Log.i("pickImg", "out_uri:"+cropImgUri);
        intent.putExtra("output", cropImgUri);
        ImagePicker.activity.startActivityForResult(intent, PHOTORESOULT);
    }


    /**
     * Crops into the app's own external files directory, sharing that file through the
     * FileProvider on 7.0 and later. Each activity that handles the intent gets read and write
     * access to it, and the crop starts only if one resolves. Any exception, including a null
     * files directory, is logged and the crop is skipped.
     */
    private void crop(Uri uri) {
        try {
            Context appContext = activity.getApplicationContext();
            Intent intent = new Intent("com.android.camera.action.CROP");

            // 设置裁剪后保存到的临时文件
            File tempFile = new File(appContext.getExternalFilesDir(null).getPath(), tempImg);

            Log.i("pickImg", "out_file="+tempFile+",save_path:"+appContext.getExternalFilesDir(null));
            Uri out_uri = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // 如果是7.0及以上的系统使用FileProvider的方式创建一个Uri
                out_uri = FileProvider.getUriForFile(appContext, activity.getPackageName()+".provider", tempFile);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } else {
                // 7.0以下使用以前的方式创建Uri
                out_uri = Uri.fromFile(tempFile);
            }

            intent.putExtra(MediaStore.EXTRA_OUTPUT, out_uri);
            intent.setDataAndType(uri, "image/*");

            //下面这个crop = true是设置在开启的Intent中设置显示的VIEW可裁剪
            intent.putExtra("crop", "true");
            // aspectX aspectY 是宽高的比例，这里设置的是正方形
            intent.putExtra("aspectX", 1);
            intent.putExtra("aspectY", 1);

            //outputX outputY 是裁剪图片宽高
            intent.putExtra("outputX", mScreenWidth);
            intent.putExtra("outputY", mScreenHeight);
            intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
            intent.putExtra("noFaceDetection", true);
            intent.putExtra("return-data", false);

            intent.putExtra(MediaStore.EXTRA_OUTPUT, out_uri);
            Log.i("pickImg", "out_uri:"+out_uri);

            PackageManager packageManager = activity.getPackageManager();
            List<ResolveInfo> resInfoList = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            for (ResolveInfo resolveInfo : resInfoList) {
                String packageName = resolveInfo.activityInfo.packageName;
                // The output URI belongs to this app, so each crop app needs write access to fill
                // it.
                appContext.grantUriPermission(packageName, out_uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                Log.i("pickImg", "packageName:"+packageName);
            }

            if(intent.resolveActivity(packageManager)!=null) {
                // 打开裁剪Intent
                activity.startActivityForResult(intent, PHOTORESOULT);
            }

        }catch (Exception e){
            Log.w("pickImg", "Exception:"+e.getMessage().toString());
        }
    }

    /**
     * Grants read and write on uri to the first activity that handles intent, then pins intent to
     * it by clearing the action and setting the component. A package whose grant throws is
     * skipped. If none accepts, intent only gains the flags.
     */
    private void grantPermissionFix(Intent intent, Uri uri) {
        int flag = Intent.FLAG_GRANT_READ_URI_PERMISSION |
                Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
        intent.addFlags(flag);
        PackageManager packageManager = activity.getPackageManager();
        List<ResolveInfo> resInfoList = packageManager.queryIntentActivities(intent,PackageManager.MATCH_DEFAULT_ONLY);
        //此处获取一个能启动裁剪的程序信息（包名）进行赋值
        for (ResolveInfo resolveInfo : resInfoList) {
            String packageName = resolveInfo.activityInfo.packageName;
            Log.i("pickImg", "packageName:"+packageName);
            try {
                Context appContext = activity.getApplicationContext();
                appContext.grantUriPermission(packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            } catch (Exception e) {
                Log.e("pickImg", e.toString());
             continue;
            }
            intent.setAction(null);
            intent.setComponent(new ComponentName(resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name));
            break;
        }
    }

    /**
     *
     * @param fileName  文件名称
     * @param fileType  文件打开类型(未使用)
     * @param relativePath  文件相对路径(以Download作为根路径，拓展子目录)
     * @return  成功时返回文件Uri，失败时返回null
     */
    private static Uri insertFileIntoMediaStore(@NonNull String fileName, @Nullable String fileType, @NonNull String relativePath) {
        // RELATIVE_PATH and the Downloads collection exist only from API 29, so older systems get
        // null and nothing is inserted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return null;
        }
        Uri uri = null;
        ContentResolver resolver = activity.getApplicationContext().getContentResolver();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
        values.put(MediaStore.MediaColumns.MIME_TYPE, "application/vnd.android.package-archive");
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath);
        uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
        return uri;
    }


    //在游戏线程向JS层派发事件
    public void sendCloseGamera(String func,String param) {
        System.out.println("sendCloseGamera func="+func+",param="+param);
        // The script runs on the game thread, while callers such as onActivityResult run on the UI
        // thread.
        CocosHelper.runOnGameThread(new Runnable() {
            @Override
            public void run() {
                // For example, func uploadPhoto with param {"size":0} gives
                // cc.director.emit('uploadPhoto', '{"size":0}'), so listeners get the JSON as a
                // string.
                String functionStr = "cc.director.emit('" + escapeJs(func) + "', '" + escapeJs(param) + "')";
                CocosJavascriptJavaBridge.evalString(functionStr);
            }
        });
    }

    // 转义为JS单引号字符串字面量的内容
    private static String escapeJs(String s) {
        // Backslashes are doubled first so the escapes added later are not doubled again; a\b'c
        // becomes a\\b\'c. A null input becomes the text null.
        return String.valueOf(s).replace("\\", "\\\\").replace("'", "\\'")
                .replace("\n", "\\n").replace("\r", "\\r");
    }
}
