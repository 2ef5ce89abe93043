/*
 * Decodes photos from a file or a content URI at a reduced size and writes bitmaps back as JPEG.
 * Each decode runs twice. A first pass reads only the image bounds, sampleSize picks a
 * power-of-two reduction from them, and the second pass decodes the pixels with it. Camera files
 * are also turned upright from their EXIF orientation through rotate, while gallery URIs are
 * returned as decoded. Failures to open, decode or compress come out as IOException, never as a
 * null result.
 */
package com.taldalio.mikucare.libs;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;

import androidx.exifinterface.media.ExifInterface;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Loads photos scaled down for a profile picture and writes them as JPEG.
 */
public final class BitmapUtils {

    /**
     * Photos are decoded at the smallest power-of-two reduction that keeps both sides at least
     * this many pixels.
     */
    private static final int REQUIRED_SIZE = 1024;
    /**
     * Quality passed to compress, on its 0 to 100 scale.
     */
    private static final int JPEG_QUALITY = 90;

    private BitmapUtils() {
    }

    /**
     * Decodes a camera photo file, turned upright according to its EXIF orientation.
     */
    public static Bitmap decodeSampledBitmapFromFileWithRotation(File file) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // With inJustDecodeBounds set, only outWidth and outHeight are filled in and no pixels are
        // allocated.
        BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        options.inSampleSize = sampleSize(options);
        options.inJustDecodeBounds = false;
        // A null result means the file is missing or is not an image. The bounds pass then gave no
        // positive size, so sampleSize stayed 1.
        Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        if (bitmap == null) {
            throw new IOException("Cannot decode " + file);
        }
        // The orientation is read from the file itself, not from the decoded bitmap, and a missing
        // tag counts as normal.
        int orientation = new ExifInterface(file.getAbsolutePath())
                .getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        return rotate(bitmap, orientation);
    }

    /**
     * Decodes a photo picked from the gallery.
     */
    public static Bitmap decodeSampledBitmapFromUri(Uri uri, Context context) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // A content stream can be read only once, so the URI is opened again for the second pass.
        // Try-with-resources closes each stream.
        try (InputStream input = open(uri, context)) {
            BitmapFactory.decodeStream(input, null, options);
        }
        options.inSampleSize = sampleSize(options);
        options.inJustDecodeBounds = false;
        Bitmap bitmap;
        try (InputStream input = open(uri, context)) {
            bitmap = BitmapFactory.decodeStream(input, null, options);
        }
        if (bitmap == null) {
            throw new IOException("Cannot decode " + uri);
        }
        // No EXIF rotation is applied on this path.
        return bitmap;
    }

    /**
     * Writes the bitmap into the file as a JPEG, replacing its content.
     */
    public static void writeToFile(Bitmap bitmap, File file) throws IOException {
        try (OutputStream out = new FileOutputStream(file)) {
            // compress returns false instead of throwing when it cannot encode, and that becomes
            // an IOException. The file was already truncated when FileOutputStream opened it.
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out)) {
                throw new IOException("Cannot write " + file);
            }
        }
    }

    private static InputStream open(Uri uri, Context context) throws FileNotFoundException {
        InputStream input = context.getContentResolver().openInputStream(uri);
        // openInputStream can return null for a provider that gives no stream. That case raises
        // the same exception as a missing file.
        if (input == null) {
            throw new FileNotFoundException("Cannot open " + uri);
        }
        return input;
    }

    private static int sampleSize(BitmapFactory.Options options) {
        int sampleSize = 1;
        // Doubles while both halved sides still reach REQUIRED_SIZE. Example: 4032x3024 gives 2
        // (2016x1512); the next step would give 1008x756, below 1024, so 2 is kept. An image with
        // a side under 2048 keeps 1.
        while (options.outWidth / (sampleSize * 2) >= REQUIRED_SIZE
                && options.outHeight / (sampleSize * 2) >= REQUIRED_SIZE) {
            sampleSize *= 2;
        }
        return sampleSize;
    }

    private static Bitmap rotate(Bitmap bitmap, int orientation) {
        int degrees;
        switch (orientation) {
            // Only the three pure rotations are handled. Flipped or transposed orientations and
            // unknown values return the bitmap as it is.
            case ExifInterface.ORIENTATION_ROTATE_90:
                degrees = 90;
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                degrees = 180;
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                degrees = 270;
                break;
            default:
                return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        // filter set to true smooths the rotated pixels. createBitmap can hand back the source
        // object itself, which must then not be recycled.
        Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        if (rotated != bitmap) {
            // The unrotated bitmap is freed at once, so two full bitmaps are not held.
            bitmap.recycle();
        }
        return rotated;
    }
}
