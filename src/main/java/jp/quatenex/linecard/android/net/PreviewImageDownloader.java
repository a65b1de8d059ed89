/*
 * Loads template preview images into ImageViews through AsyncTask403 tasks. A request first puts a
 * transparent DownloadedDrawable on the view that weakly holds its task, so a later request for
 * the same view can find that task and cancel it or, for the same URL, skip starting another. The
 * task fetches over HTTP in downloadBitmap, using the cached file on a 304, and in onPostExecute
 * saves any bitmap to the file cache, sets it only if the view still points to this task, and
 * reports to the optional listener.
 */
package jp.quatenex.linecard.android.net;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;

import jp.quatenex.linecard.android.R;
import jp.quatenex.linecard.android.async.AsyncTask403;
import jp.quatenex.linecard.android.resources.ResourceConstants;
import jp.quatenex.linecard.android.resources.TemplatePreviewModel;
import jp.quatenex.linecard.android.util.Logger;
import jp.quatenex.linecard.android.util.ResourceUtils;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

public class PreviewImageDownloader {

    private static final String LOG_TAG = "[ImageDownloader]";

    /**
     * Each downloader has its own cache, written in onPostExecute after every download that yields
     * a bitmap.
     */
    private PreviewImageDownloaderCache fileCache = new PreviewImageDownloaderCache();
    /**
     * Notified when a download ends or when no preview info is given; may be null.
     */
    private EventListener listener;

    /** ImageView 부모 지정시의 다운로드 */
    public void download(TemplatePreviewModel previewInfo, ViewGroup parent, int viewId) {
        // The view is looked up in parent and cast to ImageView, so viewId must name an ImageView.
        download(previewInfo, parent, (ImageView) parent.findViewById(viewId));
    }

    /** ImageView 만 지정시의 다운로드 */
    public void download(TemplatePreviewModel previewInfo, ImageView imageView) {
        download(previewInfo, null, imageView);
    }

    private void download(TemplatePreviewModel previewInfo, ViewGroup parent, ImageView imageView) {
        // 강제로 다운로드 하도록 한다.
        forceDownload(previewInfo, parent, imageView);
    }

    private void forceDownload(TemplatePreviewModel previewInfo, ViewGroup parent, ImageView imageView) {
        // With no preview info, the fallback image is shown at once and the listener gets false;
        // imageView must not be null here.
        if (previewInfo == null) {
            imageView.setImageResource(R.drawable.noimg_android);
            if (listener != null) {
                listener.onDownloadFinished(false, imageView, previewInfo);
            }
        } else if (cancelPotentialDownload(previewInfo, imageView)) {
            BitmapDownloaderTask task = new BitmapDownloaderTask(parent, imageView);
            DownloadedDrawable downloadedDrawable = new DownloadedDrawable(task);
            // The placeholder is set before execute so the view already points at the task; a
            // later call for this view finds it, and onPostExecute uses it to check ownership.
            imageView.setImageDrawable(downloadedDrawable);
            task.execute(previewInfo);
        }
    }

    private static boolean cancelPotentialDownload(TemplatePreviewModel previewInfo, ImageView imageView) {
        BitmapDownloaderTask bitmapDownloaderTask = getBitmapDownloaderTask(imageView);
        String url = ResourceUtils.guessPreviewImageDownloadURL(previewInfo);
        if (bitmapDownloaderTask != null) {
            String currentUrl = bitmapDownloaderTask.url;
            // url is set only in doInBackground, so a task that hasn't started yet has a null url
            // and is cancelled even if it asked for the same image.
            if (currentUrl == null || !currentUrl.equals(url)) {
                bitmapDownloaderTask.cancel(true);
            } else {
                // The same URL is already being downloaded.
                return false;
            }
        }
        return true;
    }

    private static BitmapDownloaderTask getBitmapDownloaderTask(ImageView imageView) {
        if (imageView != null) {
            Drawable drawable = imageView.getDrawable();
            if (drawable instanceof DownloadedDrawable) {
                DownloadedDrawable downloadedDrawable = (DownloadedDrawable) drawable;
                return downloadedDrawable.getBitmapDownloaderTask();
            }
        }
        return null;
    }

