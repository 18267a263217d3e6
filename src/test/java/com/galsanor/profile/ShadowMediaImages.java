/*
 * Replaces MediaStore.Images.Media.getBitmap under Robolectric with a real decode of the stream
 * the content resolver opens for the URI, so tests see the picked image.
 */
package com.galsanor.profile;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.io.InputStream;

/** MediaStore.Images.Media.getBitmap decoding the picked image (Robolectric's answers a blank 100x100 bitmap). */
@Implements(MediaStore.Images.Media.class)
public class ShadowMediaImages {

    @Implementation
    protected static Bitmap getBitmap(ContentResolver cr, Uri url) throws IOException {
        // The stream closes even when decoding throws; decodeStream answers null for undecodable
        // data.
        try (InputStream in = cr.openInputStream(url)) {
            return BitmapFactory.decodeStream(in);
        }
    }
}
