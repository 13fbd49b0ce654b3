package com.ixleria.ldms.android.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;

public class ImageUtils {

    /**
     * Expects a BitmapDrawable; any other Drawable fails the cast.
     */
    private static String encode(Drawable drawable) {
        BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
        return bitMapToString(bitmapDrawable.getBitmap());
    }

    private static Bitmap decode(String bitmapString) {
        byte[] decodedBytes = Base64.decode(bitmapString, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length);
    }

    /**
     * Encodes as JPEG at quality 100, then Base64 with default flags. If encoding runs out of
     * memory, it retries at quality 50. Any other exception leaves the result null.
     */
    private static String bitMapToString(Bitmap bitmap) {
        String encoded = null;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);

        byte[] b = baos.toByteArray();
        try {
            System.gc();
            encoded = Base64.encodeToString(b, Base64.DEFAULT);
        } catch (Exception e) {
            e.printStackTrace();
        } catch (OutOfMemoryError e) {
            baos = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 50, baos);
            b = baos.toByteArray();
            encoded = Base64.encodeToString(b, Base64.DEFAULT);
            Log.e("EWN", "Out of memory error catched");
        }
        return encoded;
    }

    private static final int IMAGE_THUMBNAIL_MAX_SIZE = 512;


    //send only thumbnails as Drawable, return base64 encoded string
    public static String getDrawableThumbnailData(Drawable drawable) {

        // Doubles the sample size while both halved sides stay at least 512. For example,
        // 3000x2000: scale 1 gives 1500 and 1000, so scale becomes 2. Then 750 and 500 stops the
        // loop, since 500 < 512. Decoding then yields about 1500x1000.
        int scale = 1;
        while (drawable.getIntrinsicWidth() / scale / 2 >= IMAGE_THUMBNAIL_MAX_SIZE &&
                drawable.getIntrinsicHeight() / scale / 2 >= IMAGE_THUMBNAIL_MAX_SIZE) {
            scale *= 2;
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = scale;

        // The drawable goes through JPEG and Base64 so that BitmapFactory can apply inSampleSize
        // while decoding.
        byte[] decodedBytes = Base64.decode(ImageUtils.encode(drawable), Base64.DEFAULT);
        Bitmap bitmap = BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length, options);

        // crop square shape
        int bitmapWidth = bitmap.getWidth(),
                bitmapHeight = bitmap.getHeight();
        // Square of the shorter side, e.g. 1500x1000 becomes 1000x1000.
        int croppedThumbnailSize = Math.min(bitmapWidth, bitmapHeight);
        bitmap = scaleCenterCrop(bitmap, croppedThumbnailSize, croppedThumbnailSize);
        return ImageUtils.bitMapToString(bitmap);
    }

    //Bitmap scale center crop
    public static Bitmap scaleCenterCrop(Bitmap source, int newHeight, int newWidth) {
        // Fills the whole target and trims the overflow equally on both sides. Note the parameter
        // order is height, then width. Example: 1500x1000 into 1000x1000 gives scale max(0.667, 1)
        // = 1, left -250, top 0.
        int sourceWidth = source.getWidth();
        int sourceHeight = source.getHeight();

        // Compute the scaling factors to fit the new height and width, respectively.
        // To preserve the aspect ratio, use the largest scaling factor.
        float xScale = (float) newWidth / sourceWidth;
        float yScale = (float) newHeight / sourceHeight;
        float scale = Math.max(xScale, yScale);

        // Now get the size of the source bitmap when scaled
        float scaledWidth = scale * sourceWidth;
        float scaledHeight = scale * sourceHeight;

        // Let's find out the upper left coordinates if the scaled bitmap
        // should be centered in the new size give by the parameters
        float left = (newWidth - scaledWidth) / 2;
        float top = (newHeight - scaledHeight) / 2;

        // The target rectangle for the new, scaled version of the source bitmap
        RectF targetRect = new RectF(left, top, left + scaledWidth, top + scaledHeight);

        // Finally, we create a new bitmap of the specified size and draw our new,
        // scaled bitmap onto it.
        Bitmap dest = Bitmap.createBitmap(newWidth, newHeight, source.getConfig());
        Canvas canvas = new Canvas(dest);
        canvas.drawBitmap(source, null, targetRect, null);

        return dest;
    }

}
