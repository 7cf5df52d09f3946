/*
 * Shows a video file's thumbnail in an ImageView. A mini-size frame is made with ThumbnailUtils on
 * first display and cached by path; a file that yields no frame shows the default thumbnail
 * drawable.
 */
package com.pelvoto.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;
import android.widget.ImageView;

import com.pelvoto.downloadvideoupdate.R;

import java.util.HashMap;

public final class ImageLoader {

    // thumbnails by file path; a file with no frame yet is tried again on its next display
    private final HashMap<String, Bitmap> cache = new HashMap<String, Bitmap>();

    /**
     * Nothing from the context is kept.
     */
    public ImageLoader(Context context) {
    }

    public void displayImage(String path, ImageView imageView) {
        Bitmap thumb = cache.get(path);
        if (thumb == null) {
            // Decodes the video on the calling thread. A null result is not cached, so the file is
            // tried again on its next display.
            thumb = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Images.Thumbnails.MINI_KIND);
            if (thumb != null)
                cache.put(path, thumb);
        }
        if (thumb != null)
            imageView.setImageBitmap(thumb);
        else
            imageView.setImageResource(R.drawable.vdd_thumb);
    }
}
