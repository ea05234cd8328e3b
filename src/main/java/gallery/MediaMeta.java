/*
 * A media row's file path and volume name, either of which may be null.
 */
package gallery;

import androidx.annotation.Nullable;

public final class MediaMeta {
    @Nullable
    public final String dataPath;
    @Nullable
    public final String volumeName;

    public MediaMeta(@Nullable String dataPath, @Nullable String volumeName) {
        this.dataPath = dataPath;
        this.volumeName = volumeName;
    }
}
