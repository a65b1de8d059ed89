/*
 * Starts, deduplicates and cancels background downloads of card packages, and reflects their
 * progress in a template list adapter. download() looks up the adapter item in a static map. If no
 * task is registered, it marks the item queued and starts a DownloadTask on the shared pool. Each
 * task downloads through ResourceUtils with its own Handler, whose messages drive throttled
 * progress updates and the final result; onPostExecute then removes the map entry and resets the
 * item. getInstance() must run before any task, since the constructor creates the shared map.
 */
package jp.quatenex.linecard.android.resources;

import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import jp.quatenex.linecard.android.CardApplication;
import jp.quatenex.linecard.android.R;
import jp.quatenex.linecard.android.adapter.TemplateListAdapter;
import jp.quatenex.linecard.android.async.AsyncTask403;
import jp.quatenex.linecard.android.util.Logger;
import jp.quatenex.linecard.android.util.ResourceUtils;

public class CardPackageDownloadStatusManager
{
    /**
     * Handler message codes. The progress message carries a Long byte count in obj, and the
     * finished message carries an Integer result code from the 0x800 group.
     */
    public static final int RESOURCE_DOWNLOAD_INITIATED = 0x400;
    public static final int RESOURCE_DOWNLOAD_PROGRESS = 0x401;
    public static final int RESOURCE_DOWNLOAD_FINISHED = 0x402;
    public static final int DOWNLOAD_OK = 0x800;
    public static final int DOWNLOAD_ERROR_UNEXPECED_ERROR = 0x801;
    public static final int DOWNLOAD_ERROR_BAD_NET_STATE = 0x802;
    public static final int DOWNLOAD_ERROR_INSUFFICIENT_DISC_SPACE = 0x803;
    /**
     * Static so that DownloadTask can reach it; created by the private constructor and keyed by
     * the template model.
     */
    private static Map<TemplatePreviewModel, DownloadTask> taskMap;
    private static CardPackageDownloadStatusManager instance = null;

    /**
     * Lazily creates the single instance, and with it the task map, on the first call.
     */
    public static CardPackageDownloadStatusManager getInstance()
    {
        if (instance == null)
        {
            instance = new CardPackageDownloadStatusManager();
        }
        return instance;
    }

    private CardPackageDownloadStatusManager()
    {
        taskMap = new ConcurrentHashMap<TemplatePreviewModel, DownloadTask>();
    }

    /**
     * A model already in the map is ignored, so repeated requests start one download. The task is
     * registered in the map only after it has been started.
     */
    public void download(TemplateListAdapter adapter, int position)
    {
        TemplatePreviewModel model = adapter.getItem(position);
        DownloadTask task = taskMap.get(model);
        if (task == null)
        {
            Logger.d("Start downloading for " + model);
            task = new DownloadTask(adapter, position);
            model.setDownloadQueued(true);
            task.executeOnExecutor(AsyncTask403.THREAD_POOL_EXECUTOR);
            taskMap.put(model, task);
        }
    }

    /**
     * Cancels with interruption if a task exists. It always removes the entry and clears progress
     * and the queued flag, even for an item that has no task.
     */
    public void cancel(TemplatePreviewModel previewItem)
    {
        DownloadTask task = taskMap.get(previewItem);
        if (task != null)
        {
            task.cancel(true);
        }
        taskMap.remove(previewItem);
        previewItem.setDownloadProgress(0);
        previewItem.setDownloadQueued(false);
    }

    static class DownloadTask extends AsyncTask403<Void, Long, Void>
    {
        private long latestBroadcastTime = 0;
        private boolean finished;
        private TemplatePreviewModel previewInfo;
        private TemplateListAdapter adapter;
        /**
         * new Handler() binds to the looper of the thread that constructs the task, so these
         * callbacks run on that thread and from there call publishProgress and show the toast.
         */
        private Handler handler = new Handler()
        {

            @Override
            public void handleMessage(Message msg)
            {
                switch (msg.what)
                {
                    case RESOURCE_DOWNLOAD_INITIATED:
                        publishProgress(0l);
                        break;

                    case RESOURCE_DOWNLOAD_PROGRESS:
                        publishProgress((Long) msg.obj);
                        break;

                    case RESOURCE_DOWNLOAD_FINISHED:
                        onFinishDownload((Integer) msg.obj);
                        break;
                }
            }
        };

        public DownloadTask(TemplateListAdapter adapter, int position)
        {
            this.previewInfo = adapter.getItem(position);
            this.adapter = adapter;
        }

        @Override
        protected Void doInBackground(Void... params)
        {
            // The filename is derived from the model, and the handler is passed so that
            // ResourceUtils.download can deliver the messages handled above.
            ResourceUtils.download(ResourceConstants.RESOURCE_PATH_CARD,
                ResourceUtils.guessCardPackageFilename(previewInfo), previewInfo, handler);
            return null;
        }

        @Override
        protected void onProgressUpdate(Long... values)
        {
            // Once finished is set, late progress messages are ignored.
            if (!finished)
            {
                long currentTime = System.currentTimeMillis();
                // Throttles list refreshes to at most one per second; the first update always
                // passes because latestBroadcastTime starts at 0. Example: 1,536,000 bytes of a
                // 3,072,000-byte capacity gives round(50.0) = 50.
                if (currentTime - latestBroadcastTime > 1000)
                {
                    long downloadedBytes = values[0];
                    int progress = (int) Math.round((double) downloadedBytes / previewInfo.getCapacity() * 100);
                    previewInfo.setDownloadProgress(progress);
                    adapter.notifyDataSetChanged();
                    latestBroadcastTime = System.currentTimeMillis();
                }
            }
        }

        @Override
        protected void onPostExecute(Void result)
        {
            // Runs after doInBackground returns and clears state whether or not the download
            // succeeded, so the item can be downloaded again.
            taskMap.remove(previewInfo);
            previewInfo.setDownloadProgress(0);
            previewInfo.setDownloadQueued(false);
            adapter.notifyDataSetChanged();
        }

        /**
         * Called on the finished message. Only DOWNLOAD_OK records the package version as cached;
         * any other code shows a long toast.
         */
        final void onFinishDownload(int downloadResult)
        {
            finished = true;
            if (DOWNLOAD_OK == downloadResult)
            {
                ResourceUtils.setCachedCardPackageVersion(previewInfo);
            }
            else
            {
                Toast.makeText(
                    CardApplication.getInstance(),
                    getMappedErrorMessage(downloadResult),
                    Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Maps a download error code to a string resource id; any code not listed, DOWNLOAD_OK
     * included, maps to 0.
     */
    private static int  getMappedErrorMessage(int errorcode)
    {
        int errorMsgId = 0;
        switch(errorcode)
        {
            case DOWNLOAD_ERROR_BAD_NET_STATE:
                errorMsgId = R.string.err_msg_error_downloading_bad_net_state;
                break;

            case DOWNLOAD_ERROR_UNEXPECED_ERROR:
                errorMsgId = R.string.err_msg_error_downloading;
                break;

            case DOWNLOAD_ERROR_INSUFFICIENT_DISC_SPACE:
                errorMsgId = R.string.err_msg_error_downloading_insufficient_disc_space;
                break;
        }
        return errorMsgId;
    }
}
