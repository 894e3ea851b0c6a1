/*
 * Entry activity that binds the app's static helpers to itself and passes system callbacks on to
 * the ImagePicker singleton. In onCreate, ToolsUtil and ImagePicker are bound before
 * applyStoragePermission runs, so the storage request made at every start goes out through this
 * activity. Every activity result and permission answer is forwarded with its request code
 * unchanged, whatever code it carries.
 */
package com.cocos.game;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;

/**
 * The game's activity. It binds the static helpers to itself and forwards the results that
 * ImagePicker waits for.
 */
public class AppActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ToolsUtil.init(this);
        ImagePicker.getInstance().init(this);
        ImagePicker.getInstance().applyStoragePermission();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        ImagePicker.getInstance().onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        ImagePicker.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
