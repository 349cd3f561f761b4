/*
 * Hosts a React-based chat screen on an empty placeholder view and handles the native side of
 * camera, image-picker and close requests sent over the message bus. A camera or picker message
 * asks for a permission with code 1002 or 1001. onRequestPermissionsResult then either starts
 * takePhoto (activity request 2) or the image picker (activity request 1), or shows a rationale
 * dialog on denial. onActivityResult turns each returned path into a SEND_IMAGE_DATA bus message.
 * takePhotoPath is the state shared across these steps and is kept in the saved-instance bundle.
 * Host lifecycle, back and menu-key events go to reactInstanceManager when it is non-null.
 */
package sh.lilith.lilithchat.activities;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.facebook.react.ReactInstanceManager;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DefaultHardwareBackBtnHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import sh.lilith.lilithchat.R;
import sh.lilith.lilithchat.common.message.ChatMessage;
import sh.lilith.lilithchat.common.message.ChatMessage.ChatMessageType;
import sh.lilith.lilithchat.common.message.MessageBus;
import sh.lilith.lilithchat.common.message.MessageReceiver;
import sh.lilith.lilithchat.common.toast.ToastHelper;
import sh.lilith.lilithchat.im.ChatMessageBroker;
import sh.lilith.lilithchat.jni.LilithChatInternal;
import sh.lilith.lilithchat.lib.util.DeviceUtil;
import sh.lilith.lilithchat.lib.util.StorageUtil;
import sh.lilith.lilithchat.open.LilithChat;
import sh.lilith.lilithchat.providers.SDKFileProvider;
import sh.lilith.lilithchat.react.util.ReactMapFactory;
import sh.lilith.lilithchat.react.common.ReactHolder;
import sh.lilith.lilithchat.react.common.ReactOrientationHelper;
import sh.lilith.lilithchat.sdk.SdkLifecycle;
import sh.lilith.lilithchat.sdk.SdkState;

