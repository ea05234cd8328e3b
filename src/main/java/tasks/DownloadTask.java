/*
 * A save of image bytes to Pictures/EZShop run off the main thread: it calls saveToPictures and
 * answers the waiting channel result with the outcome on the main thread.
 */
package tasks;

import androidx.annotation.NonNull;

import com.hx.ezshop.MainActivity;

import io.flutter.plugin.common.MethodChannel.Result;

public final class DownloadTask implements Runnable {
    private final MainActivity activity;
    private final byte[] bytes;
    private final String fileName;
    private final String mimeType;
    private final Result result;

    public DownloadTask(@NonNull MainActivity activity, @NonNull byte[] bytes,
                        @NonNull String fileName, @NonNull String mimeType,
                        @NonNull Result result, int kind) {
        // kind is the callers' form: 0, the save, is the only task there is.
        this.activity = activity;
        this.bytes = bytes;
        this.fileName = fileName;
        this.mimeType = mimeType;
        this.result = result;
    }

    @Override
    public void run() {
        boolean saved = activity.saveToPictures(fileName, mimeType, bytes);
        activity.runOnUiThread(() -> result.success(saved));
    }
}
