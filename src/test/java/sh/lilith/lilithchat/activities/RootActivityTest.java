/*
 * Drives RootActivity under Robolectric against a chat server that TestHost starts and signs into.
 * Each test posts messages on the MessageBus and checks how the activity reacts: opening the
 * camera or the image picker, closing the UI, a back press, and an SDK that was never set up. A
 * receiver registered for the whole test copies the path of each SEND_IMAGE_DATA message into
 * sentPaths, so tests assert on that list. The server, the receiver and a cleared FileProvider
 * cache must be in place before start() builds the activity. tearDown unregisters the receiver,
 * takes the activity down through pause, stop and destroy, and then stops the server.
 */
package sh.lilith.lilithchat.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.react.bridge.ReadableMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import chatserver.ChatServer;
import sh.lilith.lilithchat.R;
import sh.lilith.lilithchat.TestHost;
import sh.lilith.lilithchat.common.message.ChatMessage;
import sh.lilith.lilithchat.common.message.ChatMessage.ChatMessageType;
import sh.lilith.lilithchat.common.message.MessageBus;
import sh.lilith.lilithchat.common.message.MessageReceiver;
import sh.lilith.lilithchat.react.common.ReactOrientationHelper;
import sh.lilith.lilithchat.sdk.SdkState;

@RunWith(RobolectricTestRunner.class)
public class RootActivityTest {
    /**
     * Paths are kept in arrival order, and tests compare whole lists, so order and duplicates both
     * count.
     */
    private final List<String> sentPaths = new ArrayList<>();
    private final MessageReceiver imageReceiver = new MessageReceiver() {
        @Override
        public void onReceiveMessage(ChatMessage msg) {
            if (msg.type == ChatMessageType.SEND_IMAGE_DATA) {
                // Only the path key is read; any other keys in the message are ignored.
                sentPaths.add(((ReadableMap) msg.data).getString("path"));
            }
        }
    };
    private ChatServer server;
    /**
     * Stays null until start() runs, which is why tearDown checks it before winding the activity
     * down.
     */
    private ActivityController<RootActivity> controller;
    private Application application;

    @Before
    public void setUp() throws Exception {
        // Kept in a field so tearDown can stop it after each test.
        server = TestHost.startAndSignIn();
        application = RuntimeEnvironment.getApplication();
        // Registered before any activity exists, so no image message is missed. MessageBus comes
        // from getInstance and is shared, so tearDown must unregister the receiver or it would
        // keep collecting in later tests.
        MessageBus.getInstance().register(imageReceiver);
        // FileProvider keeps each authority's folders in a static cache, and every test has new ones
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    @After
    public void tearDown() {
        MessageBus.getInstance().unregister(imageReceiver);
        if (controller != null) {
            // Follows lifecycle order, so the next test never starts alongside an activity that is
            // still resumed.
            controller.pause().stop().destroy();
        }
        server.stop();
    }

    private RootActivity start() {
        // setup() runs create, start, postCreate, resume and visible, so the activity is resumed
        // before any message is posted to it.
        controller = Robolectric.buildActivity(RootActivity.class).setup();
        return controller.get();
    }

    private void installCameraApp() {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.example.camera";
        info.activityInfo.name = "com.example.camera.Capture";
        // Makes the package manager resolve ACTION_IMAGE_CAPTURE to a fake camera activity.
        // Without this, nothing resolves, which is the case withoutACameraAppToastsNotSupported
        // covers.
        shadowOf(application.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), info);
    }

    @Test
    public void takesAPhotoAndPostsItsPath() {
        // Granting the permission up front lets the activity go straight to the capture intent
        // instead of asking for it.
        shadowOf(application).grantPermissions(Manifest.permission.CAMERA);
        installCameraApp();
        RootActivity activity = start();

        MessageBus.getInstance().post(ChatMessageType.RN_OPEN_CAMERA, null);
        ShadowActivity.IntentForResult capture = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        // Capture uses request code 2, while the picker test expects 1, so results are told apart
        // by code.
        assertEquals(2, capture.requestCode);
        Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The photo's target is a content URI, not a file path. Its last segment is what the
        // posted path is later matched against.
        assertEquals("content", output.getScheme());

        // A cancelled capture must post nothing.
        shadowOf(activity).receiveResult(capture.intent, Activity.RESULT_CANCELED, null);
        assertTrue(sentPaths.isEmpty());

        // the camera app is in front while the activity is recreated: the path must survive
        controller.recreate();
        // recreate() builds a new instance, so the old reference would point at the destroyed one;
        // the activity is fetched again.
        activity = controller.get();
        // The result comes back with null data, so the path must come from what the activity kept
        // across recreation, not from the result.
        shadowOf(activity).receiveResult(capture.intent, Activity.RESULT_OK, null);
        assertEquals(1, sentPaths.size());
        // The posted path and the content URI are expected to share only their last segment, so
        // only the ending is compared.
        assertTrue(sentPaths.get(0).endsWith(output.getLastPathSegment()));
    }

