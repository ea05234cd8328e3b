/*
 * Serves a Flutter method channel that lets Dart check and request gallery read permissions, list
 * albums and pages of media from MediaStore, and fetch JPEG thumbnails, downscaled full images or
 * a cached copy of a video file. Each handled call is answered through replyMain, which posts the
 * answer to the main looper, while queries, decodes and copies run on a four-thread pool. A
 * permission request parks the channel result in pendingPermResult until the attached activity
 * reports back through onRequestPermissionsResult, so an activity must be attached for a prompt to
 * appear. Full-image loading walks a chain of decoders, file paths, raw bytes and thumbnails until
 * one yields bytes, and every decoded bitmap ends in encodeScaledJpeg, which fits it inside the
 * requested bounds and recycles it.
 */
package com.hx.ez_media_picker;

import android.Manifest;
import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ColorSpace;
import android.graphics.ImageDecoder;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.util.Log;
import android.util.Size;
import android.webkit.MimeTypeMap;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;

import gallery.AlbumEntry;
import gallery.MediaMeta;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.MethodChannel.MethodCallHandler;
import io.flutter.plugin.common.MethodChannel.Result;
import io.flutter.plugin.common.PluginRegistry.RequestPermissionsResultListener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kotlin.Pair;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.math.MathKt;
import kotlin.ranges.RangesKt;
import kotlin.text.StringsKt;

/**
 * Native Android gallery backend for `ez_media_picker`. Uses `MediaStore` only — no custom ContentProvider or
 * {@code ACCESS_MEDIA_LOCATION}; full-image decode clamps to {@code maxWidth}/{@code maxHeight}.
 */
public final class EzMediaPickerPlugin implements FlutterPlugin, MethodCallHandler, ActivityAware, RequestPermissionsResultListener {
    /**
     * Log tag used by every warning written below.
     */
    private static final String TAG = "EzMediaPicker";
    /**
     * Registered in onAttachedToEngine; the Dart side must use the same string for its calls to
     * reach this handler.
     */
    private static final String CHANNEL_NAME = "com.hx.ez_media_picker/gallery";
    /** Sentinel album id from Dart for "All" — reserved, not a valid {@link MediaStore} bucket id. */
    private static final String ALBUM_ALL_ID = "__all__";
    /**
     * Passed to ActivityCompat.requestPermissions; onRequestPermissionsResult ignores callbacks
     * carrying any other code and leaves them to other listeners.
     */
    private static final int REQ_GALLERY_PERM = 61091;

    /**
     * 12 × 1024 × 1024 = 12,582,912 bytes, the most readRawImageBytesFallback will buffer from one
     * URI before giving up on it.
     */
    private static final long MAX_RAW_FALLBACK_BYTES = 12L * 1024L * 1024L;
    /**
     * 120 × 1024 × 1024 = 125,829,120 bytes; exportVideoToCache refuses videos whose MediaStore
     * size is above this and aborts a copy once more than this many bytes have been written.
     */
    private static final long MAX_VIDEO_EXPORT_BYTES = 120L * 1024L * 1024L;
    /**
     * 2 × 60 × 60 × 1000 = 7,200,000 ms; files in the video cache folder last modified longer ago
     * than this are deleted at the next export.
     */
    private static final long VIDEO_CACHE_TTL_MS = 2L * 60L * 60L * 1000L;
    /**
     * Permission name used as a plain string; requested together with READ_MEDIA_IMAGES on API
     * 34+, and reported as "limited" when granted without READ_MEDIA_IMAGES.
     */
    private static final String PERM_READ_MEDIA_VISUAL_USER_SELECTED = "android.permission.READ_MEDIA_VISUAL_USER_SELECTED";
    /**
     * Ceiling on the pixel count of a BitmapFactory decode; at 4 bytes per ARGB_8888 pixel,
     * 16,000,000 pixels is 64,000,000 bytes. calculateInSampleSize keeps doubling the sample size
     * until the decoded frame fits under it.
     */
    private static final long MAX_DECODE_PIXELS = 16_000_000L;

    /**
     * Set while attached to the engine; its handler is removed and the field cleared on detach.
     */
    private MethodChannel channel;
    /**
     * Taken from the engine binding. Each call copies it into a local before queuing work, so a
     * detach that nulls this field cannot null the context in the middle of a running query.
     */
    private Context appContext;
    /**
     * Needed only to show the permission dialog; null between activity detach and reattach, in
     * which case handleRequestPermission answers with the current status instead of prompting.
     */
    private Activity activity;
    /**
     * Shared by all MediaStore queries, decodes and video copies; at most four run at once and
     * later calls queue behind them.
     */
    private ExecutorService executor = Executors.newFixedThreadPool(4);
    /**
     * Bound to the main looper; replyMain posts through it so every Result is answered on the
     * platform thread, whichever pool thread produced the value.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    // Only set while attached to an Activity.
    private ActivityPluginBinding activityBinding;
    /**
     * The single outstanding permission request. While it is non-null, further requests are
     * answered with the current status, and onRequestPermissionsResult clears it before answering
     * so it is answered once.
     */
    private Result pendingPermResult;
    /**
     * Set when a request is launched and reset when its callback arrives.
     */
    private boolean pendingPermIncludeVideos;
    /**
     * Once true, handleRequestPermission no longer prompts solely because video access is missing,
     * so a declined video prompt is not repeated on each call while this plugin instance lives.
     */
    private boolean requestedVideoPermOnce;

    @Override
    public void onAttachedToEngine(@NonNull FlutterPluginBinding binding) {
        appContext = binding.getApplicationContext();
        // A shut-down pool rejects new tasks, so one left over from an earlier
        // onDetachedFromEngine is replaced before the channel starts taking calls.
        if (executor.isShutdown()) executor = Executors.newFixedThreadPool(4);
        channel = new MethodChannel(binding.getBinaryMessenger(), CHANNEL_NAME);
        channel.setMethodCallHandler(this);
    }