    Bitmap downloadBitmap(TemplatePreviewModel previewInfo) {
        Bitmap bitmap = null;
        String url = ResourceUtils.guessPreviewImageDownloadURL(previewInfo);
        // A client is made per call and closed in finally, on success, error and early return
        // alike.
        HttpClient client = AndroidHttpClient.newInstance(HttpClientWrapper.getUserAgent());
        HttpGet getRequest = new HttpGet(url);

        try {
            HttpResponse response = client.execute(getRequest);
            int statusCode = response.getStatusLine().getStatusCode();

            // cache 사용
            if (HttpStatus.SC_NOT_MODIFIED == statusCode) {
                Logger.d(LOG_TAG + "304 Not modified: " + url);
                InputStream is = ResourceUtils.getCachedCardResourceAsStream(ResourceConstants.RESOURCE_PATH_IMAGE, ResourceUtils.guessPreviewImageFilename(previewInfo));
                bitmap = BitmapFactory.decodeStream(is);
                ResourceUtils.closeQuietly(is);
                return bitmap;
            }

            // Any status other than 200 or 304 yields null, which shows as the fallback image.
            if (statusCode != HttpStatus.SC_OK) {
                Logger.w(LOG_TAG + "Error " + statusCode + " while retrieving bitmap from " + url);
                return null;
            }
            final HttpEntity entity = response.getEntity();
            if (entity != null) {
                InputStream inputStream = entity.getContent();
                FlushedInputStream newIn = new FlushedInputStream(inputStream);
                bitmap = BitmapFactory.decodeStream(newIn);
                ResourceUtils.closeQuietly(inputStream);
                ResourceUtils.closeQuietly(newIn);
                entity.consumeContent();
            }
    } catch (IOException e) {
            getRequest.abort();
            Logger.w(LOG_TAG + "Error while retrieving bitmap from " + url);
            return null;
        } finally {
            if ((client instanceof AndroidHttpClient)) {
                ((AndroidHttpClient) client).close();
            }
        }
        return bitmap;
    }

    class BitmapDownloaderTask extends AsyncTask403<TemplatePreviewModel, Void, Bitmap> {
        private String url;
        private TemplatePreviewModel previewInfo;
        private final WeakReference<ImageView> imageViewReference;

        public BitmapDownloaderTask(View parent, ImageView imageView) {
            imageViewReference = new WeakReference<ImageView>(imageView);
        }

        @Override
        protected Bitmap doInBackground(TemplatePreviewModel... previewModels) {
            // Only the first model is used; url is recorded here for cancelPotentialDownload to
            // compare.
            this.previewInfo = previewModels[0];
            this.url = ResourceUtils.guessPreviewImageDownloadURL(previewInfo);
            Logger.d("Fetching image from: " + url);
            return downloadBitmap(previewInfo);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // A cancelled task's result is dropped, so it is neither cached nor shown.
            if (isCancelled()) {
                bitmap = null;
            }

            if (bitmap != null) {
                fileCache.put(previewInfo, bitmap);
            }

            // imageView may be null once collected; getBitmapDownloaderTask(null) returns null, so
            // that case goes to the else branch.
            if (imageViewReference != null) {
                ImageView imageView = imageViewReference.get();
                BitmapDownloaderTask bitmapDownloaderTask = getBitmapDownloaderTask(imageView);
                // Only the task the view still points to sets the image; here the listener gets
                // true even when bitmap is null and the fallback is shown.
                if (this == bitmapDownloaderTask) {
                    if (bitmap != null) {
                        imageView.setImageBitmap(bitmap);
                    } else {
                        imageView.setImageResource(R.drawable.noimg_android);
                    }
                    if (listener != null) {
                        listener.onDownloadFinished(true, imageView, previewInfo);
                    }
                } else {
                    // Otherwise the listener is told whether a bitmap was obtained.
                    if (bitmap == null && imageView != null) {
                        imageView.setImageResource(R.drawable.noimg_android);
                    }
                    if (listener != null) {
                        listener.onDownloadFinished(bitmap != null, imageView, previewInfo);
                    }
                }
            }
        }
    }

    /**
     * Placeholder shown while loading: black with alpha 0, so fully transparent, holding the task
     * by weak reference so the drawable alone doesn't keep the task reachable.
     */
    static class DownloadedDrawable extends ColorDrawable {
        private final WeakReference<BitmapDownloaderTask> bitmapDownloaderTaskReference;

        public DownloadedDrawable(BitmapDownloaderTask bitmapDownloaderTask) {
            super(Color.BLACK);
            setAlpha(0); // ColorDrawable's default alpha value is 255 (opaque)
            bitmapDownloaderTaskReference = new WeakReference<BitmapDownloaderTask>(bitmapDownloaderTask);
        }

        public BitmapDownloaderTask getBitmapDownloaderTask() {
            // Returns null once the task has been collected.
            return bitmapDownloaderTaskReference.get();
        }
    }

    public static interface EventListener {
        public void onDownloadFinished(boolean isNeedLoadNew, ImageView imageView, TemplatePreviewModel previewInfo);
    }

    public void setListener(EventListener eventListener) {
        this.listener = eventListener;
    }

    public EventListener getListener() {
        return listener;
    }

}