    @Test
    public void locksLandscapeWhileTheCameraIsInFront() {
        // A qualifier starting with + is added to the current ones, so only the orientation
        // changes, and the activity built next starts in landscape.
        RuntimeEnvironment.setQualifiers("+land");
        shadowOf(application).grantPermissions(Manifest.permission.CAMERA);
        installCameraApp();
        RootActivity activity = start();

        MessageBus.getInstance().post(ChatMessageType.RN_OPEN_CAMERA, null);
        // While the capture is pending, the orientation is pinned to the one the device was in,
        // here landscape.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        // Delivering the result hands rotation back to the sensor.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, activity.getRequestedOrientation());
    }

    @Test
    public void deniedCameraShowsTheRationale() {
        // With the permission denied, opening the camera must request it under code 1002 instead
        // of starting the capture.
        shadowOf(application).denyPermissions(Manifest.permission.CAMERA);
        RootActivity activity = start();

        MessageBus.getInstance().post(ChatMessageType.RN_OPEN_CAMERA, null);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(1002, request.requestCode);
        // Robolectric does not deliver permission results on its own, so the test calls the
        // callback directly with a denial.
        activity.onRequestPermissionsResult(1002, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});

        // The rationale text is read from the dialog's standard android.R.id.message view.
        TextView message = (TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(activity.getString(R.string.lilithchat_sdk_extension_menu_camera_permission_explain), message.getText().toString());
    }

    @Test
    public void withoutACameraAppToastsNotSupported() {
        shadowOf(application).grantPermissions(Manifest.permission.CAMERA);
        // installCameraApp is not called here, so the permission check passes but no activity
        // resolves the capture intent.
        RootActivity activity = start();

        MessageBus.getInstance().post(ChatMessageType.RN_OPEN_CAMERA, null);
        // Nothing may be started; the user is told through a toast instead.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertEquals(activity.getString(R.string.lilithchat_sdk_not_supported_in_current_device), ShadowToast.getTextOfLatestToast());
    }

    /** The device's image store, as the picker queries it. */
    public static class MediaStoreProvider extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // Every query gets the same two rows in the same order, whatever its selection,
            // arguments or sort order. Each row holds one value, so the caller must project
            // exactly one column; with more, MatrixCursor.addRow throws IllegalArgumentException.
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[]{"/sdcard/DCIM/a.jpg"});
            cursor.addRow(new Object[]{"/sdcard/DCIM/b.jpg"});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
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

    @Test
    public void picksImagesAndPostsEachPath() {
        shadowOf(application).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // Registers the provider under the MediaStore authority, so the picker's queries reach
        // MediaStoreProvider.
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        RootActivity activity = start();

        MessageBus.getInstance().post(ChatMessageType.RN_OPEN_IMAGE_PICKER, null);
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        // The picker is started for a result under request code 1.
        assertEquals(1, pick.requestCode);

        // Robolectric records activities started for a result but does not launch them, so the
        // picker is built by hand from the captured intent.
        ImagePickerActivity picker = Robolectric.buildActivity(ImagePickerActivity.class, pick.intent).setup().get();
        // The list is taken as the first child of the content frame, so the picker's layout must
        // keep it there.
        ListView images = (ListView) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(2, images.getCount());
        // the host asks for one image: a second check is taken back
        images.performItemClick(null, 1, 1);
        // Row 1, b.jpg, is checked first. The tap on row 0 is taken back, so the result holds only
        // b.jpg.
        images.performItemClick(null, 0, 0);
        shadowOf(picker).clickMenuItem(R.id.lilithchat_sdk_menu_item_confirm);
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        Intent result = shadowOf(picker).getResultIntent();
        assertEquals(Arrays.asList("/sdcard/DCIM/b.jpg"), result.getStringArrayListExtra("result_selected_images"));

        // The picker's own result is replaced with two paths, to check that RootActivity posts one
        // message per path, in order.
        result.putStringArrayListExtra("result_selected_images", new ArrayList<>(Arrays.asList("/x/1.jpg", "/x/2.jpg")));
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, result);
        // sentPaths holds exactly these two paths and nothing from the picker's selection.
        assertEquals(Arrays.asList("/x/1.jpg", "/x/2.jpg"), sentPaths);
    }

    @Test
    public void closeUiFinishesAndOrientationIsPassedOn() {
        RootActivity activity = start();
        // A copy of the current configuration with only the orientation changed, passed straight
        // to onConfigurationChanged without recreating the activity.
        Configuration landscape = new Configuration(activity.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        activity.onConfigurationChanged(landscape);
        // The landscape flag is read back from the shared helper obtained through getInstance.
        assertTrue(ReactOrientationHelper.getInstance().isLandscape());

        MessageBus.getInstance().post(ChatMessageType.RN_CALL_CLOSE_UI, null);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backFinishesWithoutAReactInstance() {
        RootActivity activity = start();
        // No React instance exists under test, and the test expects back to finish the activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void finishesAtOnceWhenTheSdkIsNotSetUp() {
        // Setting up with null arguments leaves an SDK state the activity must refuse. The
        // activity is expected to be finishing as soon as start() returns.
        SdkState.getInstance().setup(application, null, null);
        assertTrue(start().isFinishing());
    }
}
