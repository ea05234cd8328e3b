/*
 * Runs the gallery channel against a media store built from four copied example files whose
 * modification times are spaced one minute apart. Because of that spacing, newest-first order is
 * shot_0001, VID_0001, IMG_0002, IMG_0001. Going by the expected replies, those files carry ids 4,
 * 3, 2 and 1 in that order. Every test starts with image and video read access granted, and then
 * checks the JSON or byte replies that a Dart caller would get.
 */
package com.hx.ezshop;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.hx.ezshop.start.Player;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The gallery channel's jobs through the start, on the example media folder copied so that the
 * files are dated IMG_0001 (oldest), IMG_0002, VID_0001, shot_0001 (newest).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GalleryChannelTest {
    private static final String[] FILES = {"Camera/IMG_0001.jpg", "Camera/IMG_0002.jpg",
            "Camera/VID_0001.mp4", "Screenshots/shot_0001.png"};
    /**
     * Album ids are expected to be the String hash of the bucket name in lower case; Screenshots
     * is checked the same way below.
     */
    private static final String CAMERA = String.valueOf("camera".hashCode());

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private Player player;
    private File media;

    @Before
    public void start() throws Exception {
        media = tmp.newFolder("media");
        for (int i = 0; i < FILES.length; i++) {
            File f = new File(media, FILES[i]);
            f.getParentFile().mkdirs();
            Files.copy(new File("example/media", FILES[i]).toPath(), f.toPath());
            // With i running from 0 to 3, shot_0001 gets 1_700_000_000_000 + 180_000 ms, which is
            // reported as dateModified 1700000180 seconds.
            f.setLastModified(1_700_000_000_000L + i * 60_000L);
        }
        player = new Player(media, tmp.newFolder("out"));
        player.play("grant android.permission.READ_MEDIA_IMAGES");
        player.play("grant android.permission.READ_MEDIA_VIDEO");
    }

    @After
    public void stop() {
        player.close();
    }

    /** The one reply of a call, without its "reply method: " head. */
    private String reply(String call) throws Exception {
        List<String> lines = player.play(call);
        // A single line means the call had no side effect such as a prompt, activity or
        // notification.
        assertEquals(lines.toString(), 1, lines.size());
        // Drops everything through the first ": ", so "reply listAlbums: [...]" yields the JSON
        // alone.
        return lines.get(0).substring(lines.get(0).indexOf(": ") + 2);
    }

    private List<String> ids(String call) throws Exception {
        JSONArray a = new JSONArray(reply(call));
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < a.length(); i++) ids.add(a.getJSONObject(i).getString("id"));
        return ids;
    }

    /** The decoded size of a JPEG byte reply. */
    private String size(String call) throws Exception {
        String r = reply(call);
        // A byte reply reads "bytes N path", so the path is the text after the last space.
        byte[] b = Files.readAllBytes(new File(r.substring(r.lastIndexOf(' ') + 1)).toPath());
        // Checks the same two JPEG start bytes that Player uses to name the file .jpg.
        assertTrue(r, (b[0] & 0xFF) == 0xFF && (b[1] & 0xFF) == 0xD8);
        Bitmap bm = BitmapFactory.decodeByteArray(b, 0, b.length);
        return bm.getWidth() + "x" + bm.getHeight();
    }

    @Test
    public void permissionPromptsAndAnswersTheStatus() throws Exception {
        player.play("deny android.permission.READ_MEDIA_IMAGES");
        player.play("deny android.permission.READ_MEDIA_VIDEO");
        // Checks the declaration only, so it stays true even while both read grants are denied.
        assertEquals("true", reply("gallery hasGalleryPermissionDeclared {}"));
        assertEquals(List.of("prompt android.permission.READ_MEDIA_IMAGES,"
                        + "android.permission.READ_MEDIA_VISUAL_USER_SELECTED code=61091"),
                player.play("gallery requestPermission {}"));
        assertEquals(List.of("reply requestPermission: \"denied\""), player.play("answer deny"));
        player.play("grant android.permission.READ_MEDIA_VISUAL_USER_SELECTED");
        // Granting only the user-selected permission makes a request answer "limited" without
        // raising a prompt.
        assertEquals("\"limited\"", reply("gallery requestPermission {}"));
        // One line and no reply means asking for more photos raises a prompt.
        assertEquals(1, player.play("gallery requestMoreLimitedPhotos {}").size());
        assertEquals(List.of("reply requestMoreLimitedPhotos: \"authorized\""),
                player.play("answer grant"));
    }

    @Test
    public void promptInFlightIsAnsweredWhenTheActivityGoesAway() throws Exception {
        player.play("deny android.permission.READ_MEDIA_IMAGES");
        assertEquals(1, player.play("gallery requestPermission {}").size());
        // The activity is destroyed while the dialog is open; the engine stays.
        player.activity.getFlutterEngine().getPlugins().detachFromActivity();
        // Detaching from the activity answers the open request with "denied", and that reply is
        // collected in the next step's settle.
        assertEquals(List.of("reply requestPermission: \"denied\"",
                "reply hasGalleryPermissionDeclared: true"),
                player.play("gallery hasGalleryPermissionDeclared {}"));
        player.play("answer deny");
        player.activity.getFlutterEngine().getPlugins().attachToActivity(player.activity);
        // After reattaching, a new request prompts again, so the request that was cut off no
        // longer holds up later ones.
        assertEquals(List.of("prompt android.permission.READ_MEDIA_IMAGES,"
                        + "android.permission.READ_MEDIA_VISUAL_USER_SELECTED code=61091"),
                player.play("gallery requestPermission {}"));
    }

    @Test
    public void albumsCountVideosOnlyWhenAsked() throws Exception {
        // Without videos: "__all__" counts images 1, 2 and 4 with cover 4, Screenshots has 1 with
        // cover 4, and Camera has 2 with cover 2.
        assertEquals("[{\"id\":\"__all__\",\"name\":\"\",\"count\":3,\"coverId\":\"4\","
                + "\"coverMediaType\":\"image\"},{\"id\":\"" + "screenshots".hashCode()
                + "\",\"name\":\"Screenshots\",\"count\":1,\"coverId\":\"4\",\"coverMediaType\":"
                + "\"image\"},{\"id\":\"" + CAMERA + "\",\"name\":\"Camera\",\"count\":2,"
                + "\"coverId\":\"2\",\"coverMediaType\":\"image\"}]",
                reply("gallery listAlbums {}"));
        String withVideos = reply("gallery listAlbums {\"includeVideos\":true}");
        assertTrue(withVideos, withVideos.startsWith("[{\"id\":\"__all__\",\"name\":\"\",\"count\":4,"));
        // With videos counted, Camera's cover becomes the video 3, because it is the bucket's
        // newest row.
        assertTrue(withVideos, withVideos.endsWith("\"name\":\"Camera\",\"count\":3,\"coverId\":\"3\","
                + "\"coverMediaType\":\"video\"}]"));
    }

    @Test
    public void photosComeNewestFirstWithTheirFacts() throws Exception {
        JSONArray page = new JSONArray(reply("gallery listPhotos {\"includeVideos\":true,\"limit\":2}"));
        assertEquals("{\"id\":\"4\",\"name\":\"shot_0001.png\",\"width\":360,\"height\":640,"
                + "\"dateModified\":1700000180,\"mimeType\":\"image\\/png\",\"mediaType\":\"image\","
                + "\"durationMs\":0,\"size\":" + new File(media, FILES[3]).length() + "}",
                page.getJSONObject(0).toString());
        assertEquals("video/mp4", page.getJSONObject(1).getString("mimeType"));
        // The video is expected to report 2000 ms and 160x120.
        assertEquals(2000, page.getJSONObject(1).getLong("durationMs"));
        assertEquals(160, page.getJSONObject(1).getInt("width"));
        assertEquals(120, page.getJSONObject(1).getInt("height"));
    }

    @Test
    public void photosByAlbumPageAndVideos() throws Exception {
        assertEquals(List.of("4", "3", "2", "1"),
                ids("gallery listPhotos {\"albumId\":\"__all__\",\"includeVideos\":true}"));
        assertEquals(List.of("4", "2", "1"), ids("gallery listPhotos {}"));
        assertEquals(List.of("3", "2", "1"), ids("gallery listPhotos {\"albumId\":\"" + CAMERA
                + "\",\"includeVideos\":true}"));
        assertEquals(List.of("2", "1"), ids("gallery listPhotos {\"albumId\":\"" + CAMERA + "\"}"));
        // Offset 1 skips 4, and limit 2 keeps 3 and 2.
        assertEquals(List.of("3", "2"), ids("gallery listPhotos {\"offset\":1,\"limit\":2,"
                + "\"includeVideos\":true}"));
        // A negative offset acts like 0, and a zero limit still returns one item.
        assertEquals(List.of("4"), ids("gallery listPhotos {\"offset\":-5,\"limit\":0}"));
        // An offset equal to the item count gives an empty list, not an error.
        assertEquals(List.of(), ids("gallery listPhotos {\"offset\":4,\"includeVideos\":true}"));
    }

    @Test
    public void thumbnailsFitTheClampedSize() throws Exception {
        // IMG_0001 has a 4:3 shape, so a 200x200 box gives 200x150.
        assertEquals("200x150", size("gallery getThumbnail {\"id\":\"1\",\"width\":200,\"height\":200}"));
        // The requested 10x10 is raised to a 64 bound, which gives 64x48.
        assertEquals("64x48", size("gallery getThumbnail {\"id\":\"1\",\"width\":10,\"height\":10}"));
        // The 360x640 portrait scaled to a height of 100 gives 56.25, which becomes 56.
        assertEquals("56x100", size("gallery getThumbnail {\"id\":\"4\",\"width\":100,\"height\":100,"
                + "\"quality\":1}"));
        assertEquals("100x75", size("gallery getThumbnail {\"id\":\"3\",\"width\":100,\"height\":100,"
                + "\"mediaType\":\"video\"}"));
        assertEquals("null", reply("gallery getThumbnail {\"id\":\"abc\"}"));
        // Both a non-numeric id and an id with no row answer null.
        assertEquals("null", reply("gallery getThumbnail {\"id\":\"0\"}"));
    }

    @Test
    public void fullImagesAreDownscaledToTheClampedBounds() throws Exception {
        assertEquals("800x600", size("gallery getFullImage {\"id\":\"1\",\"maxWidth\":800,"
                + "\"maxHeight\":800}"));
        // A 10 bound is raised to 256, so the 4:3 image becomes 256x192.
        assertEquals("256x192", size("gallery getFullImage {\"id\":\"1\",\"maxWidth\":10,"
                + "\"maxHeight\":10}"));
        // Bounds above the image size leave it at 360x640, with no upscaling.
        assertEquals("360x640", size("gallery getFullImage {\"id\":\"4\",\"maxWidth\":4000,"
                + "\"maxHeight\":4000}"));
        assertEquals("null", reply("gallery getFullImage {\"id\":\"999\"}"));
        assertEquals("null", reply("gallery getFullImage {\"id\":\"x1\"}"));
    }

    @Test
    public void videoIsCopiedIntoTheCache() throws Exception {
        String r = reply("gallery getVideoFile {\"id\":\"3\"}");
        // The reply is a quoted string, so the first and last characters are stripped to get the
        // path.
        File copy = new File(r.substring(1, r.length() - 1));
        assertEquals(new File(player.activity.getCacheDir(), "ez_media_picker"), copy.getParentFile());
        assertArrayEquals(Files.readAllBytes(new File(media, FILES[2]).toPath()),
                Files.readAllBytes(copy.toPath()));
        assertEquals("null", reply("gallery getVideoFile {\"id\":\"x\"}"));
        assertEquals("notImplemented", reply("gallery noSuchMethod {}"));
    }
}
