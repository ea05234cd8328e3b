/*
 * One gallery bucket as the plug-in's album listing builds it: made from the bucket's newest row,
 * which is its cover, and counted up by each later row of the same bucket.
 */
package gallery;

public final class AlbumEntry {
    public final String id;
    public final String name;
    /** Starts at 1 for the row that made the entry. */
    public int count = 1;
    public final String coverId;
    /** "image" or "video". */
    public final String coverMediaType;

    public AlbumEntry(String id, String name, String coverId, String coverMediaType) {
        this.id = id;
        this.name = name;
        this.coverId = coverId;
        this.coverMediaType = coverMediaType;
    }
}
