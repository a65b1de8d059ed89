package jp.quatenex.linecard.android.util;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.provider.MediaStore.Images.Media;
import android.view.View;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import jp.quatenex.linecard.android.CardApplication;

/**
 * Static helpers for decoding, sizing, rounding, rotating and saving bitmaps, and for resolving
 * image URIs to file paths.
 */
public final class ImageUtils {

    /** The Constant FILE_SCHEME. */
    private static final String FILE_SCHEME = "file://";

    /**
     * Constant used to indicate the dimension of sample size is unconstrained.
     */
    public static final int MIN_SIDE_LENGTH_UNCONSTRAINED = -1;

    /**
     * Reads the bitmap from the file path.
     * 
     * @param filePath
     *            The file path
     * @param maximumPixelSize
     * @return The bitmap or null if bitmap could not be read.
     */
    public static Bitmap readBitmapFromFilePath(String filePath, int maximumPixelSize) {
        // This first pass reads only the dimensions and allocates no pixels, so the real decode
        // below can pick a sample size before any memory is spent.
        BitmapFactory.Options decodeBoundsOpts = new BitmapFactory.Options();
        decodeBoundsOpts.inJustDecodeBounds = true;
        decodeBoundsOpts.inPreferredConfig = Bitmap.Config.ARGB_8888;
        BitmapFactory.decodeFile(filePath, decodeBoundsOpts);

        BitmapFactory.Options opts = new BitmapFactory.Options();
        // Side length is left unconstrained, so only the pixel budget sets the sample size. For a
        // 4000x3000 image and a budget of 1,000,000, sqrt(12) ≈ 3.46 becomes 4.
        opts.inSampleSize = computeSampleSize(decodeBoundsOpts, MIN_SIDE_LENGTH_UNCONSTRAINED, maximumPixelSize);
        opts.inJustDecodeBounds = false;
        opts.inDither = true;
        opts.inPreferredConfig = Bitmap.Config.ARGB_8888;

        Logger.d("Decode bitmap: " + decodeBoundsOpts.outWidth + "x" + decodeBoundsOpts.outHeight + ", sampleSize: " + opts.inSampleSize);

        // Returns null when the file cannot be decoded.
        Bitmap bitmap = BitmapFactory.decodeFile(filePath, opts);
        return bitmap;
    }

    /**
     * Computes scale sample size.
     * @param options
     * @param minSideLength
     * @param maxNumOfPixels
     * @return
     */
    public static int computeSampleSize(BitmapFactory.Options options, int minSideLength, int maxNumOfPixels) {
        // Sample sizes up to 8 are rounded up to a power of two, and larger ones up to a multiple
        // of 8.
        int initialSize = computeInitialSampleSize(options, minSideLength, maxNumOfPixels);
        int roundedSize;
        // For example, 3 becomes 4 and 5 becomes 8.
        if (initialSize <= 8) {
            roundedSize = 1;
            while (roundedSize < initialSize) {
                roundedSize <<= 1;
            }
        } else {
            // For example, 9 becomes 16 and 17 becomes 24.
            roundedSize = (initialSize + 7) / 8 * 8;
        }
        return roundedSize;
    }

    /**
     * Finds the smallest factor that keeps the decoded image within maxNumOfPixels and the largest
     * that keeps each side at least minSideLength. Either limit is skipped when it is
     * MIN_SIDE_LENGTH_UNCONSTRAINED.
     */
    public static int computeInitialSampleSize(BitmapFactory.Options options, int minSideLength, int maxNumOfPixels) {
        double w = options.outWidth;
        double h = options.outHeight;
        // ceil(sqrt(w*h/max)) is the smallest factor whose square divides the pixel count down to
        // the budget.
        int lowerBound = (maxNumOfPixels == MIN_SIDE_LENGTH_UNCONSTRAINED) ? 1 : (int) Math.ceil(Math.sqrt(w * h / maxNumOfPixels));
        // 128 caps the factor when no minimum side length is given.
        int upperBound = (minSideLength == MIN_SIDE_LENGTH_UNCONSTRAINED) ? 128 : (int) Math.min(Math.floor(w / minSideLength), Math.floor(h / minSideLength));
        // When the two limits conflict, the pixel budget wins.
        if (upperBound < lowerBound) {
            // return the larger one when there is not overlapping zone.
            return lowerBound;
        }
        if ((maxNumOfPixels == MIN_SIDE_LENGTH_UNCONSTRAINED) && (minSideLength == MIN_SIDE_LENGTH_UNCONSTRAINED)) {
            return 1;
        } else if (minSideLength == MIN_SIDE_LENGTH_UNCONSTRAINED) {
            return lowerBound;
        } else {
            return upperBound;
        }
    }

