/*
 * Runs press-to-record voice messages. A press checks blacklist, storage and busy state, stops
 * voice playback, mutes the music stream, shows the panel and requests storage and audio
 * permissions. Once both are granted, the recorder is prepared on an ActionQueue and, back on the
 * UI thread, a 60 second CountDownTimer starts and startTime is set. Releasing, cancelling or the
 * timer running out stops the recorder through the same queue, either discarding the take or
 * keeping it and setting sending. The encode callback then reads the file's duration, reports path
 * and whole seconds to VoiceRecordListener and clears the per-take state; release shuts the queue
 * down and unregisters the permission requester.
 */
package sh.lilith.lilithchat.pages.chat.voice;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Vibrator;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.util.Pair;
import android.view.View;
import android.widget.Toast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import sh.lilith.lilithchat.R;
import sh.lilith.lilithchat.activities.ActivityCallbacks;
import sh.lilith.lilithchat.activities.ActivityCallbacks.PermissionRequester;
import sh.lilith.lilithchat.common.blacklist.BlacklistManager;
import sh.lilith.lilithchat.common.toast.ToastHelper;
import sh.lilith.lilithchat.lib.log.AppLogger;
import sh.lilith.lilithchat.lib.thread.ActionQueue;
import sh.lilith.lilithchat.lib.thread.ThreadUtils;
import sh.lilith.lilithchat.lib.util.DeviceUtil;
import sh.lilith.lilithchat.lib.util.StorageUtil;
import sh.lilith.lilithchat.lib.voice.VoiceRecorder2;
import sh.lilith.lilithchat.pages.chat.voice.ui.PressListener;
import sh.lilith.lilithchat.pages.chat.voice.ui.VoiceRecordPanel;
import sh.lilith.lilithchat.sdk.SdkResources;

public class VoiceRecordHelper implements ActivityCallbacks, VoiceRecorder2.RecordListener, PressListener {

    /**
     * Cap of one take in ms; the timer counts down from it and notifyRecordFinish clamps reported
     * seconds to maxDuration / tickInterval, which is 60.
     */
    protected final int maxDuration = 60000; /* default max recording duration, by millisecond */
    protected final int warnDuration = 10000;
    protected final int tickInterval = 1000;
    /**
     * Formats a millisecond count as minutes and seconds for the panel's time text.
     */
    private SimpleDateFormat timeFormat = new SimpleDateFormat("mm:ss", Locale.US);

    private VoiceRecorder2 recorder;
    private VoiceRecordPanel panel;
    private Context context;

    private RecordTimer recordTimer;
    /**
     * Set when timed recording starts and reset to 0 by cancelTimer, so 0 means no timed recording
     * is running.
     */
    private long startTime = 0L;
    private long duration = 0;
    /**
     * True from finishAndEncode until onEncoded, which blocks a new press while a take is being
     * encoded.
     */
    private boolean sending = false;

    /**
     * Path of the current take, made in prepareRecorder and cleared in onEncoded after it has been
     * reported.
     */
    private String recordPath;
    private ActionQueue actionQueue;
    private VoiceRecordListener recordListener;
    private final int spanColor;
    private int chatType;
    private long targetId;
    /**
     * whether self send a message to another user, who blacklist self
     */
    public boolean blacklisted;
    private Vibrator vibrator;
    private AudioManager audioManager;
    private PermissionRequester permissionRequester;

    public interface VoiceRecordListener {
        void onRecordFinish(String recordPath, int duration);
    }

    public VoiceRecordHelper(Context context, VoiceRecordPanel panel, int chatType, long targetId) {
        this.context = context;
        this.panel = panel;
        this.recorder = new VoiceRecorder2(this);
        this.spanColor = context.getResources().getColor(R.color.lilithchat_sdk_voice_record_panel_span_text);
        this.chatType = chatType;
        this.targetId = targetId;
        this.audioManager = (AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);
        this.vibrator = (Vibrator) this.context.getSystemService(Context.VIBRATOR_SERVICE);
        // Registered here and unregistered in release, so each helper needs a matching release
        // call.
        this.permissionRequester = new PermissionRequester(this);
        permissionRequester.register();
    }

    @Override
    public Activity getOwnerActivity() {
        // Null when built from a non-Activity context; the dialog and snackbar paths below use
        // this value.
        return this.context instanceof Activity ? (Activity) this.context : null;
    }