public class RootActivity extends AppCompatActivity
        implements DefaultHardwareBackBtnHandler, ActivityCallbacks, MessageReceiver {
    /**
     * The class-name prefix keeps this key from clashing with other entries in the same
     * saved-state bundle.
     */
    private static final String TAKE_PHOTO_OUTPUT_PATH_KEY = RootActivity.class.getName() + "_take_photo_ouput_path";

    /**
     * Chosen lazily in takePhoto and cleared only after a successful capture. It is saved in
     * onSaveInstanceState because the activity can be recreated while the camera app is in front.
     */
    private String takePhotoPath;
    /**
     * Built with this activity as its callback target; it hands results back through the
     * five-argument onRequestPermissionsResult and onShowRationalDialog.
     */
    private PermissionRequester permissionRequester;
    /**
     * Every use checks for null, and the fallback is the activity's default behaviour.
     */
    private ReactInstanceManager reactInstanceManager;

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SdkState state = SdkState.getInstance();
        if (!state.isInitialized()) {
            finish();
            return ;
        }
        // Nothing below runs when the SDK is not initialized, so there is then no requester, no
        // bus registration and no content.
        permissionRequester = new PermissionRequester(this);
        // Makes onReceiveMessage receive bus messages; onDestroy unregisters it.
        MessageBus.getInstance().register(this);
        if (savedInstanceState != null) {
            // Restores the capture target, so a photo that finishes after recreation is still
            // found at the same path.
            takePhotoPath = savedInstanceState.getString(TAKE_PHOTO_OUTPUT_PATH_KEY);
        }

        View view = new View(this);
        // The window content is just an empty View that fills the parent.
        setContentView(view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        // init gets this activity before onCreate receives the saved state.
        LilithChat.init(this);
        LilithChat.onCreate(savedInstanceState);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Same teardown rule as the chat page activity: the SDK stops only when this activity is
        // really exiting, not when it is simply backgrounded.
        if (isFinishing()) {
            SdkLifecycle.stop();
            ChatMessageBroker.getInstance().release();
        }

        if (reactInstanceManager != null) {
            reactInstanceManager.onHostPause(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (reactInstanceManager != null) {
            reactInstanceManager.onHostResume(this, this);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LilithChatInternal.setActive(false);
        MessageBus.getInstance().unregister(this);

        // The shared React holder is destroyed before the manager is told the host is gone.
        ReactHolder.getInstance().destroy();

        if (reactInstanceManager != null) {
            reactInstanceManager.onHostDestroy();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // A null path is saved as well, and reading it back gives null, the same as having no
        // pending capture.
        outState.putString(TAKE_PHOTO_OUTPUT_PATH_KEY, takePhotoPath);
    }

    @Override
    public void invokeDefaultOnBackPressed() {
        // React calls this when JavaScript does not handle back; it goes straight to super because
        // onBackPressed would just forward to the manager again.
        super.onBackPressed();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Orientations other than portrait and landscape are ignored.
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            ReactOrientationHelper.getInstance().onPortrait();
        } else if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            ReactOrientationHelper.getInstance().onLandscape();
        }
    }

    @Override
    public void onBackPressed() {
        if (reactInstanceManager != null) {
            // The manager offers the event to JavaScript first and falls back to
            // invokeDefaultOnBackPressed if it is not consumed.
            reactInstanceManager.onBackPressed();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Returning true consumes the menu key, so super never sees it while a manager exists.
        if (keyCode == KeyEvent.KEYCODE_MENU && reactInstanceManager != null) {
            reactInstanceManager.showDevOptionsDialog();
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 2: photo taken with the camera, 1: images chosen in the image picker
        List<String> results = null;
        // A cancelled capture keeps takePhotoPath, so the next capture writes to the same file.
        if (requestCode == 2) {
            // A capture needs both RESULT_OK and a known path. Clearing the path after success
            // makes the next takePhoto choose a new file.
            if (resultCode == RESULT_OK && takePhotoPath != null) {
                results = new ArrayList<>();
                results.add(takePhotoPath);
                takePhotoPath = null;
            }
        } else if (requestCode == 1) {
            if (resultCode != RESULT_OK) {
                return ;
            }
            // Any request code other than 1 or 2 leaves results null, so nothing is posted.
            results = data.getStringArrayListExtra("result_selected_images");
        }

        // Each path becomes its own message carrying the map {"path": path}, so three chosen
        // images make three posts. A path is skipped without notice when the factory returns null.
        if (results != null && results.size() > 0) {
            for (String path : results) {
                WritableMap rMap = ReactMapFactory.create();
                if (rMap != null) {
                    rMap.putString("path", path);
                    MessageBus.getInstance().post(ChatMessageType.SEND_IMAGE_DATA, rMap);
                }
            }
        }

        // Undoes the orientation lock set before the camera was started, whether or not a photo
        // was taken.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
    }

    @Override
    public void onReceiveMessage(ChatMessage msg) {
        // Camera maps to permission request 1002 (CAMERA), the picker to 1001
        // (READ_EXTERNAL_STORAGE), and close goes straight to closeUi. Other message types are
        // ignored.
        if (msg.type == ChatMessageType.RN_OPEN_CAMERA) {
            permissionRequester.request(1002,
                    new String[]{Manifest.permission.CAMERA});
        } else if (msg.type == ChatMessageType.RN_OPEN_IMAGE_PICKER) {
            permissionRequester.request(1001,
                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE});
        } else if (msg.type == ChatMessageType.RN_CALL_CLOSE_UI) {
            LilithChatInternal.getInstance().closeUi();
        }
    }

    public void takePhoto() {
        if (!StorageUtil.isExternalStorageAvailable()) {
            ToastHelper.show(getString(R.string.lilithchat_sdk_sdcard_not_installed));
        }

        // Reuses a path left over from a cancelled capture or restored from saved state.
        if (takePhotoPath == null) {
            takePhotoPath = StorageUtil.getTakePhotoPath(this);
        }
        Uri uri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            uri = SDKFileProvider.getUriForFile(this, takePhotoPath);
        } else {
            uri = Uri.fromFile(new File(takePhotoPath));
        }

        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);

        // Before launching, the activity is locked to its current orientation (landscape or
        // portrait, whichever is active); if no camera app can handle the intent, it shows a toast
        // and changes nothing else.
        if (DeviceUtil.canHandleIntent(this, intent)) {
            setRequestedOrientation(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
                    ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

            startActivityForResult(intent, 2);
        } else {
            ToastHelper.show(getString(R.string.lilithchat_sdk_not_supported_in_current_device));
        }
    }

    @Override
    public String onShowRationalDialog(int requestCode, String[] perms) {
        // The same text is used as the rationale and as the message of the denial dialog; codes
        // other than 1001 and 1002 get null.
        switch (requestCode) {
            case 1001:
                return getString(R.string.lilithchat_sdk_extension_menu_album_permission_explain);
            case 1002:
                return getString(R.string.lilithchat_sdk_extension_menu_camera_permission_explain);
        }
        return null;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Framework results are forwarded with causedByUser true and causedByRationalDialog false.
        onRequestPermissionsResult(requestCode, permissions, grantResults, true, false);
    }

    @Override
    public void onRequestPermissionsResult(
        int requestCode,
        @NonNull String[] permissions,
        @NonNull int[] grantResults,
        boolean causedByUser,
        boolean causedByRationalDialog) {

        switch (requestCode) {
            case 1001:
                // Only the first result is checked because each request asks for exactly one
                // permission. An empty grantResults, such as from an interrupted request, does
                // nothing.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Request code 1 sends the picker result to the picker branch of
                    // onActivityResult.
                    ImagePickerActivity.startForResult(this, 1,
                            ImagePickerActivity.PickerMode.IMAGE_PICKER, 1);
                } else if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED) {
                    // On denial, a dialog that can't be cancelled shows the rationale text and can
                    // only be closed with its OK button; no new request is made.
                    String message = onShowRationalDialog(requestCode, null);
                    AlertDialog alertDialog = new AlertDialog.Builder(this)
                            .setCancelable(false)
                            .setMessage(message)
                            .setNegativeButton(R.string.lilithchat_sdk_ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .create();
                    alertDialog.setCanceledOnTouchOutside(false);
                    alertDialog.show();
                }
                break;
            case 1002:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // The photo result comes back to onActivityResult under request code 2.
                    takePhoto();
                } else if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED) {
                    String message = onShowRationalDialog(requestCode, null);
                    AlertDialog alertDialog = new AlertDialog.Builder(this)
                            .setCancelable(false)
                            .setMessage(message)
                            .setNegativeButton(R.string.lilithchat_sdk_ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .create();
                    alertDialog.setCanceledOnTouchOutside(false);
                    alertDialog.show();
                }
                break;
        }
    }

    @Override
    public Activity getOwnerActivity() {
        // Gives callers of the activity callbacks the Activity itself.
        return this;
    }
}
