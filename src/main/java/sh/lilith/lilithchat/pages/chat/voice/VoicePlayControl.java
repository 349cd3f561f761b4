/*
 * Drives voice-message playback in a chat list as a single instance that receives
 * VoicePlayHelper's callbacks. A press goes through playVoice. It refuses while the item uploads
 * or is already downloading, starts a download when the file is missing, and otherwise toggles
 * playback of that file. One current PlayButton is kept behind a soft reference so the previously
 * active button can be reset. When a voice finishes, the next later received voice message of
 * extension type 1024 is found in the attached adapter and played, after a download if needed, and
 * that row's PlayControlListener, kept per list position, is told; attach must come first, and
 * detach stops this auto-play.
 */
package sh.lilith.lilithchat.pages.chat.voice;

import android.content.Context;
import android.os.AsyncTask;
import android.util.SparseArray;
import android.widget.ListView;

import java.io.File;
import java.lang.ref.SoftReference;
import java.util.List;

import sh.lilith.lilithchat.common.toast.ToastHelper;
import sh.lilith.lilithchat.im.ChatAdapter;
import sh.lilith.lilithchat.im.item.ChatListItem;
import sh.lilith.lilithchat.im.storage.MessageIndex;
import sh.lilith.lilithchat.lib.log.AppLogger;
import sh.lilith.lilithchat.lib.thread.ThreadUtils;
import sh.lilith.lilithchat.lib.ui.PlayButton;
import sh.lilith.lilithchat.pojo.ChatMessage;

public class VoicePlayControl implements VoicePlayHelper.VoicePlayListener {
    /**
     * Created on the first getInstance call; the private constructor is where the instance
     * registers itself as VoicePlayHelper's listener.
     */
    private static VoicePlayControl instance;

    private ListView listView;
    private ChatAdapter chatAdapter;
    /**
     * The button whose animation mirrors current playback; held softly, so every read checks get()
     * for null before use.
     */
    private SoftReference<PlayButton> playButtonRef;
    /**
     * Row listeners keyed by list position as given to setPlayControlListener, looked up again by
     * notifyStartPlay with a visible row index.
     */
    private SparseArray<SoftReference<PlayControlListener>> listeners = new SparseArray<>();

    public static VoicePlayControl getInstance() {
        if (instance == null) {
            instance = new VoicePlayControl();
        }
        return instance;
    }

    private VoicePlayControl() {
        VoicePlayHelper.getInstance().setVoicePlayListener(this);
    }

    public void setPlayButtonRef(PlayButton button) {
        if (playButtonRef != null) {
            playButtonRef.clear();
        }
        playButtonRef = new SoftReference<>(button);
    }

    public void attach(ListView listView, ChatAdapter chatAdapter) {
        this.listView = listView;
        this.chatAdapter = chatAdapter;
    }

    public void detach() {
        chatAdapter = null;
        listView = null;
    }

    /**
     * Replaces any listener stored for this position; the old soft reference is cleared so it no
     * longer hands out the previous listener.
     */
    public void setPlayControlListener(int position, final PlayControlListener playControlListener) {
        SoftReference<PlayControlListener> ref = listeners.get(position);
        if (ref != null && ref.get() != null) {
            ref.clear();
        }

        listeners.put(position, new SoftReference<PlayControlListener>(playControlListener));
    }

    /**
     * Stops the helper's playback first, then the animation of the current button if it is still
     * playing.
     */
    public void stop() {
        VoicePlayHelper.getInstance().stop();
        stopPlayingButton();
    }

