/*
 * Runs a local server over a temporary folder, where serve() writes files under the path the app
 * requests. It checks the failure toasts of CardPackageDownloadStatusManager.download and the URL
 * that RequestGetResource builds. toastAfterDownloading starts a download for one adapter position
 * and waits for a new toast and for the item's download to end. It then maps the toast's text back
 * to one of three error string ids.
 */
package jp.quatenex.linecard.android.net;

import android.os.Environment;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

import jp.quatenex.linecard.android.AppHost;
import jp.quatenex.linecard.android.CardApplication;
import jp.quatenex.linecard.android.R;
import jp.quatenex.linecard.android.adapter.TemplateListAdapter;
import jp.quatenex.linecard.android.resources.CardPackageDownloadStatusManager;
import jp.quatenex.linecard.android.resources.RequestGetResource;
import jp.quatenex.linecard.android.resources.ResourceConstants;
import jp.quatenex.linecard.android.resources.TemplatePreviewModel;
import jp.quatenex.linecard.stub.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The request of a resource, and the result of a failed package download. */
@RunWith(RobolectricTestRunner.class)
public class ResourceDownloadTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private StandInServer server;
    private File cache;

    @Before
    public void startServer() throws IOException {
        // Storage is marked mounted so that the app's external cache directory can be used for the
        // paths built here.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        cache = new File(CardApplication.getInstance().getExternalCacheDir(), "en");
        // A new server for each test, rooted at the rule's temporary folder, which JUnit deletes
        // after the test.
        server = StandInServer.start(temp.getRoot());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void eachFailedPackageDownloadShowsTheToastOfItsResult() throws Exception {
        // An empty body for the package gives the first failure.
        serve("card/9001.zip", "");
        TemplatePreviewModel item = new TemplatePreviewModel();
        item.setCategory("greetings");
        item.setId("9001");
        item.setCapacity(1000);
        item.setVersion(1);
        TemplateListAdapter adapter = new TemplateListAdapter();
        adapter.setItems(Collections.singletonList(item));

        // empty reply (2050)
        assertEquals(R.string.err_msg_error_downloading_bad_net_state, toastAfterDownloading(adapter, 0));
        // the cache cannot be written (2051)
        File cards = new File(cache, "card");
        // The card folder is emptied and removed so that a plain file can take its name. Writing a
        // package under that name then fails.
        for (File file : cards.listFiles()) {
            file.delete();
        }
        cards.delete();
        cards.createNewFile();
        // The body is no longer empty, so this failure comes from the cache and not from the
        // reply.
        serve("card/9001.zip", "PK");
        assertEquals(R.string.err_msg_error_downloading_insufficient_disc_space, toastAfterDownloading(adapter, 0));
    }

    @Test
    public void requestParametersAreEncodedIntoTheUrl() {
        RequestGetResource request = new RequestGetResource(ResourceConstants.RESOURCE_PATH_JSON, "card-templates.nhn");
        // The value holds a space, "&", "=" and a non-ASCII letter. The expected URL shows a space
        // as %20 rather than "+", and é as its UTF-8 bytes %C3%A9.
        request.addParameter("t", "a b&c=d\u00e9");
        request.addParameter("v", 2);
        // The base URL, then the resource path and file name, then the parameters in the order
        // they were added; the int is written as "2".
        assertEquals(AbstractUrlRequest.getBaseUrl() + "en/json/2/card-templates.nhn?t=a%20b%26c%3Dd%C3%A9&v=2",
                request.getHttpUriRequest().getURI().toString());
    }

    /** Downloads the adapter's item as a tap would, and returns the string id of the toast shown. */
    private static int toastAfterDownloading(TemplateListAdapter adapter, int position) throws Exception {
        // Counted before the download, so an earlier toast is not taken for this one.
        int shown = ShadowToast.shownToastCount();
        CardPackageDownloadStatusManager.getInstance().download(adapter, position);
        // Also waits for the item's download flag to clear, so the next download does not start
        // while this item is still busy.
        assertTrue(AppHost.runUntil(() -> ShadowToast.shownToastCount() > shown
                && !adapter.getItem(position).isDownloadInProgress()));
        String text = ShadowToast.getTextOfLatestToast();
        for (int id : new int[] {R.string.err_msg_error_downloading, R.string.err_msg_error_downloading_bad_net_state,
                R.string.err_msg_error_downloading_insufficient_disc_space}) {
            if (CardApplication.getInstance().getString(id).equals(text)) {
                return id;
            }
        }
        // 0 when the toast matches none of the three strings, which makes the caller's
        // assertEquals fail.
        return 0;
    }

    private void serve(String path, String body) throws IOException {
        File file = new File(temp.getRoot(), "linecard-static/1/resources/en/" + path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), body.getBytes(StandardCharsets.UTF_8));
    }
}
