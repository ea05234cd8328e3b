/*
 * The start's player: runs the launcher activity under Robolectric, its host, to resumed, then
 * plays the Dart side one script line at a time and tells what came of it. Lines:
 *   app <method> <json args>      a call on the app channel
 *   gallery <method> <json args>  a call on the gallery channel
 *   grant|deny <permission>       set a runtime grant as the system would
 *   answer grant|deny             answer the last permission prompt
 * A string "@file:PATH" in the args is sent as that file's bytes; $PICTURES stands for the device's
 * shared Pictures folder. Each step prints the replies that
 * came (byte[] replies are written to the output folder), and each activity started, service
 * started or stopped, notification posted or cancelled and permission prompt raised. As the host,
 * it creates a started service and calls onStartCommand, and destroys it when it is stopped.
 */
package com.hx.ezshop.start;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.service.notification.StatusBarNotification;

import com.hx.ezshop.DlService;
import com.hx.ezshop.MainActivity;

import devicehost.MediaStoreProvider;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import kotlin.io.FilesKt;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

public final class Player {
    public static final String APP_CHANNEL = "com.hx.ezshop/app";
    public static final String GALLERY_CHANNEL = "com.hx.ez_media_picker/gallery";
    private static final long WAIT_MS = 30_000;
    private static final File EXTERNAL =
            new File(System.getProperty("java.io.tmpdir"), "ezshop-external-" + ProcessHandle.current().pid());

    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager nm =
            (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    private final File out;
    private final ActivityController<MainActivity> controller;
    public final MainActivity activity;
    private final List<Reply> waiting = new ArrayList<>();
    private final Map<Integer, String> shown = new TreeMap<>();
    private PermissionsRequest lastPrompt;
    private Intent promptIntent;
    private ServiceController<DlService> service;
    private int startId;
    private int replyFiles;
    private List<String> lines;

    /** media: the folder the media store stand-in is made from, or null for none. */
    public Player(File media, File out) throws IOException {
        this.out = out;
        // As on a device, the shared Pictures folder lies in the external storage root. The root
        // stays one folder, emptied at each start, as the FileProvider keeps the roots it read.
        FilesKt.deleteRecursively(EXTERNAL);
        EXTERNAL.mkdirs();
        ShadowEnvironment.setExternalStorageDirectory(EXTERNAL.toPath());
        ShadowEnvironment.setExternalStoragePublicDirectory(EXTERNAL.toPath());
        // A fresh device has not let the app install packages.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(false);
        if (media != null) {
            Robolectric.setupContentProvider(MediaStoreProvider.class, "media").scan(media);
        }
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    /** Plays one script line, prints what came of it and returns those lines. */
    public List<String> play(String line) throws Exception {
        lines = new ArrayList<>();
        String step = line.trim().replace("$PICTURES", Environment
                .getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getPath());
        if (step.isEmpty() || step.startsWith("#")) return lines;
        System.out.println("$ " + step);
        String[] w = step.split("\\s+", 3);
        switch (w[0]) {
            case "app":
            case "gallery":
                Reply reply = new Reply(w[1]);
                waiting.add(reply);
                Object args = w.length > 2 ? toJava(new JSONObject(w[2])) : null;
                activity.getFlutterEngine().getDartExecutor().send(
                        w[0].equals("app") ? APP_CHANNEL : GALLERY_CHANNEL,
                        new MethodCall(w[1], args), reply);
                break;
            case "grant":
            case "deny":
                setGrant(w[1], w[0].equals("grant"));
                break;
            case "answer":
                PermissionsRequest prompt = shadowOf(activity).getLastRequestedPermission();
                if (prompt == null) throw new IllegalStateException("No prompt to answer");
                boolean grant = w[1].equals("grant");
                int[] results = new int[prompt.requestedPermissions.length];
                for (int i = 0; i < results.length; i++) {
                    setGrant(prompt.requestedPermissions[i], grant);
                    results[i] = grant ? 0 : -1;
                }
                // The system answers the prompt's activity, which ends the request in flight.
                shadowOf(activity).receiveResult(promptIntent, Activity.RESULT_OK, new Intent()
                        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES,
                                prompt.requestedPermissions)
                        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
                break;
            default:
                throw new IllegalArgumentException("Unknown step: " + step);
        }
        settle();
        for (String l : lines) System.out.println("  " + l);
        return lines;
    }

    private void setGrant(String permission, boolean grant) {
        if (grant) shadowOf(app).grantPermissions(permission);
        else shadowOf(app).denyPermissions(permission);
        // The package manager reports an install grant through canRequestPackageInstalls.
        if (permission.equals(Manifest.permission.REQUEST_INSTALL_PACKAGES)) {
            shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(grant);
        }
    }

    /**
     * Runs the main looper until every call has its reply or a new prompt parks one, then tells
     * the replies and effects.
     */
    private void settle() throws Exception {
        long deadline = System.currentTimeMillis() + WAIT_MS;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            hostServices();
            boolean prompted = shadowOf(activity).getLastRequestedPermission() != lastPrompt;
            if (prompted || waiting.stream().allMatch(r -> r.text != null)
                    || System.currentTimeMillis() > deadline) break;
            Thread.sleep(5);
        }
        for (Iterator<Reply> it = waiting.iterator(); it.hasNext(); ) {
            Reply r = it.next();
            if (r.text == null) continue;
            lines.add("reply " + r.method + ": " + r.text);
            it.remove();
        }
        PermissionsRequest prompt = shadowOf(activity).getLastRequestedPermission();
        if (prompt != lastPrompt) {
            lastPrompt = prompt;
            lines.add("prompt " + String.join(",", prompt.requestedPermissions)
                    + " code=" + prompt.requestCode);
        }
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
            if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(i.getAction())) {
                promptIntent = i;
                continue;
            }
            lines.add("activity " + describe(i));
        }
        Map<Integer, String> now = new TreeMap<>();
        for (StatusBarNotification sbn : nm.getActiveNotifications()) {
            now.put(sbn.getId(), describe(sbn.getNotification()));
        }
        for (Map.Entry<Integer, String> e : now.entrySet()) {
            if (!e.getValue().equals(shown.get(e.getKey()))) {
                lines.add("notification " + e.getKey() + " posted " + e.getValue());
            }
        }
        for (Integer id : shown.keySet()) {
            if (!now.containsKey(id)) lines.add("notification " + id + " cancelled");
        }
        shown.clear();
        shown.putAll(now);
    }

    /** Creates each started service and hands it the start; destroys each stopped one. */
    private void hostServices() {
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            lines.add("service started " + describe(i));
            if (service == null) service = Robolectric.buildService(DlService.class, i).create();
            service.get().onStartCommand(i, 0, ++startId);
        }
        for (Intent i; (i = shadowOf(app).getNextStoppedService()) != null; ) {
            lines.add("service stopped " + i.getComponent().getShortClassName());
            if (service != null) service.destroy();
            service = null;
        }
    }

    private static String describe(Intent i) {
        StringBuilder s = new StringBuilder();
        if (i.getComponent() != null) s.append(i.getComponent().getShortClassName()).append(' ');
        s.append("action=").append(i.getAction()).append(" data=").append(i.getData())
                .append(" type=").append(i.getType())
                .append(" flags=0x").append(Integer.toHexString(i.getFlags()));
        Bundle extras = i.getExtras();
        if (extras != null) {
            for (String k : new TreeSet<>(extras.keySet())) {
                s.append(' ').append(k).append('=').append(extras.get(k));
            }
        }
        return s.toString();
    }

    private static String describe(Notification n) {
        Bundle e = n.extras;
        StringBuilder s = new StringBuilder("channel=").append(n.getChannelId())
                .append(" title=").append(e.getCharSequence(Notification.EXTRA_TITLE))
                .append(" text=").append(e.getCharSequence(Notification.EXTRA_TEXT));
        if (e.containsKey(Notification.EXTRA_PROGRESS_MAX)) {
            s.append(" progress=").append(e.getInt(Notification.EXTRA_PROGRESS)).append('/')
                    .append(e.getInt(Notification.EXTRA_PROGRESS_MAX));
        }
        if ((n.flags & Notification.FLAG_ONGOING_EVENT) != 0) s.append(" ongoing");
        if ((n.flags & Notification.FLAG_AUTO_CANCEL) != 0) s.append(" auto-cancel");
        if (n.getSmallIcon() != null) s.append(" icon=0x").append(Integer.toHexString(n.getSmallIcon().getResId()));
        if (n.contentIntent != null) {
            s.append(" tap=[").append(describe(shadowOf(n.contentIntent).getSavedIntent())).append(']');
        }
        return s.toString();
    }

    /** JSON as a Flutter codec hands it over: maps, lists, numbers, strings; @file:PATH as bytes. */
    private static Object toJava(Object v) throws Exception {
        if (v instanceof JSONObject) {
            JSONObject o = (JSONObject) v;
            Map<String, Object> m = new LinkedHashMap<>();
            for (Iterator<String> k = o.keys(); k.hasNext(); ) {
                String key = k.next();
                m.put(key, toJava(o.get(key)));
            }
            return m;
        }
        if (v instanceof JSONArray) {
            JSONArray a = (JSONArray) v;
            List<Object> l = new ArrayList<>();
            for (int i = 0; i < a.length(); i++) l.add(toJava(a.get(i)));
            return l;
        }
        if (v == JSONObject.NULL) return null;
        if (v instanceof String && ((String) v).startsWith("@file:")) {
            return Files.readAllBytes(new File(((String) v).substring(6)).toPath());
        }
        return v;
    }

    private String text(Object v) throws IOException {
        if (v == null) return "null";
        if (v instanceof String) return "\"" + v + "\"";
        if (v instanceof byte[]) {
            byte[] b = (byte[]) v;
            boolean jpeg = b.length > 2 && (b[0] & 0xFF) == 0xFF && (b[1] & 0xFF) == 0xD8;
            out.mkdirs();
            File f = new File(out, "reply-" + (++replyFiles) + (jpeg ? ".jpg" : ".bin"));
            Files.write(f.toPath(), b);
            return "bytes " + b.length + " " + f.getPath();
        }
        return String.valueOf(JSONObject.wrap(v));
    }

    public void close() {
        controller.pause().stop().destroy();
    }

    private final class Reply implements MethodChannel.Result {
        final String method;
        volatile String text;

        Reply(String method) {
            this.method = method;
        }

        @Override
        public void success(Object result) {
            try {
                text = Player.this.text(result);
            } catch (IOException e) {
                text = "unwritable reply: " + e;
            }
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            text = "error " + errorCode + " " + errorMessage;
        }

        @Override
        public void notImplemented() {
            text = "notImplemented";
        }
    }
}