    /**
     * Creates imageview with round corner
     * @param iv
     * @param pixels radius
     */
    public static void roundedCornerImageView(ImageView iv, final int pixels) {
        // A null view is ignored. Otherwise the view's bitmap is scaled to the view's measured
        // size and then given rounded corners of the given radius.
        if (iv != null) {
            int width = iv.getMeasuredWidth();
            int height = iv.getMeasuredHeight();

            // The view may not be measured yet; retry once it has been laid out.
            if (width == 0 && height == 0) {
                final ImageView iv_ = iv;
                // The posted task runs after the current pass. If the view is still unmeasured
                // then, nothing happens and no further retry is made.
                iv.post(new Runnable() {
                    @Override
                    public void run() {
                        final int width = iv_.getMeasuredWidth();
                        final int height = iv_.getMeasuredHeight();

                        if (width > 0 && height > 0) {
                            resize(iv_, width, height);
                            Bitmap bm = getBitmapFromImageView(iv_);
                            if (bm != null) {
                                bm = getRoundedCornerBitmap(bm, pixels);
                                if (bm != null) {
                                    iv_.setImageBitmap(bm);
                                }
                            }
                        }
                    }
                });
            } else {
                // If just one measured side is zero, resize leaves the bitmap unscaled, but the
                // corners are still rounded.
                resize(iv, width, height);
                Bitmap bm = getBitmapFromImageView(iv);
                if (bm != null) {
                    bm = getRoundedCornerBitmap(bm, pixels);
                    if (bm != null) {
                        iv.setImageBitmap(bm);
                    }
                }
            }
        }
    }
    
    /**
     * Creates rounded corner bitmap
     * 
     * @param bm
     * @param pixels
     * @return
     */
    public static Bitmap getRoundedCornerBitmap(Bitmap bm, int pixels) {
        Bitmap output = null;
        if (bm != null) {
            // ARGB_8888 keeps an alpha channel, so the cut-off corners can be fully transparent.
            output = Bitmap.createBitmap(bm.getWidth(), bm.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(output);

            final int color = 0xffffffff;
            final Paint paint = new Paint();
            final Rect rect = new Rect(0, 0, bm.getWidth(), bm.getHeight());
            final RectF rectF = new RectF(rect);
            final float roundPx = pixels;

            paint.setAntiAlias(true);
            // Clears the canvas to transparent, so everything outside the rounded rectangle stays
            // empty.
            canvas.drawARGB(0, 0, 0, 0);
            paint.setColor(color);
            canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

            // SRC_IN keeps source pixels only where the white rounded rectangle was drawn, which
            // clips the bitmap to that shape.
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            canvas.drawBitmap(bm, rect, rect, paint);
        }
        return output;
    }

    /**
     * Gets bitmap from the view.
     * 
     * @param view
     *            The view
     * @return The bitmap of the view
     */
    public static Bitmap getBitmapFromView(View view) {
        // Define a bitmap with the same size as the view
        Bitmap returnedBitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);

        // Bind a canvas to it
        Canvas canvas = new Canvas(returnedBitmap);

        // Get the view's background
        Drawable bgDrawable = view.getBackground();

        if (bgDrawable != null) {
            // Has background drawable, then draw it on the canvas
            bgDrawable.draw(canvas);
        } 

        // Draw the view on the canvas
        view.draw(canvas);

        // Return the bitmap
        return returnedBitmap;
    }

    /**
     * Gets bitmap from ImageView
     * 
     * @param iv
     * @return
     */
    public static Bitmap getBitmapFromImageView(ImageView iv) {
        Bitmap bm = null;
        if (iv != null) {
            Drawable d = iv.getDrawable();
            if (d != null) {
                // The drawable must be a BitmapDrawable; any other type makes this cast throw
                // ClassCastException.
                BitmapDrawable bd = (BitmapDrawable) d;
                bm = bd.getBitmap();
            }
        }
        return bm;
    }

