/*
 * Hands a finished image to other apps or to the phone's gallery. shareBitmap writes a PNG into
 * the app's cache ("shared/", the folder R.xml.file_paths names for the FileProvider) and offers
 * its content uri through the share sheet. saveToGallery inserts a PNG into MediaStore's images
 * (Pictures/BrivaRo from Android 10 on) and reports whether that worked.
 */
package com.brivaro.app.util;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import com.brivaro.app.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public final class ImageUtil {

    private ImageUtil() {}

    public static void shareBitmap(Activity a, Bitmap b, String name, String text) {
        File dir = new File(a.getCacheDir(), "shared");
        File f = new File(dir, name + ".png");
        try {
            dir.mkdirs();
            try (OutputStream out = new FileOutputStream(f)) {
                b.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        } catch (IOException e) {
            Ui.toast(a, R.string.err_generic);
            return;
        }
        Uri uri = FileProvider.getUriForFile(a, a.getPackageName() + ".files", f);
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("image/png");
        send.putExtra(Intent.EXTRA_STREAM, uri);
        if (text != null) send.putExtra(Intent.EXTRA_TEXT, text);
        send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        a.startActivity(Intent.createChooser(send, a.getString(R.string.share)));
    }

    /** False when the gallery refused the image (no storage, or no permission before Android 10). */
    public static boolean saveToGallery(Context ctx, Bitmap b, String name) {
        ContentValues v = new ContentValues();
        v.put(MediaStore.Images.Media.DISPLAY_NAME, name + "_" + System.currentTimeMillis() + ".png");
        v.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            v.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/BrivaRo");
        }
        ContentResolver cr = ctx.getContentResolver();
        Uri uri = null;
        try {
            uri = cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v);
            if (uri == null) return false;
            try (OutputStream out = cr.openOutputStream(uri)) {
                if (out == null || !b.compress(Bitmap.CompressFormat.PNG, 100, out)) throw new IOException("not written");
            }
            return true;
        } catch (IOException | RuntimeException e) {
            if (uri != null) cr.delete(uri, null, null);
            return false;
        }
    }
}