    /**
     * Called when user press play button for voice messages
     */
    public void playVoice(final PlayButton button, boolean floatWindow, int messageId, VoiceDownloader.ProgressListener listener) {
        // The item carries the message, its url, local path, upload flag and any download task;
        // the float-window flag set here is read later by startPlayback.
        final VoicePlayItem playItem = VoicePlayItemFactory.obtain(button, messageId);
        playItem.inFloatWindow = floatWindow;
        if (playItem.uploading) {
            ToastHelper.show("语音正在上传中...");
            return;
        }
        String destPath = playItem.localPath;
        String srcPath = playItem.url;

        VoiceDownloader.DownloadTask downloadTask = playItem.downloadTask;
        // A task that is neither cancelled nor FINISHED is PENDING or RUNNING, so a second press
        // while it works only shows a toast.
        if (downloadTask != null) {
            if (!downloadTask.isCancelled() && downloadTask.getStatus() != AsyncTask.Status.FINISHED) {
                // skip because already downloading the voice file in currently running task.
                ToastHelper.show("正在下载中...");
                return;
            }
        }

        // Once a download starts the press ends here; this method does not start playback when the
        // file arrives, only the passed listener hears of the download.
        boolean asyncDownload = startDownload(playItem, srcPath, destPath, listener);
        if (asyncDownload) {
            return;
        }
        startPlayback(button, playItem);
    }

    /**
     * Same download step as playVoice but without the upload and running-task checks.
     */
    public boolean prepareDownload(final PlayButton button, final int messageId, VoiceDownloader.ProgressListener listener) {
        final VoicePlayItem playItem = VoicePlayItemFactory.obtain(button, messageId);
        return startDownload(playItem, playItem.url, playItem.localPath, listener);
    }

    /**
     * Returns true only when a new download was started; a null destPath or a file already present
     * returns false, telling the caller it can play at once.
     */
    public boolean startDownload(final VoicePlayItem playItem, String srcPath, String destPath, VoiceDownloader.ProgressListener listener) {
        boolean asyncDownload = false;
        if (destPath != null) {
            // check whether voice target file exist
            boolean isExist;

            ChatMessage chatMsg = playItem.chatMessage;

            // For extension type 768 the message content is itself a file path, so either that
            // file or the downloaded copy counts as present.
            if (chatMsg.getExtensionType() == 768) {
                String playTargetPath = chatMsg.content;
                isExist = new File(playTargetPath).exists() || new File(destPath).exists();
            } else {
                isExist = new File(destPath).exists();
            }
            if (!isExist) {
                // cancel the previous download task
                VoiceDownloader.DownloadTask downloadTask = playItem.downloadTask;
                // An earlier, not yet cancelled task for this item is cancelled with interruption
                // before the new one takes its place in the item.
                if (downloadTask != null && !downloadTask.isCancelled()) {
                    downloadTask.cancel(true);
                }
                // start downloading the voice file asynchronously
                downloadTask = VoiceDownloader.download(srcPath, destPath, listener);
                playItem.downloadTask = downloadTask;
                asyncDownload = true;
            }
        }
        return asyncDownload;
    }

    public void startPlayback(PlayButton button, VoicePlayItem playItem) {
        // make the selected button the current one
        updateCurrentButton(button, true);
        String playTargetPath;
        // Same 768 rule as in startDownload: play the content path directly when that file is
        // there, else the downloaded copy.
        if (playItem.chatMessage.getExtensionType() == 768 && new File(playItem.chatMessage.content).exists()) {
            playTargetPath = playItem.chatMessage.content;
        } else {
            playTargetPath = playItem.localPath;
        }

        // Pressing the button whose file is already playing stops it, so one press toggles between
        // play and stop.
        boolean isPlaying = VoicePlayHelper.getInstance().isPlaying(playTargetPath);
        if (isPlaying) {
            VoicePlayHelper.getInstance().stop();
            button.stopPlayAnimation();
        } else {
            playLocalFile(playItem.chatMessage, playTargetPath, playItem.inFloatWindow);
            button.startPlayAnimation();
        }
    }

    private void playLocalFile(ChatMessage chatMsg, String target, boolean isInFloating) {
        VoicePlayHelper helper = VoicePlayHelper.getInstance();
        // The float window is prepared before play so the helper is set up for it when playback
        // begins.
        if (isInFloating) {
            helper.prepareFloatWindow();
        }
        helper.play(chatMsg, target);
    }