    /**
     * Maps an approximate pixel count to a minimum sample size. Each constant covers the range
     * from its own threshold up to the next one's.
     */
    private enum Pixels {
        PIXELS_TINY(0, 1), 
        MEGAPIXELS_2(1500000, 2), 
        MEGAPIXELS_3(2500000, 2), 
        MEGAPIXELS_4(3500000, 2), 
        MEGAPIXELS_5(4500000, 4), 
        MEGAPIXELS_8(7500000, 4), 
        MEGAPIXELS_10(9500000, 4), 
        MEGAPIXELS_12(11500000, 4), 
        MEGAPIXELS_20(19500000, 8);

        private final long approximationPx;
        private final int scaleSampleSize;

        Pixels(long approximationPx, int scaleSampleSize) {
            this.approximationPx = approximationPx;
            this.scaleSampleSize = scaleSampleSize;
        }

        public static Pixels byApproximation(long width, long height) {
            // The sides are multiplied as longs, so large dimensions cannot overflow int.
            return byApproximation(width * height);
        }

        public static Pixels byApproximation(long pixels) {
            // Anything below 1,500,000 pixels falls to PIXELS_TINY (sample size 1), and anything
            // from 19,500,000 up falls to MEGAPIXELS_20.
            return (pixels >= MEGAPIXELS_2.getApproximationPx() && pixels < MEGAPIXELS_3.getApproximationPx()) ? MEGAPIXELS_2
                    : (pixels >= MEGAPIXELS_3.getApproximationPx() && pixels < MEGAPIXELS_4.getApproximationPx()) ? MEGAPIXELS_3
                            : (pixels >= MEGAPIXELS_4.getApproximationPx() && pixels < MEGAPIXELS_5.getApproximationPx()) ? MEGAPIXELS_4
                                    : (pixels >= MEGAPIXELS_5.getApproximationPx() && pixels < MEGAPIXELS_8.getApproximationPx()) ? MEGAPIXELS_5
                                            : (pixels >= MEGAPIXELS_8.getApproximationPx() && pixels < MEGAPIXELS_10.getApproximationPx()) ? MEGAPIXELS_8
                                                    : (pixels >= MEGAPIXELS_10.getApproximationPx() && pixels < MEGAPIXELS_12.getApproximationPx()) ? MEGAPIXELS_10
                                                            : (pixels >= MEGAPIXELS_12.getApproximationPx() && pixels < MEGAPIXELS_20.getApproximationPx()) ? MEGAPIXELS_12
                                                                    : (pixels >= MEGAPIXELS_20.getApproximationPx()) ? MEGAPIXELS_20 : PIXELS_TINY;
        }

        public int getScaleSampleSize() {
            return scaleSampleSize;
        }

        public long getApproximationPx() {
            return approximationPx;
        }
    }

    /**
     * Decode file.
     * 
     * @param file
     *            The file
     * @param width
     *            The width
     * @param height
     *            The height
     * @param maxSize
     *            The max size
     * @return The decoded file
     */
    public static Bitmap decodeFile(File file, int width, int height, int maxSize) {
        // maxSize must not be negative, and the file must exist.
        if (maxSize < 0)
            throw new IllegalArgumentException("maxSize should be >= 0");

        throwIllegalArgumentExceptionIfFileIsNullOrNotFound(file);

        Bitmap resultBitmap = null;

        // When neither side is positive, no decode is attempted and null is returned.
        if (width > 0 || height > 0) {
            int scale = 1;
            if (width > maxSize || height > maxSize) {
                // The scale is the power of two nearest to max side / maxSize, rounded on a log
                // scale. For example, a longest side of 4000 with maxSize 1000 gives a ratio of
                // 0.25, so log base 0.5 is 2 and the scale is 4.
                scale = (int) Math.pow(2, (int) Math.round(Math.log(maxSize / (double) Math.max(width, height)) / Math.log(0.5)));
            }

            // Adjust scale by bitmap approximation.
            Pixels pixels = Pixels.byApproximation(width, height);
            Logger.d(String.format("decodeFile scale: %s(Approximately %s)", scale, pixels));
            // The table only raises a scale that is already downsampling. For example, 3000x2000
            // with maxSize 2000 gives scale 2, but 6,000,000 pixels falls in MEGAPIXELS_5, so the
            // scale becomes 4.
            if (scale >= 2 && scale < pixels.getScaleSampleSize()) {
                Logger.d("Readjusting sample scale to: " + pixels.getScaleSampleSize());
                scale = pixels.getScaleSampleSize();
            }

            // Decode with inSampleSize
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inSampleSize = scale;
            FileInputStream input = null;
            try {
                input = new FileInputStream(file);
                resultBitmap = BitmapFactory.decodeStream(input, null, opts);
            } catch (Exception e) {
                // Any open or decode failure leaves resultBitmap null.
                e.printStackTrace();
            } finally {
                ResourceUtils.closeQuietly(input);
            }
        }
        return resultBitmap;
    }