    /**
     * Also reused, plus one, as the request code for opening settings.
     */
    private static final int PERM_REQUEST_CODE_RECORD = 3001;

    @Override
    public String onShowRationalDialog(int requestCode, String[] permissions) {
        String message = null;
        switch (requestCode) {
            case PERM_REQUEST_CODE_RECORD:
                message = SdkResources.getString(R.string.lilithchat_sdk_extension_menu_voice_msg_permission_explain);
                break;
        }
        return message;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults, boolean shouldShowRationale, boolean userCancelDialog) {
        switch (requestCode) {
            case PERM_REQUEST_CODE_RECORD:
                // Indexes 0 and 1 follow the request order, storage then audio, and both must be
                // granted to start.
                if (grantResults != null && grantResults.length > 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED
                        && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                    startRecordingAsync();
                } else if (grantResults != null && ((grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED)
                        || (grantResults.length > 1 && grantResults[1] == PackageManager.PERMISSION_DENIED))) {
                    String message = onShowRationalDialog(requestCode, null);
                    // When the rationale should be shown, the dialog re-asks only if the user had
                    // dismissed the earlier prompt; otherwise (denied for good) a snackbar sends the
                    // user to system settings.
                    if (shouldShowRationale) {
                        if (userCancelDialog) {
                            AlertDialog permDialog = new AlertDialog.Builder(getOwnerActivity())
                                    .setCancelable(false)
                                    .setMessage(message)
                                    .setPositiveButton(R.string.lilithchat_sdk_ok, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                                // Re-asks with a trailing false, a flag the first
                                                // request in onSendClick does not pass.
                                                permissionRequester.requestPermissions(PERM_REQUEST_CODE_RECORD, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO}, false);
                                            }
                                        }
                                    })
                                    .setNegativeButton(R.string.lilithchat_sdk_cancel, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    })
                                    .create();
                            permDialog.setCanceledOnTouchOutside(false);
                            permDialog.show();
                        }
                    } else {
                        final Activity activity = getOwnerActivity();
                        Snackbar snackbar = DeviceUtil.makeSnackbar(activity, message);
                        Snackbar bar = snackbar.setAction(R.string.lilithchat_sdk_settings, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        // Uses request code 3002, distinct from the record request
                                        // code.
                                        permissionRequester.openSettings(PERM_REQUEST_CODE_RECORD+1);
                                    }
                                })
                                .setActionTextColor(activity.getResources().getColor(R.color.lilithchat_sdk_snackbar_action_color_orange));

                        View snackbarView = bar.getView();
                        snackbarView.setBackgroundColor(activity.getResources().getColor(R.color.lilithchat_sdk_color_65));
                        bar.show();
                    }
                }

        }
    }

    public void setRecordListener(VoiceRecordListener recordListener) {
        this.recordListener = recordListener;
    }

    /**
     * Double-checked creation under the class lock, so the queue is created and started only once;
     * every recorder start and stop call below is enqueued on it.
     */
    private ActionQueue getActionQueue() {
        if (this.actionQueue == null) {
            synchronized (VoiceRecordHelper.class) {
                if (this.actionQueue == null) {
                    this.actionQueue = new ActionQueue("VoiceRecordActionQueue");
                    this.actionQueue.start();
                }
            }
        }
        return this.actionQueue;
    }

    public void release() {
        // The queue is shut down only if it was ever created.
        if (this.actionQueue != null) {
            this.actionQueue.shutdown();
        }
        permissionRequester.unregister();
    }

    private void muteStream() {
        audioManager.setStreamMute(AudioManager.STREAM_MUSIC, true);
    }

    private void unmuteStream() {
        audioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
    }

    private void startRecording() {
        // Runs on the UI thread after the recorder started; an earlier timer is cancelled first so
        // only one counts down.
        panel.setStatusText((CharSequence) context.getString(R.string.lilithchat_sdk_voice_recording));

        cancelTimer();

        recordTimer = new RecordTimer(maxDuration, tickInterval);
        recordTimer.start();
        startTime = System.currentTimeMillis();
        // Shows the first value at once: 59999 ms gives 59 whole seconds, then 60000 - 59000 =
        // 1000 ms, shown as 00:01.
        updateTimer(maxDuration - 1);
    }

    private void cancelTimer() {
        if (recordTimer != null) {
            recordTimer.cancel();
            recordTimer = null;
        }
        // Clearing startTime is what makes a later release see no running recording.
        startTime = 0;
    }

    private void scheduleStop() {
        // After the timer ends, the UI is reset and the take kept, 200 ms later.
        ThreadUtils.runOnUiThreadDelayed(200, new Runnable() {
            @Override
            public void run() {
                resetUi();
                finishAndEncode();
            }
        });
    }

    private void updateTimer(long millis) {
        // Integer division truncates before the round, and the result counts up from the cap: a
        // tick at 58000 ms gives 58, so 60000 - 58000 shows 00:02, and 0 shows 01:00.
        long remainSeconds = Math.round(millis / tickInterval);
        long remains = Math.abs(maxDuration - remainSeconds * 1000);
        panel.setTimeText(timeFormat.format(new Date(remains)));
    }

    @Override
    public void onSendClick(View v) {
        // For chat type 2 a send is refused when the target is on the local blacklist or when
        // blacklisted is set.
        if (chatType == 2) {
            if (BlacklistManager.getInstance().isBlacklisted(targetId)) {
                ToastHelper.show(context.getString(R.string.lilithchat_sdk_blacklist_cant_send_msg));
                return;
            }
            if (blacklisted) {
                ToastHelper.show(context.getString(R.string.lilithchat_sdk_blacklist_cant_send_msg2));
                return;
            }
        }
        if (!StorageUtil.isExternalStorageAvailable()) {
            ToastHelper.show(context.getString(R.string.lilithchat_sdk_record_tips_sd_card));
            return;
        }
        // A take still being encoded blocks a new one.
        if (sending) {
            ToastHelper.show(context.getString(R.string.lilithchat_sdk_record_tips_sending));
            return;
        }

        AppLogger.log("starting voice record ... ");

        // Playback is stopped and the music stream muted before recording; abortRecording,
        // cancelRecording and finishRecorder unmute it again.
        VoicePlayControl.getInstance().stop();

        muteStream();
        vibrator.vibrate(40);
        panel.show();
        // Recording starts only from the permission callback, through startRecordingAsync, once
        // both permissions are granted.
        permissionRequester.requestPermissions(PERM_REQUEST_CODE_RECORD, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO});
    }

    @Override
    public void onCancelClick(View v) {
        AppLogger.log("cancel voice record ... ");
        resetUi();
        // The UI is reset first; the recorder stop runs later on the queue and discards the take.
        cancelRecording();
    }

    @Override
    public void onReleaseClick(View v) {
        if (chatType == 2) {
            if (BlacklistManager.getInstance().isBlacklisted(targetId)) {
                return;
            }
            if (blacklisted) {
                return;
            }
        }
        // A release before startTime is set means the recorder never got going; it is stopped
        // without saving and reported as too short. After the timer has stopped the recording at
        // the cap, startTime is cleared too, but sending is set and the release has nothing to end.
        if (startTime == 0) {
            if (sending) {
                return;
            }
            AppLogger.log("interrupt voice record ... ");
            abortRecording();
            return;
        }

        AppLogger.log("end voice record ... ");

        // Example: a release 800 ms after start with the panel showing discards the take with a
        // toast; one at 1500 ms keeps it.
        duration = System.currentTimeMillis() - startTime;

        if (duration < 1000 && panel.isShowing()) {
            // too short record time
            cancelRecording();
            ToastHelper.show(context.getString(R.string.lilithchat_sdk_record_tips_too_short));
        } else {
            finishAndEncode();
        }

        // Reset after the choice so panel.isShowing is still true when it is tested.
        resetUi();
    }

    private void abortRecording() {
        // Used when the release came before the recorder was ready; the UI reset and toast are
        // posted back after the queued stop.
        unmuteStream();
        getActionQueue().enqueue(new Runnable() {
            @Override
            public void run() {
                // true is passed on both discard paths; finishRecorder passes false on the path
                // that sets sending.
                recorder.stop(true);
                ThreadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        resetUi();
                        ToastHelper.show(context.getString(R.string.lilithchat_sdk_record_tips_too_short));
                    }
                });
            }
        });
    }

    private void cancelRecording() {
        unmuteStream();
        getActionQueue().enqueue(new Runnable() {
            @Override
            public void run() {
                recorder.stop(true);
            }
        });
    }

    private void finishRecorder() {
        unmuteStream();
        getActionQueue().enqueue(new Runnable() {
            @Override
            public void run() {
                recorder.stop(false);
            }
        });
    }

    private void startRecordingAsync() {
        getActionQueue().enqueue(new Runnable() {
            @Override
            public void run() {
                // prepareRecorder runs on the queue and its result is handed to the UI thread
                // through onRecordReady.
                Pair<Boolean, String> result = prepareRecorder();
                onRecordReady(result);
            }
        });

    }

    private void onRecordReady(final Pair<Boolean, String> result) {
        ThreadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // On failure result.second holds the reason shown in the toast; the cancel path
                // closes the panel, unmutes and stops the recorder.
                if (result.first) {
                    // record start ok
                    startRecording();
                } else {
                    // clear ui
                    onCancelClick(null);
                    Toast.makeText(context, result.second, Toast.LENGTH_SHORT).show();
                }
            }
        });

    }

    private Pair<Boolean, String> prepareRecorder() {
        // Checked again here on the queue, even after the permission callback reported a grant.
        if (context.checkCallingOrSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            return new Pair<>(false, "No recording permission");
        }

        // Each take gets a new file named by the current time in ms under the cache/audlocal
        // directory.
        recordPath = createCachePath();
        if (recordPath == null) {
            return new Pair<>(false, "Failed to create recording cache");
        }

        // A false return from start is reported as a device failure and no timer is started.
        if (!recorder.start(true, recordPath)) {
            return new Pair<>(false, "Recording failed, please check the device");
        }

        AppLogger.log("init voice recorder ok ... ");

        return new Pair<>(true, null);
    }

    protected String createCachePath() {
        return StorageUtil.getDirectory(context, "cache/audlocal").getAbsolutePath() + File.separator + System.currentTimeMillis();
    }

    private void resetUi() {
        cancelTimer();
        panel.dismiss();
    }

    private void finishAndEncode() {
        finishRecorder();
        // sending is set as soon as the stop is queued and stays set until onEncoded runs.
        sending = true;
    }

    @Override
    public void onEncodeComplete(long encodeTime) {
        AppLogger.log("voice encode complete ... >>> " + encodeTime);
        int voiceDuration = -1;
        // An encode time of 100 ms or less is reported as -1, which shows the failure toast;
        // otherwise the duration is read back from the file via VoicePlayHelper.
        if (encodeTime > 100) {
            voiceDuration = getEncodedVoiceDuration();
        }
        // State is only touched after notifyEncoded moves the result to the UI thread.
        notifyEncoded(voiceDuration);
    }

    private int getEncodedVoiceDuration() {
        return VoicePlayHelper.getInstance().getDuration(recordPath);
    }

    private void notifyEncoded(final int result) {
        ThreadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                onEncoded(result);
            }
        });
    }

    private void onEncoded(int result) {
        if (result == -1) {
            ToastHelper.show(context.getString(R.string.lilithchat_sdk_record_tips_fail));
        } else {
            notifyRecordFinish(result);
        }
        // Cleared after the listener has used recordPath, so notifyRecordFinish must run first.
        recordPath = null;
        sending = false;
        duration = 0;
    }

    private void notifyRecordFinish(int duration) {
        if (recordListener == null) {
            return;
        }
        // Rounds ms to whole seconds and caps at 60: 59600 gives 60, and 61400 gives 61, which
        // 61000 > 60000 cuts to 60.
        int seconds = (int) Math.round(duration / 1000.0);
        if (seconds * tickInterval > maxDuration) {
            seconds = maxDuration / tickInterval;
        }
        recordListener.onRecordFinish(recordPath, seconds);
    }

    private final int volumeThreshold = 10;
    /**
     * Counts dropped volume callbacks: ten are skipped, the eleventh updates the panel and
     * restarts the count.
     */
    int volumeCounter = 0;

    @Override
    public void onRecordVolumeChange(final int volume) {
        if (volumeCounter < volumeThreshold) {
            volumeCounter++;
            return;
        }
        volumeCounter = 0;
        ThreadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (panel != null) {
                    panel.setVolume(volume);
                }
            }
        });
    }

    /**
     * Each tick refreshes the time text; the finish records the full duration and stops the take
     * as if released.
     */
    private class RecordTimer extends CountDownTimer {
        public RecordTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            updateTimer(millisUntilFinished);
        }

        @Override
        public void onFinish() {
            // startTime is still set here; scheduleStop's resetUi clears it later, which is why a
            // release after the cap finds 0.
            duration = System.currentTimeMillis() - startTime;
            updateTimer(0);
            scheduleStop();
        }
    }
}