    /**
     * Makes the given button the current one and resets the previous one.
     */
    public void updateCurrentButton(PlayButton currentButton, boolean needCancelDownload) {
        PlayButton playButton = null;
        if (playButtonRef != null) {
            playButton = playButtonRef.get();
        }

        // A different, still reachable previous button is reset and the reference dropped;
        // needCancelDownload true also cancels a download still running for that button's item.
        if (playButton != null && !currentButton.equals(playButton)) {
            resetButton(playButton, needCancelDownload);
            playButtonRef = null;
        }

        // Also covers a reference whose button was reclaimed; pressing the same button again keeps
        // the existing reference.
        if (playButtonRef == null || playButtonRef.get() == null) {
            playButtonRef = new SoftReference<>(currentButton);
        }
    }

    private void resetButton(PlayButton button, boolean needCancelDownload) {
        if (button.isPlaying()) {
            button.stopPlayAnimation();
        }
        // cancel a running voice download of the reused button
        VoicePlayItem playItem = (VoicePlayItem) button.getTag();
        // The tag must be a VoicePlayItem or null for this cast; a button without one only has its
        // animation stopped.
        if (playItem == null) {
            return;
        }
        if (!needCancelDownload) {
            return;
        }
        VoiceDownloader.DownloadTask downloadTask = playItem.downloadTask;
        if (downloadTask != null) {
            if (!downloadTask.isCancelled() && downloadTask.getStatus() != AsyncTask.Status.FINISHED) {
                // cancelDownload is used here, unlike the cancel(true) in startDownload.
                downloadTask.cancelDownload();
            }
        }
    }

    public void stopPlayingButton() {
        PlayButton playButton = null;
        if (playButtonRef != null) {
            playButton = playButtonRef.get();
        }
        // The reference is dropped only when the button was still animating, so an already stopped
        // button stays current.
        if (playButton != null && playButton.isPlaying()) {
            playButton.stopPlayAnimation();
            playButtonRef = null;
        }
    }

    @Override
    public void onStart(int voiceMsgId) {
    }

    @Override
    public void onError(String error) {
        stopPlayingButton();
    }

    @Override
    public void onFocusStop(ChatMessage chatMsg, String voicePath) {
        stopPlayingButton();
    }

    @Override
    public void onComplete(final ChatMessage chatMsg, String voicePath) {
        // chatMsg may be null; the button is stopped either way, but only a known message can lead
        // on to the next one.
        if (chatMsg != null) {
            AppLogger.log("voice play complete, index: " + chatMsg.getIndex().getValue() + " -- file:" + voicePath);
        }
        stopPlayingButton();

        if (chatMsg == null) {
            return;
        }

        // Handed to ThreadUtils.post instead of run inside this callback; the playback it finds is
        // moved to the UI thread separately in playNext.
        postPlayNext(chatMsg);
    }

    private void postPlayNext(final ChatMessage chatMsg) {
        ThreadUtils.post(new Runnable() {
            @Override
            public void run() {
                playNext(chatMsg);
            }
        });
    }