    /**
     * Decode file.
     * 
     * @param file
     * @param maxSize
     *            The max size
     * @return The decoded file
     */
    public static Bitmap decodeFile(File file, int maxSize) {
        // Throws IllegalArgumentException if the file is null or missing.
        Dimension size = ImageUtils.getImageSize(file);
        return decodeFile(file, size.getWidth(), size.getHeight(), maxSize);
    }

    /**
     * Decode file.
     * 
     * @param file
     * @return The decoded file
     */
    public static Bitmap decodeFile(File file) {
        return decodeFile(file, 0);
    }

    /**
     * Gets the suitable image size.
     * 
     * @param width
     *            The original with of the image
     * @param height
     *            The original height of the image
     * @param maxSize
     *            The maximum side of the image
     * @return The suitable width and height of the image
     */
    public static Dimension getSuitableImageSize(int width, int height, int maxSize) {
        // Sizes that already fit, and a maxSize of zero or less, are returned unchanged.
        Dimension size = new Dimension(width, height);

        if (maxSize <= 0)
            return size;
        if (width > maxSize || height > maxSize) {
            int tempMaxSize = Math.max(width, height);
            if (tempMaxSize <= maxSize) {
                size.setWidth(width);
                size.setHeight(height);
            } else {
                // The shorter side is scaled by the same ratio. For example, 3000x2000 with maxSize
                // 1024 gives 1024x682.
                float ratio = (float) tempMaxSize / maxSize;
                int scaledWidth = width;
                int scaledHeight = height;
                if (width > height) {
                    scaledWidth = maxSize;
                    scaledHeight = (int) (height / ratio);
                } else {
                    scaledWidth = (int) (width / ratio);
                    scaledHeight = maxSize;
                }
                size.setWidth(scaledWidth);
                size.setHeight(scaledHeight);
            }
        }

        return size;
    }

    /**
     * 横幅が長い場合修正されるが、縦幅が長い場合修正されない
     * @param width
     * @param height
     * @param maxWidth
     * @return
     */
    public static Dimension getSuitableImageSizeByWidth(int width, int height, int maxWidth) {
        // Only the width is capped; the height is scaled by the same ratio. For example, 2000x1000
        // with maxWidth 500 gives 500x250.
        Dimension size = new Dimension(width, height);
        
        double dwidth = width;
        double dheight = height;
        double dMax = maxWidth;
        if (maxWidth <= 0)
            return size;
        if (dwidth > dMax) {
            double ratio = dwidth / dMax;
            dheight /= ratio;
            size.setSize(dMax, dheight);
        }
        return size;
    }

