/*
 * Stand-in for the device's media store (the MediaStore content provider, authority "media"), which
 * these machines lack. Its rows live in SQLite and are made from a media folder: each subfolder is a
 * bucket and each image or video file in it a row, with size, date, type, dimensions and duration
 * read from the file itself. It answers queries on the images, video and files tables of the
 * "external" volume or one named volume, opens a row's file for reading and serves thumbnails:
 * images turned upright by their EXIF orientation, and a video's first frame, decoded by jcodec's
 * pure-Java H.264 decoder.
 */
package devicehost;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import org.jcodec.api.FrameGrab;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.jcodec.scale.ColorUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public final class MediaStoreProvider extends ContentProvider {
    private static final String VOLUME = "external_primary";
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY, _display_name TEXT, _size INTEGER,"
                + " date_modified INTEGER, mime_type TEXT, media_type INTEGER, width INTEGER,"
                + " height INTEGER, duration INTEGER, _data TEXT, volume_name TEXT,"
                + " bucket_id TEXT, bucket_display_name TEXT)");
        return true;
    }

    /** Adds a row for each image and video file in each subfolder of root. */
    public void scan(File root) throws IOException {
        File[] buckets = root.listFiles(File::isDirectory);
        if (buckets == null) throw new FileNotFoundException(root.getPath());
        Arrays.sort(buckets);
        for (File bucket : buckets) {
            File[] files = bucket.listFiles(File::isFile);
            if (files == null) continue;
            Arrays.sort(files);
            for (File f : files) {
                ContentValues row = describe(f);
                if (row == null) continue;
                row.put("_display_name", f.getName());
                row.put("_size", f.length());
                row.put("date_modified", f.lastModified() / 1000);
                row.put("_data", f.getAbsolutePath());
                row.put("volume_name", VOLUME);
                // Hashed from the folder's lower-cased name, so ids stay the same
                // wherever the folder lies.
                row.put("bucket_id", String.valueOf(
                        bucket.getName().toLowerCase(Locale.ROOT).hashCode()));
                row.put("bucket_display_name", bucket.getName());
                db.insert("files", null, row);
            }
        }
    }

    /** Type, dimensions and duration of an image or MP4/QuickTime video; null for anything else. */
    private static ContentValues describe(File f) throws IOException {
        ContentValues row = new ContentValues();
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(f.getAbsolutePath(), bounds);
        if (bounds.outWidth > 0 && bounds.outHeight > 0 && bounds.outMimeType != null) {
            row.put("media_type", MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE);
            row.put("mime_type", bounds.outMimeType);
            row.put("width", bounds.outWidth);
            row.put("height", bounds.outHeight);
            return row;
        }
        long durationMs = mp4DurationMs(f);
        if (durationMs < 0) return null;
        row.put("media_type", MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO);
        row.put("mime_type", "video/mp4");
        Bitmap frame = firstFrame(f);
        row.put("width", frame != null ? frame.getWidth() : 0);
        row.put("height", frame != null ? frame.getHeight() : 0);
        row.put("duration", durationMs);
        return row;
    }

    /** The first frame of an H.264 video, cropped to its picture; null when it cannot be decoded. */
    private static Bitmap firstFrame(File f) {
        try {
            Picture frame = FrameGrab.getFrameFromFile(f, 0);
            Picture rgb = Picture.createCropped(frame.getWidth(), frame.getHeight(), ColorSpace.RGB,
                    frame.getCrop());
            ColorUtil.getTransform(frame.getColor(), ColorSpace.RGB).transform(frame, rgb);
            rgb = rgb.cropped();
            // Red, green and blue bytes per pixel, each stored less 128.
            byte[] d = rgb.getPlaneData(0);
            int[] argb = new int[rgb.getWidth() * rgb.getHeight()];
            for (int i = 0; i < argb.length; i++) {
                argb[i] = 0xFF000000 | (d[3 * i] + 128) << 16 | (d[3 * i + 1] + 128) << 8
                        | (d[3 * i + 2] + 128);
            }
            return Bitmap.createBitmap(argb, rgb.getWidth(), rgb.getHeight(), Bitmap.Config.ARGB_8888);
        } catch (Exception e) {
            return null;
        }
    }

    /** An image file decoded and turned upright by its EXIF orientation; null when undecodable. */
    private static Bitmap upright(File f) {
        Bitmap bm = BitmapFactory.decodeFile(f.getAbsolutePath());
        if (bm == null) return null;
        int degrees;
        try (FileInputStream in = new FileInputStream(f)) {
            switch (new ExifInterface(in).getAttributeInt(
                    ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90: degrees = 90; break;
                case ExifInterface.ORIENTATION_ROTATE_180: degrees = 180; break;
                case ExifInterface.ORIENTATION_ROTATE_270: degrees = 270; break;
                default: return bm;
            }
        } catch (IOException e) {
            return bm;
        }
        Matrix m = new Matrix();
        m.setRotate(degrees);
        return Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), m, true);
    }

    /**
     * The duration in the movie header (moov/mvhd) of an ISO media file that starts with an ftyp
     * box; -1 when the file is not one.
     */
    private static long mp4DurationMs(File f) throws IOException {
        try (RandomAccessFile in = new RandomAccessFile(f, "r")) {
            long pos = 0;
            long end = in.length();
            boolean first = true;
            while (pos + 8 <= end) {
                in.seek(pos);
                long size = in.readInt() & 0xFFFFFFFFL;
                String type = boxType(in.readInt());
                long header = 8;
                if (size == 1) { size = in.readLong(); header = 16; }
                else if (size == 0) size = end - pos;
                if (first && !type.equals("ftyp")) return -1;
                first = false;
                if (size < header) return -1;
                if (type.equals("moov")) {
                    end = pos + size;
                    pos += header;
                    continue;
                }
                if (type.equals("mvhd")) {
                    int version = in.readUnsignedByte();
                    in.skipBytes(3 + (version == 1 ? 16 : 8));
                    long timescale = in.readInt() & 0xFFFFFFFFL;
                    long duration = version == 1 ? in.readLong() : in.readInt() & 0xFFFFFFFFL;
                    return timescale == 0 ? 0 : duration * 1000 / timescale;
                }
                pos += size;
            }
            return -1;
        }
    }

    private static String boxType(int v) {
        return new String(new char[]{(char) (v >>> 24), (char) ((v >> 16) & 0xFF),
                (char) ((v >> 8) & 0xFF), (char) (v & 0xFF)});
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        List<String> where = new ArrayList<>();
        List<String> args = new ArrayList<>();
        List<String> seg = uri.getPathSegments();
        if (seg.isEmpty()) throw new IllegalArgumentException("Unknown URI " + uri);
        String volume = seg.get(0);
        if (!volume.equals(MediaStore.VOLUME_EXTERNAL)) {
            where.add("volume_name = ?");
            args.add(volume);
        }
        int idAt;
        if (seg.size() >= 3 && seg.get(1).equals("images") && seg.get(2).equals("media")) {
            where.add("media_type = " + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE);
            idAt = 3;
        } else if (seg.size() >= 3 && seg.get(1).equals("video") && seg.get(2).equals("media")) {
            where.add("media_type = " + MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO);
            idAt = 3;
        } else if (seg.size() >= 2 && seg.get(1).equals("file")) {
            idAt = 2;
        } else {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        if (seg.size() > idAt) {
            where.add("_id = ?");
            args.add(String.valueOf(ContentUris.parseId(uri)));
        }
        if (selection != null && !selection.isEmpty()) {
            where.add("(" + selection + ")");
            if (selectionArgs != null) args.addAll(Arrays.asList(selectionArgs));
        }
        return db.query("files", projection, where.isEmpty() ? null : String.join(" AND ", where),
                args.toArray(new String[0]), null, null, sortOrder);
    }

    /** The row's file, or null when the URI names no row. */
    private File fileOf(Uri uri) {
        try (Cursor c = query(uri, new String[]{"_data"}, null, null, null)) {
            return c.moveToFirst() ? new File(c.getString(0)) : null;
        }
    }

    @Override
    public String getType(Uri uri) {
        try (Cursor c = query(uri, new String[]{"mime_type"}, null, null, null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File f = fileOf(uri);
        if (f == null) throw new FileNotFoundException("No media row for " + uri);
        return ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    /**
     * With a size in opts (as ContentResolver.loadThumbnail asks), a JPEG thumbnail of an image
     * row, or of a video row's first frame, that fits that size; otherwise the row's own file.
     */
    @Override
    public AssetFileDescriptor openTypedAssetFile(Uri uri, String mimeTypeFilter, Bundle opts)
            throws FileNotFoundException {
        Point size = opts != null ? opts.getParcelable(ContentResolver.EXTRA_SIZE, Point.class) : null;
        if (size == null) return super.openTypedAssetFile(uri, mimeTypeFilter, opts);
        Bitmap full;
        try (Cursor c = query(uri, new String[]{"_data", "media_type"}, null, null, null)) {
            if (!c.moveToFirst()) throw new FileNotFoundException("No media row for " + uri);
            File f = new File(c.getString(0));
            full = c.getInt(1) == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO
                    ? firstFrame(f) : upright(f);
        }
        if (full == null) throw new FileNotFoundException("No thumbnail for " + uri);
        float scale = Math.min(1f, Math.min((float) size.x / full.getWidth(),
                (float) size.y / full.getHeight()));
        Bitmap thumb = Bitmap.createScaledBitmap(full, Math.max(1, Math.round(full.getWidth() * scale)),
                Math.max(1, Math.round(full.getHeight() * scale)), true);
        try {
            File out = File.createTempFile("thumb", ".jpg", getContext().getCacheDir());
            out.deleteOnExit();
            try (FileOutputStream os = new FileOutputStream(out)) {
                thumb.compress(Bitmap.CompressFormat.JPEG, 90, os);
            }
            return new AssetFileDescriptor(
                    ParcelFileDescriptor.open(out, ParcelFileDescriptor.MODE_READ_ONLY), 0,
                    AssetFileDescriptor.UNKNOWN_LENGTH);
        } catch (IOException e) {
            throw new FileNotFoundException(e.getMessage());
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("The media store stand-in is read-only");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("The media store stand-in is read-only");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("The media store stand-in is read-only");
    }
}
