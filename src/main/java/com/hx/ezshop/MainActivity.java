/*
 * Routes named method calls from a method channel to Android services: app version info,
 * install-permission checks, opening install settings, launching installs and file viewers through
 * a FileProvider, and posting or cancelling completion notifications. It also handles requesting
 * the notification permission and starting or stopping DlService for progress. Each handled case
 * answers result once, and unknown names get notImplemented. onRequestPermissionsResult resumes a
 * save whose state was left in the four pending fields, running it as a DownloadTask on a new
 * thread. saveToPictures writes bytes under Pictures/EZShop and hands the file to the media
 * scanner.
 */
package com.hx.ezshop;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.webkit.MimeTypeMap;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.content.FileProvider;

import com.hexa.ezshop.R;
import com.hx.ez_media_picker.EzMediaPickerPlugin;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.MethodChannel.Result;

import tasks.DownloadTask;

import kotlin.collections.ArraysKt;
import kotlin.io.FilesKt;
import kotlin.text.StringsKt;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Locale;

import notification.NotificationHelper;

public final class MainActivity extends FlutterActivity {
    /**
     * Request code for the prompt raised by requestNotify; onRequestPermissionsResult returns
     * early for it.
     */
    private static final int REQ_NOTIFY = 4233;
    /**
     * The only request code onRequestPermissionsResult acts on; it marks a prompt raised while a
     * save was pending.
     */
    private static final int REQ_NOTIFY_DL = 4234;

    /** Result awaiting the permission prompt; the save resumes when it returns. */
    @Nullable
    public Result pendingResult;
    /** Stored bytes for pendingResult — resume the save after the dialog. */
    @Nullable
    public byte[] pendingBytes;
    /**
     * Target file name and MIME type of the pending save; all four pending fields are read and
     * cleared together.
     */
    @Nullable
    public String pendingFileName;
    @Nullable
    public String pendingMimeType;

    // ── Lifecycle ────────────────────────────────────────────────────

    /** Registers the gallery plug-in and answers the app channel with handleCall. */
    @Override
    public void configureFlutterEngine(@NonNull FlutterEngine flutterEngine) {
        super.configureFlutterEngine(flutterEngine);
        flutterEngine.getPlugins().add(new EzMediaPickerPlugin());
        new MethodChannel(flutterEngine.getDartExecutor(), "com.hx.ezshop/app")
                .setMethodCallHandler((call, result) -> handleCall(this, call, result));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != REQ_NOTIFY_DL) return;

        final Result result = pendingResult;
        // With no parked Result there is nothing to resume, so the grant outcome is dropped.
        if (result == null) return;
        final byte[] bytes = pendingBytes;
        final String fileName = pendingFileName;
        final String mimeType = pendingMimeType;
        // The fields are cleared before deciding, so a repeated callback finds pendingResult null
        // and cannot answer the same save twice.
        pendingResult = null;
        pendingBytes = null;
        pendingFileName = null;
        pendingMimeType = null;