    /**
     * Gets the image size.
     * 
     * @param file
     *              The file
     * @return The size of the image
     */
    public static Dimension getImageSize(File file) {
        throwIllegalArgumentExceptionIfFileIsNullOrNotFound(file);

        // If the bounds cannot be read, the Dimension is returned as its no-argument constructor
        // left it.
        Dimension size = new Dimension();
        if (file.isFile()) {
            FileInputStream input = null;
            try {
                input = new FileInputStream(file);
                BitmapFactory.Options opts = new BitmapFactory.Options();
                opts.inJustDecodeBounds = true;
                // The bounds-only decode fills outWidth and outHeight without allocating pixels.
                BitmapFactory.decodeStream(input, null, opts);

                int width = opts.outWidth;
                int height = opts.outHeight;
                if (width > 0 || height > 0) {
                    size.setWidth(width);
                    size.setHeight(height);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                ResourceUtils.closeQuietly(input);
            }
        }
        return size;
    }

    /**
     * Resize bitmap
     * 
     * @param bm
     * @param width
     * @param height
     * @return
     */
    public static Bitmap resize(Bitmap bm, int width, int height) {
        Bitmap target = bm;
        // try resize bitmap
        if (width > 0 && height > 0) {
            // A non-positive width or height returns the original bitmap rather than a scaled
            // copy.
            target = Bitmap.createScaledBitmap(bm, width, height, true);
        }
        return target;
    }

    /**
     * Resize image in ImageView
     * 
     * @param iv
     * @param width
     * @param height
     */
    public static void resize(ImageView iv, int width, int height) {
        if (iv != null) {
            Bitmap bm = getBitmapFromImageView(iv);
            if (bm != null) {
                bm = resize(bm, width, height);
                if (bm != null) {
                    iv.setImageBitmap(bm);
                }
            }
        }
    }

    /**
     * Resize the image.
     * 
     * @param file
     *            The file
     * @param format
     *            The format
     * @param quality
     *            The quality
     * @param maxSize
     *            The max size
     */
    public static void resize(File file, final CompressFormat format, final int quality, int maxSize) {
        Dimension orgSize = ImageUtils.getImageSize(file);
        // Files whose size cannot be read are left untouched.
        if (orgSize != null && (orgSize.getWidth() > 0 || orgSize.getHeight() > 0)) {
            Dimension size = ImageUtils.getSuitableImageSize(orgSize.getWidth(), orgSize.getHeight(), maxSize);
            ImageUtils.resize(file, format, quality, size.getWidth(), size.getHeight());
        }
    }    

    /**
     * Resize file.
     * 
     * @param file
     *            The file
     * @param format
     *            The format
     * @param quality
     *            The quality
     * @param width
     *            The width
     * @param height
     *            The height
     */
    public static void resize(File file, final CompressFormat format, final int quality, int width, int height) {
        throwIllegalArgumentExceptionIfFileIsNullOrNotFound(file);

        if (file.isFile()) {
            // Decode the image
            int scaler = width > height ? width : height;
            Bitmap tempBitmap = ImageUtils.decodeFile(file, scaler);
            // A file that cannot be decoded is left as it is.
            if (tempBitmap == null) {
                return;
            }

            // Scale
            Bitmap resizedBmp = Bitmap.createScaledBitmap(tempBitmap, width, height, false);
            FileOutputStream output = null;
            try {
                // The scaled image overwrites the source file in place.
                output = new FileOutputStream(file);
                resizedBmp.compress(format, quality, output);
                output.flush();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                ResourceUtils.closeQuietly(output);
            }
        }
    }

    /**
     * Rotate the bitmap.
     * 
     * @param bitmap
     *            The bitmap
     * @param degrees
     *            The angle of rotation
     * @return The rotated or null
     */
    public static Bitmap rotate(Bitmap bitmap, int degrees) {
        Bitmap bm = null;
        if (bitmap == null) {
            return bm;
        }

        Matrix matrix = new Matrix();
        matrix.setRotate(degrees);
        // Always returns a new bitmap; the input bitmap is not modified.
        bm = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);
        return bm;
    }

    /**
     * Captures the view as a JPEG image.
     * 
     * @param view
     *            The view to capture
     * @return the encoded image bytes.
     */
    public static byte[] captureImageAsJPEG(View view) {
        return captureImageAs(CompressFormat.JPEG, view);
    }

    /**
     * Captures the view as a PNG image.
     * 
     * @param view
     *            The view to capture
     * @return the encoded image bytes.
     */
    public static byte[] captureImageAsPNG(View view) {
        return captureImageAs(CompressFormat.PNG, view);
    }

    private static byte[] captureImageAs(CompressFormat format, View view) {
        view.buildDrawingCache();
        Bitmap finalImage = view.getDrawingCache();

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            // The quality of 90 affects only JPEG; PNG compression is lossless and ignores it.
            finalImage.compress(format, 90, bos);
            bos.close();
        } catch (IOException ioe) {
            // A failure from closing the in-memory stream is rethrown unchecked.
            throw new RuntimeException(ioe);
        }

