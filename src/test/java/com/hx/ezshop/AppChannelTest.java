/*
 * Drives the app channel through Player exactly as a Dart caller would, one script line per step,
 * and compares the printed lines that each step yields. Each test gets a fresh Player with no
 * media store and an empty Pictures subfolder, so no test depends on another's grants, files or
 * notifications. The order within a step's lines follows Player.settle: started services come
 * first, then replies, then prompts, activities and notification changes. Several tests therefore
 * read lines by index rather than by equality.
 */
package com.hx.ezshop;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.hx.ezshop.start.Player;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaScannerConnection;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

/** The app channel's jobs, called as the Dart side calls them through the start. */
@RunWith(RobolectricTestRunner.class)
public class AppChannelTest {
    /**
     * Each expected activity line for a file opened through the FileProvider starts with this
     * prefix, and the file's name follows it directly.
     */
    private static final String VIEW = "activity action=android.intent.action.VIEW data=content://"
            + "com.hexa.ezshop.fileprovider/external/Pictures/EZShop/";
    private static final String APK = "application/vnd.android.package-archive";
    private static final byte[] BYTES = {1, 2, 3, 4};

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Player's constructor empties the external storage root, so a Player made after dir would
     * delete it.
     */
    private Player player;
    private File dir;

    @Before
    public void start() throws Exception {
        player = new Player(null, tmp.getRoot());
        // Made after the Player, because the Pictures folder lies inside the root that its
        // constructor empties.
        dir = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES), "EZShop");
        dir.mkdirs();
    }

    @After
    public void stop() {
        // Pauses, stops and destroys the activity, so the next test starts from a new launch.
        player.close();
    }

    private List<String> play(String line) throws Exception {
        return player.play(line);
    }

    /**
     * Writes into the Pictures subfolder and returns the absolute path that the JSON args embed.
     */
    private String file(String name, byte[] bytes) throws Exception {
        File f = new File(dir, name);
        Files.write(f.toPath(), bytes);
        return f.getPath();
    }

    @Test
    public void appInfoAndUnknownMethod() throws Exception {
        assertEquals(List.of("reply myVersionName: \"1.0.0\""), play("app myVersionName {}"));
        assertEquals(List.of("reply myVersionCode: 1"), play("app myVersionCode {}"));
        assertEquals(List.of("reply myApkPath: \"" + player.activity.getApplicationInfo().sourceDir
                + "\""), play("app myApkPath {}"));
        // A method name the channel does not know is answered with notImplemented, not with an
        // error.
        assertEquals(List.of("reply noSuchMethod: notImplemented"), play("app noSuchMethod {}"));
    }

    @Test
    public void installPermission() throws Exception {
        // canSelfUpdate is expected to be true even while canInstall is still false.
        assertEquals(List.of("reply canSelfUpdate: true"), play("app canSelfUpdate {}"));
        // Player starts with package installs disallowed, and setGrant only flips this when
        // REQUEST_INSTALL_PACKAGES is granted.
        assertEquals(List.of("reply canInstall: false"), play("app canInstall {}"));
        play("grant android.permission.REQUEST_INSTALL_PACKAGES");
        assertEquals(List.of("reply canInstall: true"), play("app canInstall {}"));
        // The settings activity carries the app's own package as its data URI.
        assertEquals(List.of("reply openInstallSettings: true",
                "activity action=android.settings.MANAGE_UNKNOWN_APP_SOURCES"
                        + " data=package:com.hexa.ezshop type=null flags=0x0"),
                play("app openInstallSettings {}"));
    }

    @Test
    public void installStartsTheInstallerThroughTheProvider() throws Exception {
        // A successful install shows up as a VIEW activity on the provider URI with the
        // package-archive type.
        assertEquals(List.of("reply install: true", VIEW + "u.apk type=" + APK + " flags=0x10000001"),
                play("app install {\"path\":\"" + file("u.apk", BYTES) + "\"}"));
    }

    @Test
    public void installRefusesEmptyPathsAndMissingOrEmptyFiles() throws Exception {
        // None of these cases starts an activity, so the whole step is just the false reply.
        List<String> none = List.of("reply install: false");
        assertEquals(none, play("app install {\"path\":\"\"}"));
        assertEquals(none, play("app install {}"));
        assertEquals(none, play("app install {\"path\":\"" + dir + "/missing.apk\"}"));
        assertEquals(none, play("app install {\"path\":\"" + file("empty.apk", new byte[0]) + "\"}"));
        // The file exists and has bytes but lies in the temp folder, outside the Pictures
        // subfolder, so it is refused like the others.
        assertEquals(none, play("app install {\"path\":\"" + tmp.newFile("outside.apk") + "\"}"));
    }

    @Test
    public void openFileUsesTheGivenMimeTrimmed() throws Exception {
        // The mime " image/jpeg " reaches the intent as "image/jpeg", with its spaces gone.
        assertEquals(List.of("reply openFile: true", VIEW + "p.jpg type=image/jpeg flags=0x10000001"),
                play("app openFile {\"path\":\"" + file("p.jpg", BYTES) + "\",\"mime\":\" image/jpeg \"}"));
    }

    @Test
    public void openFileFallsBackToTheExtension() throws Exception {
        // A blank mime falls back to the extension: the uppercase DOCX still maps, and an unknown
        // extension gets the wildcard type.
        String[][] cases = {
                {"report.DOCX", "application/vnd.openxmlformats-officedocument.wordprocessingml.document"},
                {"notes.csv", "text/plain"},
                {"a.xyz", "chemical/x-xyz"},
                {"a.qqq", "*/*"}};
        for (String[] c : cases) {
            assertEquals(List.of("reply openFile: true", VIEW + c[0] + " type=" + c[1]
                            + " flags=0x10000001"),
                    play("app openFile {\"path\":\"" + file(c[0], BYTES) + "\",\"mime\":\"  \"}"));
        }
        // An empty path is refused before any lookup, so no activity line follows.
        assertEquals(List.of("reply openFile: false"), play("app openFile {\"path\":\"\"}"));
    }

    @Test
    public void notifyDoneInstallsOrOpensTheAppAndCancels() throws Exception {
        // With installs allowed, tapping the notification for an .apk opens the installer rather
        // than the app.
        play("grant android.permission.REQUEST_INSTALL_PACKAGES");
        String apk = file("u.apk", BYTES);
        List<String> lines = play("app notifyDone {\"title\":\"Ready\",\"body\":\"Tap\",\"path\":\""
                + apk + "\",\"id\":7}");
        // Index 0 is the reply and index 1 the notification, because settle lists replies before
        // notification changes.
        assertEquals("reply notifyDone: null", lines.get(0));
        assertTrue(lines.get(1), lines.get(1).startsWith("notification 7 posted channel=dl_done_v2"
                + " title=Ready text=Tap"));
        // VIEW.substring(9) drops "activity ", its first 9 characters, since the tap intent is
        // described without that head.
        assertTrue(lines.get(1), lines.get(1).endsWith(" auto-cancel icon=0x"
                + Integer.toHexString(com.hexa.ezshop.R.drawable.ic_notify_download)
                + " tap=[" + VIEW.substring(9) + "u.apk type=" + APK + " flags=0x10000001]"));
        // Without an id the notification is posted as 4202, and the empty path makes its tap open
        // MainActivity.
        lines = play("app notifyDone {\"title\":\"Done\",\"body\":\"Saved\",\"path\":\"\"}");
        assertTrue(lines.get(1), lines.get(1).startsWith("notification 4202 posted"));
        assertTrue(lines.get(1), lines.get(1).endsWith("tap=[com.hx.ezshop.MainActivity"
                + " action=android.intent.action.MAIN data=null type=null flags=0x10000000]"));
        assertEquals(List.of("reply cancelNotify: null", "notification 7 cancelled"),
                play("app cancelNotify {\"id\":7}"));
        // cancelNotify with no id cancels that same default 4202.
        assertEquals(List.of("reply cancelNotify: null", "notification 4202 cancelled"),
                play("app cancelNotify {}"));
    }

    @Test
    public void notifyDoneOpensTheAppWhenInstallsAreNotAllowed() throws Exception {
        // The install grant is left at its starting denial here, so even an .apk path gets the
        // app-opening tap.
        List<String> lines = play("app notifyDone {\"title\":\"Ready\",\"body\":\"Tap\",\"path\":\""
                + file("u.apk", BYTES) + "\",\"id\":8}");
        assertTrue(lines.get(1), lines.get(1).endsWith("tap=[com.hx.ezshop.MainActivity"
                + " action=android.intent.action.MAIN data=null type=null flags=0x10000000]"));
    }

    @Test
    public void notificationPermission() throws Exception {
        assertEquals(List.of("reply canNotify: false"), play("app canNotify {}"));
        // The reply comes back as null at once, and the prompt is reported separately, with its
        // own request code.
        assertEquals(List.of("reply requestNotify: null",
                        "prompt android.permission.POST_NOTIFICATIONS code=4233"),
                play("app requestNotify {}"));
        play("answer grant");
        assertEquals(List.of("reply canNotify: true"), play("app canNotify {}"));
    }

    @Test
    public void downloadProgressStartsUpdatesAndStops() throws Exception {
        // The first active dlFg starts DlService; hostServices records that before the reply, so
        // the service line is index 0.
        List<String> lines = play("app dlFg {\"active\":true,\"title\":\"Dl\",\"text\":\"u.apk\","
                + "\"cur\":10,\"max\":100}");
        assertTrue(lines.get(0), lines.get(0).startsWith("service started com.hx.ezshop.DlService"));
        assertEquals("reply dlFg: true", lines.get(1));
        assertTrue(lines.get(2), lines.get(2).startsWith("notification 4201 posted channel=dl_progress"
                + " title=Dl text=u.apk progress=10/100 ongoing"));
        // A second active call starts the service again; Player keeps the same instance and only
        // passes it the next start id, so index 2 is still the notification.
        lines = play("app dlFg {\"active\":true,\"title\":\"Dl\",\"text\":\"u.apk\",\"cur\":60,\"max\":100}");
        assertTrue(lines.get(2), lines.get(2).startsWith("notification 4201 posted channel=dl_progress"
                + " title=Dl text=u.apk progress=60/100"));
        // Turning progress off stops the service and cancels notification 4201 within one step.
        assertEquals(List.of("service stopped com.hx.ezshop.DlService", "reply dlFg: true",
                "notification 4201 cancelled"), play("app dlFg {\"active\":false}"));
    }

    @Test
    public void saveIsParkedBehindThePromptAndWrittenOnGrant() throws Exception {
        File bytes = tmp.newFile();
        Files.write(bytes.toPath(), BYTES);
        // The save waits behind a notification prompt, so settle stops on the prompt and no reply
        // line appears yet.
        assertEquals(List.of("prompt android.permission.POST_NOTIFICATIONS code=4234"),
                play("app saveToPictures {\"fileName\":\"a.png\",\"mime\":\"image/png\","
                        + "\"bytes\":\"@file:" + bytes + "\"}"));
        // Granting the prompt releases the parked save, and its true reply shows up in that answer
        // step.
        assertEquals(List.of("reply saveToPictures: true"), play("answer grant"));
        File saved = new File(dir, "a.png");
        assertArrayEquals(BYTES, Files.readAllBytes(saved.toPath()));
        // The written file is expected to have been handed to the media scanner.
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(saved.getPath()));
    }

    @Test
    public void saveAnswersFalseOnDenyAndOutsideEZShop() throws Exception {
        File bytes = tmp.newFile();
        Files.write(bytes.toPath(), BYTES);
        play("app saveToPictures {\"fileName\":\"b.png\",\"mime\":\"image/png\",\"bytes\":\"@file:"
                + bytes + "\"}");
        // A denied prompt answers false and writes nothing.
        assertEquals(List.of("reply saveToPictures: false"), play("answer deny"));
        assertFalse(new File(dir, "b.png").exists());
        play("grant android.permission.POST_NOTIFICATIONS");
        // With the grant already in place there is no prompt, and a name that climbs out of the
        // subfolder is refused.
        assertEquals(List.of("reply saveToPictures: false"), play("app saveToPictures"
                + " {\"fileName\":\"../x.png\",\"mime\":\"image/png\",\"bytes\":\"@file:" + bytes + "\"}"));
        assertFalse(new File(dir.getParentFile(), "x.png").exists());
    }
}
