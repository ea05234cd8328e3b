/*
 * The start command: runs the launcher activity under Robolectric and plays the script named by the
 * system property "script" against it, with the media store made from the folder "media" (none when
 * empty) and byte replies written to "out". See README.md; not part of the test run.
 */
package com.hx.ezshop.start;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void run() throws Exception {
        String media = System.getProperty("media", "");
        Player player = new Player(media.isEmpty() ? null : new File(media),
                new File(System.getProperty("out")));
        for (String line : Files.readAllLines(new File(System.getProperty("script")).toPath())) {
            player.play(line);
        }
        player.close();
    }
}