        return bos.toByteArray();
    }

    /**
     * Saves the bitmap.
     * 
     * @param bitmap
     *            The bitmap
     * @param format
     *            The format
     * @param quality
     *            The quality
     * @param fileAbsolutePath
     *            The file absolute path
     * @return True if succeeded
     */
    public static boolean saveBitmapToDisk(Bitmap bitmap, CompressFormat format, int quality, String fileAbsolutePath) {
        boolean result = false;
        File outFile = new File(fileAbsolutePath);
        FileOutputStream outStream = null;
        try {
            // Opening the stream with append set to false truncates any existing file before
            // writing.
            outFile.createNewFile();
            outStream = new FileOutputStream(outFile, false);
            result = bitmap.compress(format, quality, outStream);
        } catch (IOException e) {
        } finally {
            // Returns false on an IOException or when compress reports failure.
            ResourceUtils.closeQuietly(outStream);
        }
        return result;
    }

    /**
     * Check file status
     * 
     * @param file
     */
    private static void throwIllegalArgumentExceptionIfFileIsNullOrNotFound(File file) {
        if (file == null) {
            throw new IllegalArgumentException("File must not be null");
        }
        // Fails fast, so callers never decode or overwrite a missing path.
        if (!file.exists()) {
            throw new IllegalArgumentException("File does not exist");
        }
    }

    /**
     * Gets the raw file path of an image from its URI.
     * 
     * @param imageUri
     *            The image URI
     * @return The File path or null is unreadable URI is passed in.
     */
    public static String imageUriToFilePath(Uri imageUri) {
        String path = null;
        if (imageUri == null) {
            Logger.w("URI must not be null");
        } else {
            Logger.d("Passed URI: " + imageUri);

            // The application context is used for queries, so this works without an activity.
            Context context = CardApplication.getInstance();
            Cursor cursor = null;
            String[] projection = { MediaStore.MediaColumns.DATA, BaseColumns._ID, MediaStore.MediaColumns.SIZE };
            cursor = context.getContentResolver().query(imageUri, projection, null, null, null);
            String uriString = imageUri.toString();
            if (uriString.startsWith(FILE_SCHEME)) {
                Uri p = Uri.parse(imageUri.getPath());
                path = p.getPath();
                if (cursor != null) {
                    cursor.close();
                }
                cursor = context.getContentResolver().query(Media.EXTERNAL_CONTENT_URI, new String[] { MediaStore.MediaColumns.DATA, BaseColumns._ID },
                        MediaStore.MediaColumns.DATA + " = ?", new String[] { path }, null);

                if (null != cursor && cursor.moveToFirst()) {
                    // Column 1 is _ID in this projection.
                    final int id = cursor.getInt(1);
                    final Uri newUri = ContentUris.withAppendedId(Media.EXTERNAL_CONTENT_URI, id);

                    cursor.close();
                    cursor = context.getContentResolver().query(newUri, projection, null, null, null);
                } else {
                    if (cursor != null) {
                        cursor.close();
                    }
                    Logger.d("Using raw path of: " + path);
                    // A file path not known to the media store is returned as is.
                    return path;
                }
            }

            if (cursor != null && cursor.moveToFirst()) {
                int column_index = 0;
                try {
                    // Returns null when the provider does not expose the DATA column.
                    column_index = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA);
                } catch (IllegalArgumentException e) {
                    Logger.e("User chosen wrong file : " + imageUri);
                    cursor.close();
                    return null;
                }

                path = cursor.getString(column_index);
                cursor.close();
            } else {
                path = null;
            }
        }
        return path;
    }

    /**
     * Gets the exif orientation.
     * 
     * @param path
     *            The path
     * @return The exif orientation
     */
    public static int getExifOrientation(String path) {
        try {
            ExifInterface exif = new ExifInterface(path);
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);

            // Only the plain rotations map to degrees. Flipped, transposed, normal and undefined
            // orientations all give 0.
            switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                orientation = 90;
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                orientation = 180;
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                orientation = 270;
                break;
            default:
                orientation = 0;
                break;
            }

            return orientation;
        } catch (IOException e) {
            e.printStackTrace();
        }

        // An unreadable file is treated as unrotated.
        return 0;
    }
}
