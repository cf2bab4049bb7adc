/*
 * Stand-in for the Glide image library: with(..).load(File|Bitmap).into(ImageView) decodes the
 * file (or takes the bitmap) and sets it on the view at once, on the calling thread.
 */
package com.bumptech.glide;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class Glide {
    public static RequestManager with(Activity activity) {
        return new RequestManager();
    }

    public static class RequestManager {
        /**
         * A file that cannot be read gives no image.
         */
        public RequestBuilder load(File file) {
            try (FileInputStream in = new FileInputStream(file)) {
                return new RequestBuilder(BitmapFactory.decodeStream(in));
            } catch (IOException e) {
                return new RequestBuilder(null);
            }
        }

        public RequestBuilder load(Bitmap bitmap) {
            return new RequestBuilder(bitmap);
        }
    }

    public static class RequestBuilder {
        private final Bitmap bitmap;

        RequestBuilder(Bitmap bitmap) {
            this.bitmap = bitmap;
        }

        public void into(ImageView view) {
            view.setImageBitmap(bitmap);
        }
    }
}