    @Override
    public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding) {
        // The handler is removed first so no new call arrives while the context is being dropped.
        if (channel != null) channel.setMethodCallHandler(null);
        channel = null;
        appContext = null;
        pendingPermResult = null;
        // shutdownNow stops queued tasks from starting and interrupts running ones;
        // onAttachedToEngine builds a new pool if this instance is attached again.
        executor.shutdownNow();
    }

    /**
     * Registering as a permission listener is what routes the dialog outcome to
     * onRequestPermissionsResult; each detach path removes the registration again.
     */
    @Override
    public void onAttachedToActivity(@NonNull ActivityPluginBinding binding) {
        activity = binding.getActivity();
        activityBinding = binding;
        binding.addRequestPermissionsResultListener(this);
    }

    /**
     * The listener and activity are dropped but pendingPermResult is kept, so a request in flight
     * can still be answered once the listener is registered again on reattach.
     */
    @Override
    public void onDetachedFromActivityForConfigChanges() {
        if (activityBinding != null) activityBinding.removeRequestPermissionsResultListener(this);
        activityBinding = null;
        activity = null;
    }

    @Override
    public void onReattachedToActivityForConfigChanges(@NonNull ActivityPluginBinding binding) {
        // Reattach goes through the same path as a first attach, registering the listener on the
        // new binding.
        onAttachedToActivity(binding);
    }

    /**
     * No callback can reach a request in flight once its activity is gone, so it is answered with
     * the current status and cleared, and a later request can prompt again.
     */
    @Override
    public void onDetachedFromActivity() {
        if (activityBinding != null) activityBinding.removeRequestPermissionsResultListener(this);
        activityBinding = null;
        activity = null;
        Result r = pendingPermResult;
        pendingPermResult = null;
        pendingPermIncludeVideos = false;
        if (r != null) replyMain(r, currentPermissionStatus());
    }

    /**
     * Dispatches by method name. Arguments are parsed and clamped here on the calling thread and
     * only the MediaStore work goes to the executor. Each known branch answers once, directly or
     * after its task finishes, falling back to an empty list or null when the context is missing
     * or the task throws; unknown names get notImplemented.
     */
    @Override
    public void onMethodCall(@NonNull MethodCall call, @NonNull Result result) {
        switch (call.method) {
            case "hasGalleryPermissionDeclared":
                replyMain(result, hasGalleryPermissionDeclared());
                break;
            case "requestPermission": {
                Boolean includeV = call.argument("includeVideos");
                // A missing or null includeVideos argument counts as false, here and in the
                // branches below.
                boolean requestVideos = includeV != null && includeV;
                // forceRequest false: an existing "limited" grant is returned as-is instead of
                // prompting again.
                handleRequestPermission(false, requestVideos, result);
                break;
            }
            case "requestMoreLimitedPhotos": {
                Boolean includeV = call.argument("includeVideos");
                boolean requestVideos = includeV != null && includeV;
                // forceRequest true lets a caller holding a "limited" grant trigger the permission
                // prompt again.
                handleRequestPermission(true, requestVideos, result);
                break;
            }
            case "listAlbums": {
                Context ctx = appContext;
                Boolean includeV = call.argument("includeVideos");
                boolean includeVideos = includeV != null && includeV;
                // With no context the engine is detached, so the call is answered with an empty
                // list instead of queuing work.
                if (ctx == null) { replyMain(result, Collections.emptyList()); break; }
                executor.execute(() -> {
                    List<Map<String, Object>> albums;
                    try {
                        albums = queryAlbums(ctx, includeVideos);
                    } catch (Throwable t) {
                        albums = Collections.emptyList();
                    }
                    replyMain(result, albums);
                });
                break;
            }
            case "listPhotos": {
                Context ctx = appContext;
                String albumId = call.argument("albumId");
                // A missing albumId selects the "All" pseudo-album.
                if (albumId == null) albumId = ALBUM_ALL_ID;
                Integer offsetArg = call.argument("offset");
                int offset = offsetArg != null ? offsetArg : 0;
                Integer limitArg = call.argument("limit");
                int limit = limitArg != null ? limitArg : 60;
                // Example: limit 0 becomes 1 and limit 500 becomes 300, so one page never exceeds
                // 300 entries.
                limit = RangesKt.coerceIn(limit, 1, 300);
                Boolean includeV = call.argument("includeVideos");
                boolean includeVideos = includeV != null && includeV;
                // Negative offsets are treated as 0; offsets past the end give an empty page in
                // queryPhotos.
                offset = Math.max(0, offset);
                if (ctx == null) { replyMain(result, Collections.emptyList()); break; }
                // The lambda needs effectively final values, so the reassigned locals are copied
                // first.
                String finalAlbumId = albumId;
                int finalOffset = offset;
                int finalLimit = limit;
                boolean finalIncludeVideos = includeVideos;
                executor.execute(() -> {
                    List<Map<String, Object>> photos;
                    try {
                        photos = queryPhotos(ctx, finalAlbumId, finalOffset, finalLimit, finalIncludeVideos);
                    } catch (Throwable t) {
                        photos = Collections.emptyList();
                    }
                    replyMain(result, photos);
                });
                break;
            }
            case "getThumbnail": {
                Context ctx = appContext;
                // The id arrives as a decimal string; a non-numeric value such as "abc" parses to
                // null and the call answers null.
                Long id = toLongOrNull(call.argument("id"));
                Integer wArg = call.argument("width");
                int w = wArg != null ? wArg : 260;
                Integer hArg = call.argument("height");
                int h = hArg != null ? hArg : 260;
                Integer qArg = call.argument("quality");
                int quality = qArg != null ? qArg : 75;
                // Sizes are clamped to 64..1024 and quality to 30..100; for example a 2000×40
                // request becomes 1024×64.
                w = RangesKt.coerceIn(w, 64, 1024);
                h = RangesKt.coerceIn(h, 64, 1024);
                quality = RangesKt.coerceIn(quality, 30, 100);
                String mediaType = call.argument("mediaType");
                if (mediaType == null) mediaType = "image";
                // Lowercased with Locale.ROOT so "VIDEO" still selects the video path on any
                // device locale; any value other than "video" is handled as an image.
                mediaType = mediaType.toLowerCase(Locale.ROOT);
                // Null, zero or negative ids answer null without touching MediaStore.
                if (ctx == null || id == null || id <= 0) { replyMain(result, null);
                    break;
                }
                int finalW = w;
                int finalH = h;
                int finalQuality = quality;
                String finalMediaType = mediaType;
                executor.execute(() -> {
                    byte[] out;
                    try {
                        // Failures are logged with the id and media type and answered as null.
                        out = loadThumbnailBytes(ctx, id, finalW, finalH, finalQuality, finalMediaType);
                    } catch (Throwable t) {
                        Log.w(TAG, "getThumbnail failed id=" + id + " mediaType=" + finalMediaType, t);
                        out = null;
                    }
                    replyMain(result, out);
                });
                break;
            }
            case "getFullImage": {
                Context ctx = appContext;
                Long id = toLongOrNull(call.argument("id"));
                Integer mwArg = call.argument("maxWidth");
                int maxW = mwArg != null ? mwArg : 1600;
                Integer mhArg = call.argument("maxHeight");
                int maxH = mhArg != null ? mhArg : 1600;
                Integer qArg = call.argument("quality");
                int quality = qArg != null ? qArg : 85;
                // Bounds are clamped to 256..4096 and quality to 40..100; the defaults are
                // 1600×1600 at 85.
                maxW = RangesKt.coerceIn(maxW, 256, 4096);
                maxH = RangesKt.coerceIn(maxH, 256, 4096);
                quality = RangesKt.coerceIn(quality, 40, 100);
                if (ctx == null || id == null || id <= 0) { replyMain(result, null);
                    break;
                }
                int finalMaxW = maxW;
                int finalMaxH = maxH;
                int finalQuality = quality;
                executor.execute(() -> {
                    byte[] out;
                    try {
                        out = loadFullImageBytes(ctx, id, finalMaxW, finalMaxH, finalQuality);
                    } catch (Throwable t) {
                        Log.w(TAG, "getFullImage failed id=" + id, t);
                        out = null;
                    }
                    replyMain(result, out);
                });
                break;
            }
            case "getVideoFile": {
                Context ctx = appContext;
                Long id = toLongOrNull(call.argument("id"));
                if (ctx == null || id == null || id <= 0) { replyMain(result, null);
                    break;
                }
                executor.execute(() -> {
                    String path;
                    try {
                        // Answers with an absolute path inside the app cache, or null.
                        path = exportVideoToCache(ctx, id);
                    } catch (Throwable t) {
                        Log.w(TAG, "getVideoFile failed id=" + id, t);
                        path = null;
                    }
                    replyMain(result, path);
                });
                break;
            }
            default:
                // Unknown names are answered directly on the calling thread.
                result.notImplemented();
                break;
        }
    }

    /**
     * Answers from currentPermissionStatus instead of grantResults, so the reply reflects the
     * image, user-selected and storage grants as re-read from the system after the dialog.
     * Returning false for a foreign request code, or when nothing is pending, leaves the callback
     * to other listeners.
     */
    @Override
    public boolean onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode != REQ_GALLERY_PERM) return false;
        Result r = pendingPermResult;
        if (r == null) return false;
        // Cleared before replying so a repeated callback for the same code finds nothing pending
        // and returns false.
        pendingPermResult = null;
        pendingPermIncludeVideos = false;
        replyMain(r, currentPermissionStatus());
        return true;
    }

    /**
     * Either replies at once with "authorized", "limited" or "denied", or launches the system
     * dialog and leaves the reply to onRequestPermissionsResult. A manifest that does not declare
     * the gallery permission always yields "denied", since an undeclared permission cannot be
     * granted at runtime.
     */
    private void handleRequestPermission(boolean forceRequest, boolean includeVideos, Result result) {
        if (!hasGalleryPermissionDeclared()) {
            replyMain(result, "denied");
            return;
        }

        String status = currentPermissionStatus();
        // Prompts when either video access is wanted on API 33+, declared, not granted, never
        // asked for before and the grant is not "limited"; or images are not fully authorized and
        // the grant is not "limited" unless forceRequest is set. Example: "limited" with
        // forceRequest false replies "limited", with forceRequest true it prompts; "authorized"
        // with includeVideos on API 33 and no video grant prompts once, then replies "authorized".
        boolean shouldRequest = (includeVideos
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && hasVideoPermissionDeclared()
                && !hasVideoPermissionGranted()
                && !requestedVideoPermOnce
                && !"limited".equals(status))
                || (!"authorized".equals(status)
                && (!"limited".equals(status) || forceRequest));

        if (!shouldRequest) {
            replyMain(result, status);
            return;
        }
        Activity activityLocal = activity;
        // Without an activity no dialog can be shown, and with a request already pending a second
        // one would overwrite pendingPermResult; both cases reply with the current status.
        if (activityLocal == null || pendingPermResult != null) {
            replyMain(result, status);
            return;
        }

        // Request image reader first; VIDEO only when includeVideos.
        ArrayList<String> perms = new ArrayList<>(3);
        // API 34+ asks for images, videos when wanted and declared, and the user-selected
        // permission together; API 33 has no user-selected permission; older releases use the
        // single storage permission that covers both media types.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            perms.add(Manifest.permission.READ_MEDIA_IMAGES);
            if (includeVideos && hasVideoPermissionDeclared()) perms.add(Manifest.permission.READ_MEDIA_VIDEO);
            perms.add(PERM_READ_MEDIA_VISUAL_USER_SELECTED);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            perms.add(Manifest.permission.READ_MEDIA_IMAGES);
            if (includeVideos && hasVideoPermissionDeclared()) perms.add(Manifest.permission.READ_MEDIA_VIDEO);
        } else {
            perms.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        }

        // Marked before the dialog, so the video clause of shouldRequest stays false afterwards
        // whatever the user answers.
        if (includeVideos) requestedVideoPermOnce = true;
        pendingPermIncludeVideos = includeVideos;
        // Parked until onRequestPermissionsResult answers it.
        pendingPermResult = result;
        try {
            ActivityCompat.requestPermissions(activityLocal, perms.toArray(new String[0]), REQ_GALLERY_PERM);
        } catch (Throwable t) {
            // If launching the request throws, the parked result is released and answered "denied"
            // so Dart is not left waiting.
            pendingPermResult = null;
            replyMain(result, "denied");
        }
    }

    /**
     * Reports image access only; video grants do not change the answer. On API 34+ a full
     * READ_MEDIA_IMAGES grant wins over the user-selected one, API 33 has no limited state, and
     * older releases map the storage permission straight to "authorized" or "denied". A detached
     * plugin reports "denied".
     */
    private String currentPermissionStatus() {
        final Context ctx = appContext;
        if (ctx == null) return "denied";
        if (!hasGalleryPermissionDeclared()) return "denied";

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            if (ActivityCompat.checkSelfPermission(ctx, Manifest.permission.READ_MEDIA_IMAGES) == PackageManager.PERMISSION_GRANTED)
                return "authorized";
            if (ActivityCompat.checkSelfPermission(ctx, PERM_READ_MEDIA_VISUAL_USER_SELECTED) == PackageManager.PERMISSION_GRANTED)
                return "limited";
            return "denied";
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ActivityCompat.checkSelfPermission(ctx, Manifest.permission.READ_MEDIA_IMAGES) == PackageManager.PERMISSION_GRANTED)
                return "authorized";
            return "denied";
        }

        return ActivityCompat.checkSelfPermission(ctx, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                ? "authorized"
                : "denied";
    }

    /**
     * Checks the manifest for the permission this API level needs for images; below API 33
     * READ_EXTERNAL_STORAGE covers images and videos alike.
     */
    private boolean hasGalleryPermissionDeclared() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                ? hasPermissionInManifest(Manifest.permission.READ_MEDIA_IMAGES)
                : hasPermissionInManifest(Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    /**
     * Below API 33 this gives the same answer as hasGalleryPermissionDeclared, because one
     * permission covers both media types.
     */
    private boolean hasVideoPermissionDeclared() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                ? hasPermissionInManifest(Manifest.permission.READ_MEDIA_VIDEO)
                : hasPermissionInManifest(Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    /**
     * Granted-state counterpart of hasVideoPermissionDeclared; false when detached.
     */
    private boolean hasVideoPermissionGranted() {
        Context ctx = appContext;
        if (ctx == null) return false;
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                ? ActivityCompat.checkSelfPermission(ctx, Manifest.permission.READ_MEDIA_VIDEO) == PackageManager.PERMISSION_GRANTED
                : ActivityCompat.checkSelfPermission(ctx, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Looks the permission up in this package's requestedPermissions, the names its manifest
     * declares, not the ones granted. Returns false when detached, when the list is null or on any
     * PackageManager error.
     */
    private boolean hasPermissionInManifest(String permission) {
        Context ctx = appContext;
        if (ctx == null) return false;
        try {
            PackageManager pm = ctx.getPackageManager();
            String pkg = ctx.getPackageName();
            int flags = PackageManager.GET_PERMISSIONS;
            PackageInfo info;
            // The PackageInfoFlags overload exists from API 33; older releases take plain int
            // flags.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                info = pm.getPackageInfo(pkg, PackageManager.PackageInfoFlags.of(flags));
            } else {
                info = pm.getPackageInfo(pkg, flags);
            }
            String[] requested = info.requestedPermissions;
            if (requested == null) return false;
            return ArraysKt.contains(requested, permission);
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Scans every non-empty image row, plus video rows when asked, once in newest-first order,
     * building one entry per bucket and a leading "All" entry. Because rows are sorted by
     * DATE_MODIFIED then _ID descending, the first row seen becomes the "All" cover and the first
     * row of each bucket becomes that bucket's cover.
     */
    @NonNull
    private List<Map<String, Object>> queryAlbums(@NonNull Context ctx, boolean includeVideos) throws IOException {
        Map<String, AlbumEntry> albums = new LinkedHashMap<>();
        int allCount = 0;
        String allCoverId = "";
        String allCoverMediaType = "image";

        // The Files table lets images and videos come back in one cursor; the images table
        // suffices when videos are excluded.
        Uri uri = includeVideos
                ? MediaStore.Files.getContentUri("external")
                : MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        String[] projection = includeVideos
                ? new String[]{
                        MediaStore.MediaColumns._ID,
                        MediaStore.Images.Media.BUCKET_ID,
                        MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
                        MediaStore.Files.FileColumns.MEDIA_TYPE,
                }
                : new String[]{
                        MediaStore.Images.Media._ID,
                        MediaStore.Images.Media.BUCKET_ID,
                        MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
                };
        // SIZE > 0 drops zero-length rows, and the MEDIA_TYPE test keeps the Files table to images
        // and videos only.
        String selection = includeVideos
                ? "(" + MediaStore.Files.FileColumns.MEDIA_TYPE + " = " + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE +
                        " OR " + MediaStore.Files.FileColumns.MEDIA_TYPE + " = " + MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO + ")" +
                        " AND " + MediaStore.MediaColumns.SIZE + " > 0"
                : MediaStore.MediaColumns.SIZE + " > 0";
        String sort = MediaStore.MediaColumns.DATE_MODIFIED + " DESC, " + MediaStore.MediaColumns._ID + " DESC";

        try (Cursor c = ctx.getContentResolver().query(uri, projection, selection, null, sort)) {
            if (c == null) return Collections.emptyList();
            int idCol = c.getColumnIndex(MediaStore.MediaColumns._ID);
            int bucketIdCol = c.getColumnIndex(MediaStore.Images.Media.BUCKET_ID);
            int bucketNameCol = c.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
            // -1 when videos are excluded, which makes every row an image below.
            int mediaTypeCol = includeVideos ? c.getColumnIndex(MediaStore.Files.FileColumns.MEDIA_TYPE) : -1;
            while (c.moveToNext()) {
                // Without an _ID column no row can be identified, so every row is skipped.
                if (idCol < 0) continue;
                String id = String.valueOf(c.getLong(idCol));
                String mediaType = mediaTypeCol >= 0 && c.getInt(mediaTypeCol) == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO ? "video" : "image";
                // An empty allCoverId means no row has been seen yet, so only the first, newest
                // row sets the "All" cover; ids built with String.valueOf(long) are never empty.
                if (allCoverId.length() == 0) {
                    allCoverId = id;
                    allCoverMediaType = mediaType;
                }
                // Counted before the bucket check, so rows without a bucket still appear in the
                // "All" count while belonging to no album.
                allCount++;

                String bucketId = bucketIdCol >= 0 && c.getString(bucketIdCol) != null ? c.getString(bucketIdCol) : "";
                String bucketName = bucketNameCol >= 0 && c.getString(bucketNameCol) != null ? c.getString(bucketNameCol) : "";
                if (bucketId.length() <= 0) continue;

                AlbumEntry album = albums.get(bucketId);
                if (album == null) {
                    // A blank display name falls back to the bucket id so the album still has a
                    // label.
                    String name = StringsKt.isBlank(bucketName) ? bucketId : bucketName;
                    albums.put(bucketId, new AlbumEntry(bucketId, name, id, mediaType));
                } else {
                    // Later rows of a known bucket only add to its count; the cover stays the
                    // newest row.
                    album.count++;
                }
            }
        }

        // Room for every bucket plus "All".
        List<Map<String, Object>> out = new ArrayList<>(albums.size() + 1);
        // "All" comes first and only when at least one row was seen; its name is left empty.
        if (allCount > 0) {
            out.add(MapsKt.mapOf(
                    new Pair<String, Object>("id", ALBUM_ALL_ID),
                    new Pair<String, Object>("name", ""),
                    new Pair<String, Object>("count", allCount),
                    new Pair<String, Object>("coverId", allCoverId),
                    new Pair<String, Object>("coverMediaType", allCoverMediaType)));
        }

        // LinkedHashMap keeps first-seen order, so albums come out ordered by their newest item.
        for (AlbumEntry album : albums.values()) {
            out.add(MapsKt.mapOf(
                    new Pair<String, Object>("id", album.id),
                    new Pair<String, Object>("name", album.name),
                    new Pair<String, Object>("count", album.count),
                    new Pair<String, Object>("coverId", album.coverId),
                    new Pair<String, Object>("coverMediaType", album.coverMediaType)));
        }
        return out;
    }

    /**
     * Returns one page of media for the "All" view or a single bucket, with the same filter and
     * newest-first order as queryAlbums. Each map carries id as a string, name, width, height,
     * dateModified, mimeType, mediaType, durationMs and size.
     */
    @NonNull
    private List<Map<String, Object>> queryPhotos(@NonNull Context ctx, @NonNull String albumId, int offset, int limit, boolean includeVideos)
            throws IOException {
        Uri uri = includeVideos
                ? MediaStore.Files.getContentUri("external")
                : MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        String[] projection = includeVideos
                ? new String[]{
                        MediaStore.MediaColumns._ID,
                        MediaStore.MediaColumns.DISPLAY_NAME,
                        MediaStore.MediaColumns.WIDTH,
                        MediaStore.MediaColumns.HEIGHT,
                        MediaStore.MediaColumns.DATE_MODIFIED,
                        MediaStore.MediaColumns.MIME_TYPE,
                        MediaStore.MediaColumns.SIZE,
                        MediaStore.Files.FileColumns.MEDIA_TYPE,
                        MediaStore.MediaColumns.DURATION,
                }
                : new String[]{
                        MediaStore.Images.Media._ID,
                        MediaStore.Images.Media.DISPLAY_NAME,
                        MediaStore.Images.Media.WIDTH,
                        MediaStore.Images.Media.HEIGHT,
                        MediaStore.Images.Media.DATE_MODIFIED,
                        MediaStore.Images.Media.MIME_TYPE,
                        MediaStore.Images.Media.SIZE,
                };
        // A blank id or the "All" sentinel turns off the bucket filter.
        boolean isAll = StringsKt.isBlank(albumId) || ALBUM_ALL_ID.equals(albumId);
        String selection = includeVideos
                ? "(" + MediaStore.Files.FileColumns.MEDIA_TYPE + " = " + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE +
                        " OR " + MediaStore.Files.FileColumns.MEDIA_TYPE + " = " + MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO + ")" +
                        " AND " + MediaStore.MediaColumns.SIZE + " > 0"
                : MediaStore.MediaColumns.SIZE + " > 0";
        // The bucket id is bound as a selection argument rather than concatenated into the SQL.
        if (!isAll) selection += " AND " + MediaStore.Images.Media.BUCKET_ID + " = ?";
        String[] args = isAll ? null : new String[]{albumId};
        String sort = MediaStore.MediaColumns.DATE_MODIFIED + " DESC, " + MediaStore.MediaColumns._ID + " DESC";

        List<Map<String, Object>> out = new ArrayList<>(limit);
        try (Cursor c = ctx.getContentResolver().query(uri, projection, selection, args, sort)) {
            if (c == null) return out;
            // moveToPosition fails when offset is at or past the row count, which ends paging with
            // an empty list; e.g. 100 rows with offset 120 return [].
            if (!c.moveToPosition(offset)) return out;
            int idCol = c.getColumnIndex(MediaStore.Images.Media._ID);
            int nameCol = c.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME);
            int wCol = c.getColumnIndex(MediaStore.Images.Media.WIDTH);
            int hCol = c.getColumnIndex(MediaStore.Images.Media.HEIGHT);
            int modCol = c.getColumnIndex(MediaStore.Images.Media.DATE_MODIFIED);
            int mimeCol = c.getColumnIndex(MediaStore.Images.Media.MIME_TYPE);
            int sizeCol = c.getColumnIndex(MediaStore.MediaColumns.SIZE);
            int mediaTypeCol = includeVideos ? c.getColumnIndex(MediaStore.Files.FileColumns.MEDIA_TYPE) : -1;
            int durationCol = includeVideos ? c.getColumnIndex(MediaStore.MediaColumns.DURATION) : -1;
            int n = 0;
            do {
                long id = idCol >= 0 ? c.getLong(idCol) : 0L;
                // continue inside a do-while jumps to the loop condition, so a row with a bad id
                // is skipped without counting toward limit while the cursor still advances.
                if (id <= 0) continue;
                boolean isVideo = mediaTypeCol >= 0 && c.getInt(mediaTypeCol) == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO;
                // The built-in names and MIME types are used only when the column is missing or
                // null.
                String name = isVideo ? ("video_" + id + ".mp4") : ("image_" + id + ".jpg");
                if (nameCol >= 0 && c.getString(nameCol) != null) name = c.getString(nameCol);
                int cw = wCol >= 0 ? c.getInt(wCol) : 0;
                int ch = hCol >= 0 ? c.getInt(hCol) : 0;
                long mod = modCol >= 0 ? c.getLong(modCol) : 0L;
                String mime = isVideo ? "video/mp4" : "image/jpeg";
                if (mimeCol >= 0 && c.getString(mimeCol) != null) mime = c.getString(mimeCol);
                long size = sizeCol >= 0 ? c.getLong(sizeCol) : 0L;
                // Durations are reported for videos only, with negative values clamped to 0;
                // images always get 0.
                long durationMs = isVideo && durationCol >= 0 ? Math.max(0L, c.getLong(durationCol)) : 0L;
                out.add(MapsKt.mapOf(
                        new Pair<String, Object>("id", String.valueOf(id)),
                        new Pair<String, Object>("name", name),
                        new Pair<String, Object>("width", cw),
                        new Pair<String, Object>("height", ch),
                        new Pair<String, Object>("dateModified", mod),
                        new Pair<String, Object>("mimeType", mime),
                        new Pair<String, Object>("mediaType", isVideo ? "video" : "image"),
                        new Pair<String, Object>("durationMs", durationMs),
                        new Pair<String, Object>("size", size)));
                // n counts only emitted rows; the loop stops after limit maps or at the end of the
                // cursor.
                n++;
            } while (n < limit && c.moveToNext());
        }
        return out;
    }

    /**
     * Prefers the MediaStore thumbnail; images without a usable one fall back to a full decode.
     */
    @Nullable
    private byte[] loadThumbnailBytes(@NonNull Context ctx, long id, int width, int height, int quality, @NonNull String mediaType) {
        // Only an exact "video" picks the video table; the caller has already lowercased it, and
        // anything else is read as an image.
        boolean isVideo = Objects.equals(mediaType, "video");
        Uri uri = isVideo
                ? ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, id)
                : ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
        Bitmap bm = null;
        try {
            // On API 29+ the resolver is asked for a thumbnail at the requested size; any failure
            // there falls through to the legacy MINI_KIND lookup.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                try {
                    bm = ctx.getContentResolver().loadThumbnail(uri, new Size(width, height), null);
                } catch (Throwable ignored) {
                }
            }
            if (bm == null) {
                bm = isVideo
                        ? MediaStore.Video.Thumbnails.getThumbnail(ctx.getContentResolver(), id, MediaStore.Video.Thumbnails.MINI_KIND, null)
                        : MediaStore.Images.Thumbnails.getThumbnail(ctx.getContentResolver(), id, MediaStore.Images.Thumbnails.MINI_KIND, null);
            }
            // Videos have no full-decode path, so no thumbnail means no bytes.
            if (bm == null && isVideo) return null;
            // An image without a thumbnail is fully decoded with the thumbnail size as bounds; for
            // example 260×260 fits a 4000×3000 photo into 260×195.
            if (bm == null) return loadFullImageBytes(ctx, id, width, height, quality);
            // encodeScaledJpeg recycles bm itself, so the recycle in finally is then a repeat call
            // wrapped in try.
            byte[] encoded = encodeScaledJpeg(bm, width, height, quality);
            if (encoded != null) return encoded;
            // If encoding fails for an image, a full decode is tried before giving up.
            if (!isVideo) return loadFullImageBytes(ctx, id, width, height, quality);
            return null;
        } finally {
            if (bm != null) {
                try {
                    bm.recycle();
                } catch (Throwable ignored) {
                }
            }
        }
    }

    /** Decodes and clamps to a JPEG; tries several decoders, then raw bytes, then thumbnails. */
    @Nullable
    private byte[] loadFullImageBytes(@NonNull Context ctx, long id, int maxW, int maxH, int quality) {
        // The DATA path and volume name feed the later tiers; either may be null.
        MediaMeta meta = queryMediaMeta(ctx, id);
        // LinkedHashSet drops duplicate URIs while keeping the try order: images table, Files
        // table, then any volume-specific ones.
        LinkedHashSet<Uri> candidates = new LinkedHashSet<>(4);
        candidates.add(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id));
        candidates.add(ContentUris.withAppendedId(MediaStore.Files.getContentUri("external"), id));

        String volume = meta.volumeName != null ? StringsKt.trim(meta.volumeName).toString() : null;
        // Media on a volume other than "external", compared after trimming and ignoring case, is
        // also tried through that volume's own URIs on API 29+.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && volume != null && !volume.isEmpty() && !volume.equalsIgnoreCase("external")) {
            candidates.add(ContentUris.withAppendedId(MediaStore.Images.Media.getContentUri(volume), id));
            candidates.add(ContentUris.withAppendedId(MediaStore.Files.getContentUri(volume), id));
        }

        List<Uri> uris = CollectionsKt.toList(candidates);

        // All three decoders run on one URI before the next URI is tried, so every decoder on the
        // images-table URI goes before any on the Files-table URI.
        for (Uri uri : uris) {
            byte[] bytes = decodeViaImageDecoder(ctx, uri, maxW, maxH, quality);
            if (bytes != null) return bytes;
            bytes = decodeViaBitmapFactory(ctx, uri, maxW, maxH, quality);
            if (bytes != null) return bytes;
            bytes = decodeViaFileDescriptor(ctx, uri, maxW, maxH, quality);
            if (bytes != null) return bytes;
        }

        // The DATA path is tried only after every URI-based decoder has failed.
        String dataPath = meta.dataPath != null ? StringsKt.trim(meta.dataPath).toString() : null;
        if (dataPath != null && !dataPath.isEmpty()) {
            File file = new File(dataPath);
            byte[] bytes = decodeViaImageDecoderFile(file, maxW, maxH, quality);
            if (bytes != null) return bytes;
            bytes = decodeViaDirectFile(file, maxW, maxH, quality);
            if (bytes != null) return bytes;
        }

        // Raw bytes are returned without scaling or re-encoding, so this tier can exceed maxW/maxH
        // and ignores quality; it is capped at MAX_RAW_FALLBACK_BYTES and limited to recognised
        // headers.
        for (Uri uri : uris) {
            byte[] bytes = readRawImageBytesFallback(ctx, uri);
            if (bytes != null) return bytes;
        }

        // The thumbnail tier runs last; its output is at most the thumbnail's own resolution,
        // scaled down to fit the bounds.
        for (Uri uri : uris) {
            byte[] bytes = decodeViaContentThumbnailFallback(ctx, uri, id, maxW, maxH, quality);
            if (bytes != null) return bytes;
        }

        Log.w(TAG, "loadFullImageBytes exhausted all tiers id=" + id + " uris=" + uris + " dataPath=" + meta.dataPath);
        return null;
    }

    /**
     * Looks one row up by _ID in the external Files table. VOLUME_NAME is projected only on API
     * 29+, and any failure logs and yields a MediaMeta with both fields null.
     */
    @NonNull
    private MediaMeta queryMediaMeta(@NonNull Context ctx, long id) {
        String dataPath = null;
        String volumeName = null;
        try {
            String[] projection;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                projection = new String[]{MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.VOLUME_NAME};
            } else {
                projection = new String[]{MediaStore.MediaColumns.DATA};
            }
            try (Cursor c = ctx.getContentResolver().query(
                    MediaStore.Files.getContentUri("external"),
                    projection,
                    MediaStore.MediaColumns._ID + " = ?",
                    new String[]{String.valueOf(id)},
                    null)) {
                if (c != null && c.moveToFirst()) {
                    int dataIdx = c.getColumnIndex(MediaStore.MediaColumns.DATA);
                    if (dataIdx >= 0) dataPath = c.getString(dataIdx);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        int volIdx = c.getColumnIndex(MediaStore.MediaColumns.VOLUME_NAME);
                        if (volIdx >= 0) volumeName = c.getString(volIdx);
                    }
                }
            }
        } catch (Throwable t) {
            Log.w(TAG, "queryMediaMeta failed id=" + id, t);
            return new MediaMeta(null, null);
        }
        return new MediaMeta(dataPath, volumeName);
    }

    /**
     * API 28+ only. The header listener sets software allocation, sRGB and a target size before
     * pixels are decoded, so oversized images are downscaled during the decode itself. Any failure
     * logs and returns null so the caller moves on to the next tier.
     */
    @Nullable
    private byte[] decodeViaImageDecoder(@NonNull Context ctx, @NonNull Uri uri, int maxW, int maxH, int quality) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return null;
        try {
            ImageDecoder.Source source = ImageDecoder.createSource(ctx.getContentResolver(), uri);
            Bitmap bm = ImageDecoder.decodeBitmap(source, (decoder, info, src) ->
                    applyImageDecoderUri(this, maxW, maxH, decoder, info, src));
            return encodeScaledJpeg(bm, maxW, maxH, quality);
        } catch (Throwable t) {
            Log.w(TAG, "decodeViaImageDecoder failed uri=" + uri, t);
            return null;
        }
    }

    /**
     * File counterpart of decodeViaImageDecoder; a missing, non-regular or unreadable file returns
     * null without logging.
     */
    @Nullable
    private byte[] decodeViaImageDecoderFile(@NonNull File file, int maxW, int maxH, int quality) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P || !file.exists() || !file.isFile() || !file.canRead()) return null;
        try {
            ImageDecoder.Source source = ImageDecoder.createSource(file);
            Bitmap bm = ImageDecoder.decodeBitmap(source, (decoder, info, src) ->
                    applyImageDecoderFile(this, maxW, maxH, decoder, info, src));
            return encodeScaledJpeg(bm, maxW, maxH, quality);
        } catch (Throwable t) {
            Log.w(TAG, "decodeViaImageDecoderFile failed file=" + file.getAbsolutePath(), t);
            return null;
        }
    }

    /**
     * Opens the URI three times: for EXIF orientation, for a bounds-only pass and for the sampled
     * decode, since a consumed stream cannot be rewound. Non-positive bounds mean BitmapFactory
     * could not read the header, and null is returned.
     */
    @Nullable
    private byte[] decodeViaBitmapFactory(@NonNull Context ctx, @NonNull Uri uri, int maxW, int maxH, int quality) {
        try {
            int orientation = readExifOrientation(ctx, uri);
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            try (InputStream boundsIn = ctx.getContentResolver().openInputStream(uri)) {
                if (boundsIn == null) return null;
                BitmapFactory.decodeStream(boundsIn, null, bounds);
            }
            int w = bounds.outWidth;
            int h = bounds.outHeight;
            if (w <= 0 || h <= 0) return null;

            BitmapFactory.Options opts = buildSampledDecodeOpts(w, h, orientation, maxW, maxH);
            try (InputStream decodeIn = ctx.getContentResolver().openInputStream(uri)) {
                if (decodeIn == null) return null;
                return finishBitmapDecode(BitmapFactory.decodeStream(decodeIn, null, opts), orientation, maxW, maxH, quality);
            }
        } catch (Throwable t) {
            Log.w(TAG, "decodeViaBitmapFactory failed uri=" + uri, t);
            return null;
        }
    }

    /**
     * Same orientation, bounds and sampled-decode flow as decodeViaBitmapFactory but read through
     * a ParcelFileDescriptor; reached only when the stream-based path returned null for this URI.
     */
    @Nullable
    private byte[] decodeViaFileDescriptor(@NonNull Context ctx, @NonNull Uri uri, int maxW, int maxH, int quality) {
        try {
            int orientation = readExifOrientation(ctx, uri);
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            try (ParcelFileDescriptor pfd = ctx.getContentResolver().openFileDescriptor(uri, "r")) {
                if (pfd == null) return null;
                BitmapFactory.decodeFileDescriptor(pfd.getFileDescriptor(), null, bounds);
            }
            int w = bounds.outWidth;
            int h = bounds.outHeight;
            if (w <= 0 || h <= 0) return null;

            BitmapFactory.Options opts = buildSampledDecodeOpts(w, h, orientation, maxW, maxH);
            try (ParcelFileDescriptor pfd2 = ctx.getContentResolver().openFileDescriptor(uri, "r")) {
                if (pfd2 == null) return null;
                return finishBitmapDecode(BitmapFactory.decodeFileDescriptor(pfd2.getFileDescriptor(), null, opts), orientation, maxW, maxH, quality);
            }
        } catch (Throwable t) {
            Log.w(TAG, "decodeViaFileDescriptor failed uri=" + uri, t);
            return null;
        }
    }

    /**
     * Same bounds-then-sample flow reading the DATA path directly, with orientation taken from the
     * file's own EXIF.
     */
    @Nullable
    private byte[] decodeViaDirectFile(@NonNull File file, int maxW, int maxH, int quality) {
        if (!file.exists() || !file.isFile() || !file.canRead()) return null;
        try {
            int orientation = readExifOrientationFromFile(file);
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(file.getAbsolutePath(), bounds);
            int w = bounds.outWidth;
            int h = bounds.outHeight;
            if (w <= 0 || h <= 0) return null;

            BitmapFactory.Options opts = buildSampledDecodeOpts(w, h, orientation, maxW, maxH);
            return finishBitmapDecode(BitmapFactory.decodeFile(file.getAbsolutePath(), opts), orientation, maxW, maxH, quality);
        } catch (Throwable t) {
            Log.w(TAG, "decodeViaDirectFile failed file=" + file.getAbsolutePath(), t);
            return null;
        }
    }

    /** Last resort: a MediaStore thumbnail (API 29+ loadThumbnail, then MINI_KIND) scaled to the requested bounds. */
    @Nullable
    private byte[] decodeViaContentThumbnailFallback(@NonNull Context ctx, @NonNull Uri uri, long id,
                                                     int maxW, int maxH, int quality) {
        Bitmap bm = null;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                try {
                    // Asks for a thumbnail at the full-image bounds; encodeScaledJpeg recycles it
                    // whether or not encoding succeeds.
                    bm = ctx.getContentResolver().loadThumbnail(uri, new Size(maxW, maxH), null);
                    byte[] encoded = encodeScaledJpeg(bm, maxW, maxH, quality);
                    if (encoded != null) return encoded;
                } catch (Throwable t) {
                    Log.w(TAG, "decodeViaContentThumbnailFallback loadThumbnail failed uri=" + uri, t);
                }
            }
            // MINI_KIND is looked up by the numeric id in the images table, whichever candidate
            // URI is being tried.
            bm = MediaStore.Images.Thumbnails.getThumbnail(
                    ctx.getContentResolver(),
                    id,
                    MediaStore.Images.Thumbnails.MINI_KIND,
                    null);
            if (bm == null) return null;
            return encodeScaledJpeg(bm, maxW, maxH, quality);
        } catch (Throwable t) {
            Log.w(TAG, "decodeViaContentThumbnailFallback MINI_KIND failed id=" + id, t);
            return null;
        } finally {
            if (bm != null) {
                try {
                    bm.recycle();
                } catch (Throwable ignored) {
                }
            }
        }
    }

    /** Copies the video (capped at {@code MAX_VIDEO_EXPORT_BYTES}) into {@code cacheDir/ez_media_picker} and returns its path. */
    @Nullable
    private String exportVideoToCache(@NonNull Context ctx, long id) {
        // The default name and MIME type stay in use when the row or its columns are missing or
        // the query throws.
        Uri resolvedUri = ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, id);
        String displayName = "video_" + id + ".mp4";
        String mimeType = "video/mp4";
        try (Cursor cursor = ctx.getContentResolver().query(
                resolvedUri,
                new String[]{
                        MediaStore.MediaColumns.DISPLAY_NAME,
                        MediaStore.MediaColumns.MIME_TYPE,
                        MediaStore.MediaColumns.SIZE,
                },
                null,
                null,
                null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int displayNameIdx = cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME);
                int mimeTypeIdx = cursor.getColumnIndex(MediaStore.MediaColumns.MIME_TYPE);
                int sizeIdx = cursor.getColumnIndex(MediaStore.MediaColumns.SIZE);
                if (displayNameIdx >= 0) {
                    String resolved = cursor.getString(displayNameIdx);
                    if (resolved != null) displayName = resolved;
                }
                if (mimeTypeIdx >= 0) {
                    String resolved = cursor.getString(mimeTypeIdx);
                    if (resolved != null) mimeType = resolved;
                }
                if (sizeIdx >= 0) {
                    long size = cursor.getLong(sizeIdx);
                    // A known size over the cap rejects the video before any copying; without a
                    // size column the copy loop enforces the cap.
                    if (size > MAX_VIDEO_EXPORT_BYTES) return null;
                }
            }
        } catch (Throwable ignored) {
        }

        String ext = "mp4";
        // The extension comes from the display name when its last dot is neither first nor last;
        // "clip.MOV" gives "mov", while ".hidden" or "clip." fall back to mapping the MIME type.
        int dot = displayName.lastIndexOf('.');
        if (dot >= 1 && dot < displayName.length() - 1) {
            ext = displayName.substring(dot + 1).toLowerCase(Locale.ROOT);
        } else {
            String mapped = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
            if (mapped != null) ext = mapped.toLowerCase(Locale.ROOT);
        }
        // Only the listed container extensions are kept; any other, such as "3gp", becomes "mp4".
        switch (ext) {
            case "mp4":
            case "mov":
            case "webm":
            case "m4v":
            case "mkv":
                break;
            default:
                ext = "mp4";
                break;
        }

        File cacheDir = new File(ctx.getCacheDir(), "ez_media_picker");
        // A new folder is created; an existing one first loses every file last modified more than
        // VIDEO_CACHE_TTL_MS before this call.
        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        } else {
            long cutoffMs = System.currentTimeMillis() - VIDEO_CACHE_TTL_MS;
            File[] old = cacheDir.listFiles();
            if (old != null) {
                for (File oldFile : old) {
                    if (oldFile.isFile() && oldFile.lastModified() < cutoffMs) oldFile.delete();
                }
            }
        }
        // The id plus the current time in ms gives each export its own file, so an earlier copy
        // still held by Dart is not overwritten.
        File out = new File(cacheDir, "vid_" + id + "_" + System.currentTimeMillis() + "." + ext);

        List<Uri> uris = CollectionsKt.listOf(
                resolvedUri,
                ContentUris.withAppendedId(MediaStore.Files.getContentUri("external"), id));
        // The video-table URI goes first, then the Files table; a null stream or a thrown error
        // moves on to the next one.
        for (Uri uri : uris) {
            try (InputStream in = ctx.getContentResolver().openInputStream(uri)) {
                if (in == null) continue;
                long written = 0L;
                try (FileOutputStream os = new FileOutputStream(out)) {
                    byte[] buffer = new byte[64 * 1024];
                    int read;
                    while ((read = in.read(buffer)) > 0) {
                        written += read;
                        // Crossing the cap mid-copy deletes the partial file and returns null at
                        // once, without trying the other URI.
                        if (written > MAX_VIDEO_EXPORT_BYTES) {
                            out.delete();
                            return null;
                        }
                        os.write(buffer, 0, read);
                    }
                }
                // An empty copy is not returned; the loop goes on to the next URI.
                if (out.exists() && written > 0) {
                    return out.getAbsolutePath();
                }
            } catch (Throwable t) {
                Log.w(TAG, "exportVideoToCache failed id=" + id + " uri=" + uri, t);
            }
        }
        return null;
    }

    @Nullable
    private byte[] readRawImageBytesFallback(@NonNull Context ctx, @NonNull Uri uri) {
        try {
            try (InputStream in = ctx.getContentResolver().openInputStream(uri)) {
                if (in == null) return null;
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                byte[] buf = new byte[16 * 1024];
                long total = 0L;
                int n;
                while ((n = in.read(buf)) > 0) {
                    total += n;
                    if (total > MAX_RAW_FALLBACK_BYTES) return null;
                    baos.write(buf, 0, n);
                }
                byte[] bytes = baos.toByteArray();
                if (bytes.length == 0) return null;
                return isFlutterDecodableImageMagic(bytes) ? bytes : null;
            }
        } catch (Throwable t) {
            Log.w(TAG, "readRawImageBytesFallback failed uri=" + uri, t);
            return null;
        }
    }

    /**
     * Compares the leading bytes with four fixed signatures, each guarded by a length check so a
     * short array is never indexed out of range. The last signature tests bytes 0–3 and 8–11 and
     * skips bytes 4–7.
     */
    private boolean isFlutterDecodableImageMagic(@NonNull byte[] b) {
        if (b.length >= 3 && (b[0] & 0xFF) == 0xFF && (b[1] & 0xFF) == 0xD8 && (b[2] & 0xFF) == 0xFF) return true;
        if (b.length >= 8 &&
                (b[0] & 0xFF) == 0x89 &&
                (b[1] & 0xFF) == 0x50 &&
                (b[2] & 0xFF) == 0x4E &&
                (b[3] & 0xFF) == 0x47 &&
                (b[4] & 0xFF) == 0x0D &&
                (b[5] & 0xFF) == 0x0A &&
                (b[6] & 0xFF) == 0x1A &&
                (b[7] & 0xFF) == 0x0A) return true;
        if (b.length >= 6 &&
                (b[0] & 0xFF) == 0x47 &&
                (b[1] & 0xFF) == 0x49 &&
                (b[2] & 0xFF) == 0x46 &&
                (b[3] & 0xFF) == 0x38) return true;
        return b.length >= 12 &&
                (b[0] & 0xFF) == 0x52 &&
                (b[1] & 0xFF) == 0x49 &&
                (b[2] & 0xFF) == 0x46 &&
                (b[3] & 0xFF) == 0x46 &&
                (b[8] & 0xFF) == 0x57 &&
                (b[9] & 0xFF) == 0x45 &&
                (b[10] & 0xFF) == 0x42 &&
                (b[11] & 0xFF) == 0x50;
    }

    /** Rotate by EXIF orientation if needed, scale to fit {@code maxW}/{@code maxH}, then JPEG bytes. */
    @Nullable
    private byte[] finishBitmapDecode(@Nullable Bitmap bm, int orientation, int maxW, int maxH, int quality) {
        // A null from BitmapFactory means the data could not be decoded.
        if (bm == null) return null;
        try {
            // applyExifTransform may return a new bitmap and recycle the old one, so bm is
            // reassigned before encoding.
            bm = applyExifTransform(bm, orientation);
            return encodeScaledJpeg(bm, maxW, maxH, quality);
        } finally {
            try {
                // encodeScaledJpeg normally recycles already; the isRecycled check turns this into
                // a no-op then.
                if (!bm.isRecycled()) bm.recycle();
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * For orientations that turn the image a quarter turn, the stored width becomes the displayed
     * height, so the requested bounds are swapped before sampling. Example: maxW 1600, maxH 1000
     * and ROTATE_90 give reqW 1000 and reqH 1600.
     */
    private BitmapFactory.Options buildSampledDecodeOpts(int w, int h, int orientation, int maxW, int maxH) {
        boolean rotated = orientation == ExifInterface.ORIENTATION_ROTATE_90
                || orientation == ExifInterface.ORIENTATION_ROTATE_270
                || orientation == ExifInterface.ORIENTATION_TRANSPOSE
                || orientation == ExifInterface.ORIENTATION_TRANSVERSE;
        int reqW = rotated ? maxH : maxW;
        int reqH = rotated ? maxW : maxH;
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inSampleSize = calculateInSampleSize(w, h, reqW, reqH);
        opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
        return opts;
    }

    /**
     * Maps each EXIF orientation to a matrix, applies it with filtering and recycles the source
     * when a new bitmap results. NORMAL, UNDEFINED and unknown values return the input untouched.
     */
    @NonNull
    private Bitmap applyExifTransform(@NonNull Bitmap bm, int orientation) {
        Matrix m = new Matrix();
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                m.setRotate(90f);
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                m.setRotate(180f);
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                // Rotating by -90° is the same as rotating by 270°.
                m.setRotate(-90f);
                break;
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                m.setScale(-1f, 1f);
                break;
            case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                // Rotating 180° and then mirroring horizontally amounts to a vertical flip.
                m.setRotate(180f);
                m.postScale(-1f, 1f);
                break;
            case ExifInterface.ORIENTATION_TRANSPOSE:
                m.setRotate(90f);
                m.postScale(-1f, 1f);
                break;
            case ExifInterface.ORIENTATION_TRANSVERSE:
                m.setRotate(-90f);
                m.postScale(-1f, 1f);
                break;
            default:
                return bm;
        }
        Bitmap transformed = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), m, true);
        if (transformed != bm) bm.recycle();
        return transformed;
    }

    /**
     * Largest power-of-two {@code inSampleSize} whose decoded frame still covers {@code reqW}×{@code reqH},
     * doubled further while the decoded frame exceeds {@code MAX_DECODE_PIXELS}.
     */
    private static int calculateInSampleSize(int srcW, int srcH, int reqW, int reqH) {
        int inSampleSize = 1;
        if (srcW <= 0 || srcH <= 0) return inSampleSize;
        // The bounds are first shrunk to the source's aspect ratio, so sampling aims at the fitted
        // size and not a square box; 4000×3000 into 1600×1600 gives scale 0.4 and a target of
        // 1600×1200.
        float fitScale = Math.min((float) reqW / Math.max(1, srcW), (float) reqH / Math.max(1, srcH));
        if (fitScale < 1f) {
            reqW = Math.max(1, MathKt.roundToInt(srcW * fitScale));
            reqH = Math.max(1, MathKt.roundToInt(srcH * fitScale));
        }
        // Continuing the example: 4000/2 = 2000 ≥ 1600 and 3000/2 = 1500 ≥ 1200 gives 2, while
        // 4000/4 = 1000 < 1600 stops, so 2000×1500 is decoded and later scaled to 1600×1200.
        while ((srcW / (inSampleSize * 2)) >= reqW && (srcH / (inSampleSize * 2)) >= reqH) {
            inSampleSize *= 2;
        }
        // Example: 20000×20000 into 4096×4096 samples to 4, and 5000×5000 = 25,000,000 pixels
        // exceeds the cap, so 8 is used and 2500×2500 is decoded. The long cast keeps the product
        // from overflowing int.
        while ((long) (srcW / inSampleSize) * (srcH / inSampleSize) > MAX_DECODE_PIXELS) {
            inSampleSize *= 2;
        }
        return inSampleSize;
    }

    /**
     * Runs inside ImageDecoder's header callback, when the source size is already known. Requests
     * a software, immutable sRGB bitmap and, only when the source exceeds the bounds, an
     * aspect-preserving target size, so smaller images decode at full size. Example: 4000×3000
     * into 1600×1600 gives scale 0.4 and 1600×1200.
     */
    private void configureImageDecoder(@NonNull ImageDecoder decoder, @NonNull ImageDecoder.ImageInfo info,
            int maxW, int maxH) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return;
        decoder.setAllocator(ImageDecoder.ALLOCATOR_SOFTWARE);
        decoder.setMutableRequired(false);
        decoder.setTargetColorSpace(ColorSpace.get(ColorSpace.Named.SRGB));

        int w = info.getSize().getWidth();
        int h = info.getSize().getHeight();
        if (w > maxW || h > maxH) {
            float s = Math.min((float) maxW / Math.max(1, w), (float) maxH / Math.max(1, h));
            decoder.setTargetSize(
                    Math.max(1, MathKt.roundToInt(w * s)),
                    Math.max(1, MathKt.roundToInt(h * s)));
        }
    }

    /**
     * Static adapter used as the header listener for URI sources; forwards to
     * configureImageDecoder and ignores the Source.
     */
    private static void applyImageDecoderUri(EzMediaPickerPlugin plugin, int maxW, int maxH,
            @NonNull ImageDecoder decoder, @NonNull ImageDecoder.ImageInfo info,
            @NonNull ImageDecoder.Source ignored) {
        plugin.configureImageDecoder(decoder, info, maxW, maxH);
    }

    /**
     * Same forwarding for file sources.
     */
    private static void applyImageDecoderFile(EzMediaPickerPlugin plugin, int maxW, int maxH,
            @NonNull ImageDecoder decoder, @NonNull ImageDecoder.ImageInfo info,
            @NonNull ImageDecoder.Source ignored) {
        plugin.configureImageDecoder(decoder, info, maxW, maxH);
    }

    /**
     * Takes ownership of src: any copy or scaled bitmap replaces and recycles the one before it,
     * and the final bitmap is recycled in finally, so callers must not use src afterwards. Returns
     * null on zero size, failed compression, empty output or any exception.
     */
    @Nullable
    private byte[] encodeScaledJpeg(@NonNull Bitmap src, int maxW, int maxH, int quality) {
        Bitmap bm = src;
        try {
            Bitmap.Config cfg = bm.getConfig();
            // Configs other than ARGB_8888 and RGB_565, such as a null, hardware or half-float
            // config, are copied to ARGB_8888 before compression; if the copy fails the original
            // is used.
            if (cfg != Bitmap.Config.ARGB_8888 && cfg != Bitmap.Config.RGB_565) {
                Bitmap converted = bm.copy(Bitmap.Config.ARGB_8888, false);
                if (converted != null && converted != bm) {
                    bm.recycle();
                    bm = converted;
                }
            }

            int w = bm.getWidth();
            int h = bm.getHeight();
            if (w <= 0 || h <= 0) return null;

            // Only downscales, keeping the aspect ratio; 1200×1600 into 1024×1024 gives scale 0.64
            // and 768×1024.
            if (w > maxW || h > maxH) {
                float scale = Math.min((float) maxW / Math.max(1, w), (float) maxH / Math.max(1, h));
                int sw = Math.max(1, MathKt.roundToInt(w * scale));
                int sh = Math.max(1, MathKt.roundToInt(h * scale));
                // Rounding can leave both sides unchanged, in which case no scaled copy is made.
                if (sw < w || sh < h) {
                    Bitmap scaled = Bitmap.createScaledBitmap(bm, sw, sh, true);
                    if (scaled != bm) {
                        bm.recycle();
                        bm = scaled;
                    }
                }
            }

            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // quality arrives already clamped by the channel handler to that call's range.
            if (!bm.compress(Bitmap.CompressFormat.JPEG, quality, out)) return null;
            byte[] bytes = out.toByteArray();
            return bytes.length == 0 ? null : bytes;
        } catch (Throwable t) {
            Log.w(TAG, "encodeScaledJpeg failed", t);
            return null;
        } finally {
            try {
                if (!bm.isRecycled()) bm.recycle();
            } catch (Throwable ignored) {
            }
        }
    }

    @Nullable
    private Long toLongOrNull(@Nullable String value) {
        return value != null ? StringsKt.toLongOrNull(value) : null;
    }

    /**
     * Orientation from the file's EXIF, or NORMAL when it has none or cannot be read.
     */
    private int readExifOrientationFromFile(@NonNull File file) {
        try {
            return new ExifInterface(file.getAbsolutePath()).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        } catch (Throwable ignored) {
            return ExifInterface.ORIENTATION_NORMAL;
        }
    }

    /** Reads EXIF orientation from a fresh stream, falling back to a file descriptor. */
    private int readExifOrientation(@NonNull Context ctx, @NonNull Uri uri) {
        try (InputStream in = ctx.getContentResolver().openInputStream(uri)) {
            // When the stream opens, its EXIF answer is final even if the tag is absent; the
            // descriptor path runs only when the stream was null or opening or parsing threw.
            if (in != null) return new ExifInterface(in).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        } catch (Throwable ignored) {
        }
        try (ParcelFileDescriptor pfd = ctx.getContentResolver().openFileDescriptor(uri, "r")) {
            if (pfd != null)
                return new ExifInterface(pfd.getFileDescriptor()).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        } catch (Throwable ignored) {
        }
        // NORMAL makes applyExifTransform and buildSampledDecodeOpts leave the image as decoded.
        return ExifInterface.ORIENTATION_NORMAL;
    }

    /**
     * Posts the answer to the main looper, where MethodChannel results must be delivered, so pool
     * tasks and main-thread branches answer the same way.
     */
    private void replyMain(@NonNull Result r, Object value) {
        mainHandler.post(() -> sendReply(r, value));
    }

    /**
     * Exceptions from success, for instance a second reply to the same Result, are swallowed so
     * they cannot crash the main thread.
     */
    private static void sendReply(@NonNull Result r, Object value) {
        try {
            r.success(value);
        } catch (Throwable ignored) {
        }
    }
}
