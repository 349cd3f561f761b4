/*
 * Hosts the paged chat UI and ties the SDK's start and stop to this activity's lifecycle. If the
 * SDK state is not initialized, onCreate finishes at once and nothing else is set up. Otherwise it
 * marks the internal layer active, shows the chat page only on a fresh start (not when recreated
 * from saved state), and starts the SDK lifecycle. Teardown is split: onPause stops the lifecycle
 * and releases the message broker only when finishing, and onDestroy marks the internal layer
 * inactive. Window transitions are turned off both on entry and on finish.
 */
package sh.lilith.lilithchat.activities;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;

import net.neevek.android.lib.paginize.PageActivity;

import sh.lilith.lilithchat.R;
import sh.lilith.lilithchat.common.locale.LocaleContextWrapper;
import sh.lilith.lilithchat.common.page.PageActivityProvider;
import sh.lilith.lilithchat.im.ChatMessageBroker;
import sh.lilith.lilithchat.jni.LilithChatInternal;
import sh.lilith.lilithchat.lib.log.AppLogger;
import sh.lilith.lilithchat.pages.chat.ChatPageLauncher;
import sh.lilith.lilithchat.sdk.SdkLifecycle;
import sh.lilith.lilithchat.sdk.SdkState;

public class MainActivity extends BasePageActivity implements PageActivityProvider {

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Placed right after super.onCreate so the entry animation is cancelled before the first
        // frame.
        overridePendingTransition(0, 0);

        SdkState state = SdkState.getInstance();
        if (!state.isInitialized()) {
            // The early return skips setActive(true), but onDestroy still runs and calls
            // setActive(false).
            finish();
            return ;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setNavigationBarColor(getResources().getColor(R.color.lilithchat_sdk_color_00));
        }

        LilithChatInternal.setActive(true);
        if (savedInstanceState == null) {
            Bundle data = getIntent().getBundleExtra("nav_to_lilith_chat_ui_bundle");
            ChatPageLauncher.launch(this, data).show(false);
        }
        SdkLifecycle.start();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Every resource this activity loads goes through the wrapped context rather than the raw
        // base context.
        super.attachBaseContext(LocaleContextWrapper.wrap(newBase));
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Only a real exit tears the SDK down; pausing to the background leaves the chat running.
        if (isFinishing()) {
            SdkLifecycle.stop();
            ChatMessageBroker.getInstance().release();
        }
    }

    @Override
    public void finish() {
        super.finish();
        // Has to come after super.finish() to cancel the exit animation.
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AppLogger.d(">>>>>>> MainActivity destroyed!");
        LilithChatInternal.setActive(false);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // The internal layer is told before super, so it sees the change before the activity's own
        // handling runs.
        LilithChatInternal.onConfigChanged();
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public PageActivity getPageActivity() {
        return this;
    }
}
