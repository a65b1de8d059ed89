/*
 * Stores preview bitmaps as image files in an image folder under the app's external cache
 * directory, and reads them with ResourceUtils using the same resource path constant and file
 * name.
 */
package jp.quatenex.linecard.android.net;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import jp.quatenex.linecard.android.CardApplication;
import jp.quatenex.linecard.android.resources.ResourceConstants;
import jp.quatenex.linecard.android.resources.TemplatePreviewModel;
import jp.quatenex.linecard.android.util.ResourceUtils;

public class PreviewImageDownloaderCache {
    private File tempDir;

    public PreviewImageDownloaderCache() {
        tempDir = new File(CardApplication.getInstance().getExternalCacheDir(), ResourceConstants.RESOURCE_PATH_IMAGE.getPath());
    }

    public Bitmap get(TemplatePreviewModel previewInfo) {
        InputStream is = ResourceUtils.getCachedCardResourceAsStream(ResourceConstants.RESOURCE_PATH_IMAGE, ResourceUtils.guessPreviewImageFilename(previewInfo));
        Bitmap result = BitmapFactory.decodeStream(is);
        ResourceUtils.closeQuietly(is);
        return result;
    }

    /**
     * Returns false for a null bitmap or a write error; the stream is closed in either case.
     */
    public boolean put(TemplatePreviewModel previewInfo, Bitmap bitmap) {
        if (bitmap == null) {
            return false;
        }
        boolean result = true;
        String name = ResourceUtils.guessPreviewImageFilename(previewInfo);
        Bitmap.CompressFormat format;
        // A name containing ".png" or ".gif" anywhere is saved as PNG, so "a.gif" holds PNG data
        // under its old name, while "a.jpg" is written as JPEG at quality 100.
        if (name.lastIndexOf(".png") > -1 || name.lastIndexOf(".gif") > -1) {
            format = Bitmap.CompressFormat.PNG;
        } else {
            format = Bitmap.CompressFormat.JPEG;
        }

        File file = new File(tempDir, name);

        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file);
            bitmap.compress(format, 100, fos);
            fos.flush();
        } catch (IOException e) {
            e.printStackTrace();
            result = false;
        }
        ResourceUtils.closeQuietly(fos);
        return result;
    }

    public long getCapacity() {
        // Counts files, not bytes; listFiles returns null if the folder doesn't exist, which would
        // throw here.
        return tempDir.listFiles().length;
    }

}