        // Only the first grant entry is checked; an empty array, as from an interrupted prompt,
        // counts as denied.
        boolean granted = grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        // Any missing piece of pending state fails the call with false; otherwise the save
        // restarts on a new thread using the local copies.
        if (!granted || bytes == null || fileName == null || mimeType == null) {
            // Permission denied or pending state incomplete — give up.
            result.success(false);
            return;
        }
        // Resume the background save.
        new Thread(new DownloadTask(this, bytes, fileName, mimeType, result, 0)).start();
    }

    /**
     * Each case answers synchronously; cases that launch activities or start the service report
     * only whether the launch call threw.
     */
    public static void handleCall(MainActivity activity, MethodCall call, Result result) {
        switch (call.method) {
            case "myVersionName": {
                String name;
                try {
                    // A null versionName and any lookup failure both become an empty string, so
                    // the caller always receives a String.
                    name = activity.getPackageManager()
                            .getPackageInfo(activity.getPackageName(), 0).versionName;
                    if (name == null) name = "";
                } catch (Throwable t) { name = ""; }
                result.success(name);
                break;
            }
            case "myVersionCode": {
                int code = 0;
                try {
                    PackageInfo pi = activity.getPackageManager()
                            .getPackageInfo(activity.getPackageName(), 0);
                    // From API 28 the long code is cast to int, keeping only its low 32 bits; a
                    // failed lookup leaves 0.
                    code = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                            ? (int) pi.getLongVersionCode() : pi.versionCode;
                } catch (Throwable t) {}
                result.success(code);
                break;
            }
            case "canSelfUpdate":
                // Reports whether the manifest requests install permission, not whether the user
                // granted it; canInstall covers the grant.
                result.success(activity.hasInstallPermission());
                break;
            case "canInstall":
                // Below API 26 installs from unknown sources need no per-app grant, so the answer
                // there is true.
                result.success(Build.VERSION.SDK_INT < Build.VERSION_CODES.O
                        || activity.getPackageManager().canRequestPackageInstalls());
                break;
            case "openInstallSettings":
                // Below API 26 this reports true without opening anything; from 26 on, settings
                // open only when the manifest requests install permission.
                boolean ok = Build.VERSION.SDK_INT < Build.VERSION_CODES.O;
                if (!ok && activity.hasInstallPermission()) {
                    try {
                        // Tries the per-app unknown-sources screen first and falls back to the app
                        // details screen if that throws; either success sets ok.
                        activity.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES)
                                .setData(Uri.parse("package:" + activity.getPackageName())));
                        ok = true;
                    } catch (Throwable ignored) {
                        try {
                            activity.startActivity(new Intent(
                                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                                    .setData(Uri.parse("package:" + activity.getPackageName())));
                            ok = true;
                        } catch (Throwable ignored2) {}
                    }
                }
                result.success(ok);
                break;
            case "myApkPath":
                result.success(activity.getApplicationInfo().sourceDir);
                break;
            case "install":
                // A missing, empty, nonexistent or zero-length path skips the launch and answers
                // false.
                String pathArg = call.argument("path");
                boolean launched = false;
                if (pathArg != null && !pathArg.isEmpty()) {
                    File apk = new File(pathArg);
                    if (apk.exists() && apk.length() > 0) {
                        try {
                            // The authority is the package name plus .fileprovider. A file outside
                            // the provider's configured roots makes getUriForFile throw, and the
                            // call answers false.
                            Uri uri = FileProvider.getUriForFile(activity,
                                    activity.getPackageName() + ".fileprovider", apk);
                            // The read grant lets the installer open the content URI; NEW_TASK
                            // starts it as its own task.
                            activity.startActivity(new Intent(Intent.ACTION_VIEW)
                                    .setDataAndType(uri, "application/vnd.android.package-archive")
                                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                            launched = true;
                        } catch (Throwable ignored) {}
                    }
                }
                result.success(launched);
                break;
            case "openFile":
                String opPath = call.argument("path");
                String opMime = call.argument("mime");
                boolean opened = false;
                if (opPath != null && !opPath.isEmpty()) {
                    File opFile = new File(opPath);
                    if (opFile.exists() && opFile.length() > 0) {
                        // Use the caller's MIME type if given, otherwise map by extension.
                        String resolved = opMime;
                        // A caller MIME that is not blank is trimmed; a null or blank one falls
                        // back to the extension map.
                        if (resolved != null && !StringsKt.isBlank(resolved)) {
                            resolved = StringsKt.trim(resolved).toString();
                        } else {
                            // The extension is lowercased with Locale.ROOT, so report.DOCX matches
                            // the docx case and gets the Word document type.
                            String ext = FilesKt.getExtension(opFile).toLowerCase(Locale.ROOT);
                            switch (ext) {
                                case "doc": resolved = "application/msword"; break;
                                case "docx": resolved = "application/vnd.openxmlformats-officedocument.wordprocessingml.document"; break;
                                case "xls": resolved = "application/vnd.ms-excel"; break;
                                case "xlsx": resolved = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"; break;
                                case "ppt": resolved = "application/vnd.ms-powerpoint"; break;
                                case "pptx": resolved = "application/vnd.openxmlformats-officedocument.presentationml.presentation"; break;
                                case "zip": resolved = "application/zip"; break;
                                case "apk": resolved = "application/vnd.android.package-archive"; break;
                                // Text-like formats, namely txt, md, csv, json and xml, all open
                                // as text/plain.
                                case "txt": case "md": resolved = "text/plain"; break;
                                case "csv": resolved = "text/plain"; break;
                                case "json": resolved = "text/plain"; break;
                                case "xml": resolved = "text/plain"; break;
                                case "pdf": resolved = "application/pdf"; break;
                                default:
                                    resolved = MimeTypeMap.getSingleton()
                                            .getMimeTypeFromExtension(ext);
                                    if (resolved == null) resolved = "*/*";
                            }
                        }
                        // A failed URI lookup or a missing viewer activity throws here; both are
                        // swallowed and reported as false.
                        try {
                            Uri uri = FileProvider.getUriForFile(activity,
                                    activity.getPackageName() + ".fileprovider", opFile);
                            activity.startActivity(new Intent(Intent.ACTION_VIEW)
                                    .setDataAndType(uri, resolved)
                                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                            opened = true;
                        } catch (Throwable ignored) {}
                    }
                }
                result.success(opened);
                break;
            case "notifyDone": {
                String title = call.argument("title");
                String body = call.argument("body");
                String filePath = call.argument("path");
                // A missing id falls back to NOTIF_FINAL, so callers can keep several completion
                // notifications apart by passing distinct ids.
                Integer argId = call.argument("id");
                title = title != null ? title : "";
                body = body != null ? body : "";
                int notifId = argId != null ? argId : NOTIF_FINAL;

                NotificationManager nm = (NotificationManager) activity.getSystemService(
                        Context.NOTIFICATION_SERVICE);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // The channel is created only when absent, so its name, importance and
                    // lockscreen setting apply only on first creation.
                    if (nm.getNotificationChannel(DONE_CHANNEL) == null) {
                        NotificationChannel ch = new NotificationChannel(DONE_CHANNEL,
                                "Update Ready",
                                NotificationManager.IMPORTANCE_HIGH);
                        ch.setDescription("Notifies when an EZShop update is ready to install");
                        ch.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                        nm.createNotificationChannel(ch);
                    }
                }

                // Android 12+ requires an explicit mutability flag.
                int piFlags = PendingIntent.FLAG_UPDATE_CURRENT;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    piFlags |= PendingIntent.FLAG_IMMUTABLE;
                }
                PendingIntent contentIntent = null;

                // Path 1: file exists → guard install permission first.
                boolean canInstall = Build.VERSION.SDK_INT < Build.VERSION_CODES.O
                        || activity.getPackageManager().canRequestPackageInstalls();
                // On API 26+ without the install grant, even a valid path skips this block and
                // falls through to the launch intent.
                if (filePath != null && !filePath.isEmpty() && canInstall) {
                    File apk = new File(filePath);
                    if (apk.exists() && apk.length() > 0) {
                        try {
                            Uri uri = FileProvider.getUriForFile(activity,
                                    activity.getPackageName() + ".fileprovider", apk);
                            Intent installIntent = new Intent(Intent.ACTION_VIEW)
                                    .setDataAndType(uri, "application/vnd.android.package-archive")
                                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            // notifId doubles as the request code, so each id gets its own
                            // PendingIntent; reposting an id updates its intent through
                            // FLAG_UPDATE_CURRENT.
                            contentIntent = PendingIntent.getActivity(activity,
                                    notifId, installIntent, piFlags);
                        } catch (Throwable ignored) {}
                    }
                }

                // Path 2: file missing or no intent → go back to app.
                if (contentIntent == null) {
                    Intent launch = activity.getPackageManager()
                            .getLaunchIntentForPackage(activity.getPackageName());
                    // If the package has no launch intent, the notification is posted with no tap
                    // action.
                    if (launch != null) {
                        contentIntent = PendingIntent.getActivity(activity,
                                notifId, launch, piFlags);
                    }
                }

                NotificationCompat.Builder b = new NotificationCompat.Builder(activity, DONE_CHANNEL);
                b.setSmallIcon(R.drawable.ic_notify_download);
                b.setContentTitle(title);
                b.setContentText(body);
                b.setPriority(NotificationCompat.PRIORITY_HIGH);
                b.setCategory(NotificationCompat.CATEGORY_STATUS);
                b.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
                // Auto-cancel removes the notification once the user taps it.
                b.setAutoCancel(true);
                if (contentIntent != null) b.setContentIntent(contentIntent);

                Notification n = b.build();
                // Posting failures are ignored, and the call always answers null.
                try { nm.notify(notifId, n); } catch (Throwable ignored) {}
                result.success(null);
                break;
            }
            case "cancelNotify": {
                NotificationManager nm = (NotificationManager) activity.getSystemService(
                        Context.NOTIFICATION_SERVICE);
                Integer id = call.argument("id");
                // Without an id this cancels NOTIF_FINAL, the same default notifyDone uses.
                nm.cancel(id != null ? id : NOTIF_FINAL);
                result.success(null);
                break;
            }

            case "canNotify":
                // Before API 33 notifications need no runtime grant, so the answer there is true.
                result.success(Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
                        || activity.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)
                        == PackageManager.PERMISSION_GRANTED);
                break;
            case "requestNotify":
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    boolean granted = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
                            || activity.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)
                            == PackageManager.PERMISSION_GRANTED;
                    if (!granted) {
                        try {
                            ActivityCompat.requestPermissions(activity,
                                    new String[]{android.Manifest.permission.POST_NOTIFICATIONS},
                                    REQ_NOTIFY);
                        } catch (Throwable ignored) {}
                    }
                }
                // Answers null at once, without waiting for the user's choice; callers learn the
                // outcome through canNotify.
                result.success(null);
                break;
            case "dlFg":
                // A missing active argument counts as false and takes the stop branch.
                boolean active = Boolean.TRUE.equals((Boolean) call.argument("active"));
                Intent svcIntent = new Intent(activity, DlService.class);
                if (active) {
                    String title = call.argument("title");
                    String text = call.argument("text");
                    title = title != null ? title : "";
                    text = text != null ? text : "";
                    // Missing cur or max become 0, the same defaults DlService applies.
                    Integer cur = call.argument("cur");
                    Integer max = call.argument("max");
                    int cv = cur != null ? cur : 0;
                    int mv = max != null ? max : 0;
                    svcIntent.putExtra("title", title);
                    svcIntent.putExtra("text", text);
                    svcIntent.putExtra("cur", cv);
                    svcIntent.putExtra("max", mv);
                    try {
                        // From API 26 the service is started with startForegroundService, which
                        // DlService follows by calling startForeground in onStartCommand.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            activity.startForegroundService(svcIntent);
                        } else {
                            activity.startService(svcIntent);
                        }
                    } catch (Throwable t) {
                        // Starting the service failed; post the notification directly.
                        try {
                            NotificationManager nm = (NotificationManager) activity.getSystemService(
                                    Context.NOTIFICATION_SERVICE);
                            NotificationHelper.createChannel(activity, nm);
                            Notification n = NotificationHelper.buildProgress(
                                    activity, title, text, cv, mv);
                            // NOTIF_CUR equals DlService's notification id, 4201, so this fallback
                            // and the service's notification share one slot, and the stop branch
                            // cancels either.
                            nm.notify(NOTIF_CUR, n);
                        } catch (Throwable ignored) {}
                    }
                } else {
                    // After the stop, 4201 is cancelled explicitly to clear a fallback
                    // notification that no service owns.
                    try { activity.stopService(svcIntent); } catch (Throwable ignored) {}
                    try {
                        ((NotificationManager) activity.getSystemService(
                                Context.NOTIFICATION_SERVICE)).cancel(NOTIF_CUR);
                    } catch (Throwable ignored) {}
                }
                // Always answers true, whether or not the start or stop succeeded.
                result.success(true);
                break;
            case "saveToPictures": {
                String fileName = call.argument("fileName");
                String mime = call.argument("mime");
                byte[] bytes = call.argument("bytes");
                // On API 33+ without the notification grant the save is parked in the pending
                // fields behind the prompt, and onRequestPermissionsResult resumes it.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                        && activity.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)
                        != PackageManager.PERMISSION_GRANTED) {
                    activity.pendingResult = result;
                    activity.pendingBytes = bytes;
                    activity.pendingFileName = fileName;
                    activity.pendingMimeType = mime;
                    ActivityCompat.requestPermissions(activity,
                            new String[]{android.Manifest.permission.POST_NOTIFICATIONS},
                            REQ_NOTIFY_DL);
                } else {
                    new Thread(new DownloadTask(activity, bytes, fileName, mime, result, 0)).start();
                }
                break;
            }
            default:
                result.notImplemented();
        }
    }

    // ── Self-update: install permission helpers ──

    /** Returns true when the manifest declares REQUEST_INSTALL_PACKAGES. */
    @SuppressWarnings("deprecation")
    public final boolean hasInstallPermission() {
        try {
            // API 33 and later use the PackageInfoFlags overload; older levels use the int-flag
            // form.
            PackageInfo pi = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                    ? getPackageManager().getPackageInfo(getPackageName(),
                            PackageManager.PackageInfoFlags.of(PackageManager.GET_PERMISSIONS))
                    : getPackageManager().getPackageInfo(getPackageName(),
                            PackageManager.GET_PERMISSIONS);
            String[] reqs = pi.requestedPermissions;
            // A null requestedPermissions array, which the platform gives when nothing is
            // requested, yields false.
            return reqs != null && ArraysKt.contains(reqs,
                    "android.permission.REQUEST_INSTALL_PACKAGES");
        } catch (Throwable t) {
            return false;
        }
    }

    // ── Shop download: save images to Pictures/EZShop/ ──
    private static final int NOTIF_CUR = 4201;
    /**
     * Default id for completion notifications; it differs from the 4201 progress id, so cancelling
     * progress leaves a finished notice in place.
     */
    private static final int NOTIF_FINAL = 4202;

    private static final String DONE_CHANNEL = "dl_done_v2";

    /**
     * Returns false on any failure, including a fileName that resolves outside the EZShop folder.
     */
    public final boolean saveToPictures(@NonNull String fileName, @NonNull String mime,
                                        @NonNull byte[] bytes) {
        try {
            File dir = new File(Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_PICTURES), "EZShop");
            // The mkdirs result is not checked; a folder that cannot be created surfaces as a
            // write failure caught below.
            if (!dir.exists()) dir.mkdirs();
            File f = new File(dir, fileName);
            // The trailing separator keeps the prefix check exact. A name like ../x.png
            // canonicalizes into Pictures itself and is rejected, and a sibling such as EZShopOld
            // cannot pass as a prefix.
            String base = dir.getCanonicalPath() + File.separator;
            if (!f.getCanonicalPath().startsWith(base)) return false;
            // Overwrites any existing file of the same name; try-with-resources closes the stream
            // even if write throws.
            try (FileOutputStream fos = new FileOutputStream(f)) {
                fos.write(bytes);
            }
            // The scan runs asynchronously with no callback, so true means the file was written,
            // not that it is already indexed.
            MediaScannerConnection.scanFile(this,
                    new String[]{f.getAbsolutePath()},
                    new String[]{mime}, null);
            return true;
        } catch (Throwable t) {
            return false;
        }
    }
}