    /**
     * Scans items in adapter order and takes the first one that compares after the finished
     * message, is a RECEIVED_VOICE_MESSAGE row and has extension type 1024. Example: finished
     * message at index 5, then 6 (sent voice) and 7 (received, 1024): 6 fails the type test, so 7
     * is played.
     */
    public void playNext(final ChatMessage chatMsg) {
        if (listView == null || chatAdapter == null) {
            return;
        }
        List<ChatListItem> items = chatAdapter.getItems();
        if (items == null || items.size() == 0) {
            return;
        }
        int size = items.size();
        for (int i = 0; i < size; i++) {
            ChatListItem item = items.get(i);
            final ChatMessage candidate = item.getChatMessage();
            if (candidate == null) {
                continue;
            }
            int checkRet = candidate.compareTo(chatMsg);
            // Results 0 and -1, the finished message itself and messages ordered before it, are
            // skipped.
            if (checkRet == 0 || checkRet == -1) {
                continue;
            }
            ChatListItem.ChatItemType type = item.getItemType();
            if (type == ChatListItem.ChatItemType.RECEIVED_VOICE_MESSAGE && candidate.getExtensionType() == 1024) {
                ThreadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        playNextVoice(candidate, false);
                    }
                });
                // Only the first match plays; the one after it follows when this one completes.
                break;
            }
        }
    }

    private void playNextVoice(final ChatMessage chatMsg, boolean isInFloating) {
        if (listView == null || chatAdapter == null) {
            return;
        }
        Context context = listView.getContext();
        String url = chatMsg.content;
        // The local path is derived from the content url rather than from a VoicePlayItem, and
        // playNext passes false for the float window.
        String targetPath = VoiceDownloader.getLocalPath(context, url);
        AppLogger.log("find next voice on index: " + chatMsg.getIndex().getValue() + " -- file:" + targetPath);
        File voiceFile = new File(targetPath);
        if (voiceFile.exists()) {
            onVoiceReady(chatMsg, targetPath, isInFloating);
        } else {
            AppLogger.log("voice file not exit, try download...");
            // The listener resumes the chain: success plays the file, failure searches again after
            // this same message, so a failed download is passed over.
            VoiceDownloader.download(url, targetPath, new VoiceDownloadListener(chatMsg, targetPath, isInFloating));
        }
    }

    private void onVoiceReady(ChatMessage chatMsg, String voicePath, boolean isInFloating) {
        playLocalFile(chatMsg, voicePath, isInFloating);
        // Marked as played, and the row told, only after playback was requested.
        VoicePlayItemFactory.markPlayed(chatMsg);
        playVisibleMessage(chatMsg.getIndex());
    }

    private void playVisibleMessage(MessageIndex msg) {
        if (listView == null || chatAdapter == null) {
            return;
        }
        // Only rows on screen are checked; a message scrolled out of view gets no onStartPlay
        // call.
        int firstVisible = listView.getFirstVisiblePosition();
        int lastVisible = listView.getLastVisiblePosition();
        // Both bounds are visible rows, so the last one is matched too.
        for (int i = firstVisible; i <= lastVisible; i++) {
            ChatListItem item = (ChatListItem) chatAdapter.getItem(i);
            if (item != null) {
                ChatMessage candidate = item.getChatMessage();
                if (candidate != null && candidate.getIndex().compareTo(msg) == 0) {
                    // The adapter position doubles as the listener key, and 0 is passed as the
                    // icon value.
                    notifyStartPlay(i, 0);
                    break;
                }
            }
        }
    }

    private void notifyStartPlay(int position, int icon) {
        SoftReference<PlayControlListener> ref = listeners.get(position);
        if (ref != null && ref.get() != null) {
            ref.get().onStartPlay(icon);
        }
    }

    /**
     * Download callbacks for auto-play; progress updates are ignored.
     */
    public class VoiceDownloadListener implements VoiceDownloader.ProgressListener {
        final ChatMessage mChatMsg;
        final String mDestPath;
        final boolean mInFloatWindow;

        VoiceDownloadListener(ChatMessage chatMsg, String destPath, boolean floatWindow) {
            mChatMsg = chatMsg;
            mDestPath = destPath;
            mInFloatWindow = floatWindow;
        }

        @Override
        public void onProgressUpdate(int progress) {
        }

        @Override
        public void onComplete() {
            onVoiceReady(mChatMsg, mDestPath, mInFloatWindow);
        }

        @Override
        public void onError() {
            postPlayNext(mChatMsg);
        }
    }

    public interface PlayControlListener {
        void onStartPlay(int voiceMsgIndex);
    }
}
