/* PLACEHOLDER: replaced by the real class. */
package com.brivaro.app.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;

public final class ImageUtil {
    public static void shareBitmap(Activity a, Bitmap b, String name, String text) { throw new UnsupportedOperationException(); }
    public static boolean saveToGallery(Context ctx, Bitmap b, String name) { throw new UnsupportedOperationException(); }
}
