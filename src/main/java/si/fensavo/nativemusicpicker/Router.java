package si.fensavo.nativemusicpicker;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.unity3d.player.UnityPlayer;

import java.io.IOException;

public class Router extends Activity {

    /* Request Code for the audio picker intent. */
    public static int AudioRequest = 69;

    private boolean multiple;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Check if we will be selecting multiple audio files.
        Intent intent = getIntent();
        multiple = intent.getBooleanExtra("multiple", false);

        /* Runtime permission checks are only needed from Marshmallow on. */
        if (Build.VERSION.SDK_INT < 23) {
            startAudioChooserIntent();
        } else {
            // check for permission, request otherwise.
            if (checkIfPermissionAvailable()) {

                // start audio chooser intent.
                startAudioChooserIntent();

            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
            }
        }
    }

    /**
     * Check if we have permission to the external storage.
     */
    private boolean checkIfPermissionAvailable() {
        boolean hasReadStorageAccess = false;
        boolean hasWriteStorageAccess = false;
        hasReadStorageAccess = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        hasWriteStorageAccess = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        return hasReadStorageAccess && hasWriteStorageAccess;
    }

    /**
     * Start audio chooser intent.
     */
    private void startAudioChooserIntent() {
        Intent intent = new Intent();

        if (multiple) {
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        }

        intent.setType("audio/*");

        /* From Lollipop on use ACTION_OPEN_DOCUMENT with persistable grants,
         * otherwise fall back to ACTION_GET_CONTENT. */
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            intent.setAction(Intent.ACTION_OPEN_DOCUMENT);
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION |
                    Intent.FLAG_GRANT_WRITE_URI_PERMISSION |
                    Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        } else {
            intent.setAction(Intent.ACTION_GET_CONTENT);
        }

        startActivityForResult(intent, AudioRequest);
    }

    /**
     * If request is cancelled, result arrays are empty.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // Check if the permission has been granted.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // Open the audio chooser.
                    startAudioChooserIntent();

                } else {

                    // We have been denied the permission. Handle it and tell Unity.
                    UnityPlayer.UnitySendMessage("NativeMusicPicker", "AudioFileErrorCallback", "Please enable permission to access your external storage.");
                    finish();
                }
            }
        }
    }

    /**
     * Copies the picked audio file to our own directory on a background thread, then sends
     * a callback with the local path to Unity.
     */
    private void getPath(final Uri uri) {

        // Try to preserve URI permissions over device reboots.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }

        try {
            new Thread() {
                public void run() {
                    String path = null;

                    try {
                        path = Helper.getPath(Router.this, uri);
                    } catch (IOException e1) {
                        Log.d(Helper.TAG, String.valueOf(e1.getLocalizedMessage()));
                    }

                    if (path == null) {
                        UnityPlayer.UnitySendMessage("NativeMusicPicker", "AudioFileErrorCallback", "Invalid MIME type.");
                    } else {
                        UnityPlayer.UnitySendMessage("NativeMusicPicker", "ChooseAudioFileCallback", path);
                    }

                }
            }.start();
        } catch (Exception e) {
            Log.d(this.getPackageName(), "Path: " + e.getLocalizedMessage());
            UnityPlayer.UnitySendMessage("NativeMusicPicker", "AudioFileErrorCallback", "Invalid path exception.");
        }

    }

    /**
     * Activity code does the logic (get URIs, check if it was cancelled...). We explicitly give
     * control to other private functions to handle the Unity callbacks.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        super.onActivityResult(requestCode, resultCode, resultData);

        if (requestCode == AudioRequest) {

            if (resultCode == Activity.RESULT_OK) {

                ClipData clipData = resultData.getClipData();

                int numSelected = 1;
                if (clipData != null) {
                    for (int i = 0; i < clipData.getItemCount(); i++) {
                        final ClipData.Item item = clipData.getItemAt(i);
                        final Uri uri = item.getUri();
                        getPath(uri);
                    }

                    numSelected = clipData.getItemCount();
                } else {
                    getPath(resultData.getData());
                }

                UnityPlayer.UnitySendMessage("NativeMusicPicker", "NumberOfAudioFilesPickedCallback", String.valueOf(numSelected));

            } else {
                UnityPlayer.UnitySendMessage("NativeMusicPicker", "AudioFileErrorCallback", "No audio file selected.");
            }

        }

        setResult(resultCode);
        finish();
    }
}
