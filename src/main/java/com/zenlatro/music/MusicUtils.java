/*
 * Loads an album's cover from the media store's album-art table by album id and decodes it to a
 * Bitmap, handing back a 256-pixel square dark-grey placeholder instead only when the caller
 * allows one.
 */
package com.zenlatro.music;

import android.content.ContentUris;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;

import java.io.InputStream;

public class MusicUtils {
    private static final Uri ALBUM_ART_URI = Uri.parse("content://media/external/audio/albumart");
    private static final int DEFAULT_ARTWORK_SIZE = 256;

    /**
     * The album's art from the media store; without it, a plain placeholder when allowDefault is
     * true, else null.
     */
    public static Bitmap getArtwork(Context context, String title, int songId, int albumId,
                                    boolean allowDefault) {
        Bitmap artwork = null;
        try {
            // The album id is the last path segment, so album 42 reads .../albumart/42; any
            // failure to open or read the stream lands in the catch below.
            InputStream in = context.getContentResolver().openInputStream(
                    ContentUris.withAppendedId(ALBUM_ART_URI, albumId));
            if (in != null) {
                artwork = BitmapFactory.decodeStream(in);
                in.close();
            }
        } catch (Exception e) {
            artwork = null;
        }
        // A stream that decodes to nothing also leaves artwork null and takes this fallback.
        if (artwork == null && allowDefault) {
            artwork = Bitmap.createBitmap(DEFAULT_ARTWORK_SIZE, DEFAULT_ARTWORK_SIZE,
                    Bitmap.Config.ARGB_8888);
            artwork.eraseColor(Color.DKGRAY);
        }
        return artwork;
    }
}
