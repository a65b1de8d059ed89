/*
 * Checks how FontType.fromName maps template font names, and how FontLoader hands out and reuses
 * typefaces. It also checks that a cached font exclusion file listing this device turns every font
 * into the plain default. The rule set is state held by the FontLoader singleton, so the @Before
 * method empties it once running background tasks are done.
 */
package jp.quatenex.linecard.android.async;

import android.content.Context;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashSet;
import java.util.concurrent.ThreadPoolExecutor;

import jp.quatenex.linecard.android.AppHost;
import jp.quatenex.linecard.android.CardApplication;
import jp.quatenex.linecard.android.resources.ResourceConstants;
import jp.quatenex.linecard.android.util.FontLoader;
import jp.quatenex.linecard.android.util.FontLoader.FontType;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

/** Which typeface a template's font name gives, and the devices the exclusion rule keeps on the default. */
@RunWith(RobolectricTestRunner.class)
public class FontChoiceTest {

    @Before
    public void noDeviceExcluded() throws InterruptedException {
        // The rule requests of app starts (this test's and earlier ones') end first: they set the rule too.
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // The result of runUntil is ignored, so the reset goes ahead even if the pool never
        // becomes idle.
        AppHost.runUntil(() -> pool.getActiveCount() == 0);
        // An empty set excludes no device, so the first test sees the bundled fonts.
        FontLoader.getInstance().setExclusionRuleset(new HashSet<String>());
    }

    @Test
    public void fontNamesMatchExactlyAndBundledFontsLoadOnce() {
        Context context = RuntimeEnvironment.getApplication();
        // Matching is case-sensitive: "hui", null and unknown names all fall back to DEFAULT.
        assertEquals(FontType.HUI, FontType.fromName("Hui"));
        assertEquals(FontType.DEFAULT, FontType.fromName("hui"));
        assertEquals(FontType.DEFAULT, FontType.fromName(null));
        assertEquals(FontType.DEFAULT_BOLD, FontType.fromName("bold"));

        Typeface hui = FontLoader.loadFont(context, FontType.HUI);
        assertNotSame(Typeface.DEFAULT, hui);
        // A second call returns the same instance, so the bundled font is loaded once and then
        // reused.
        assertSame(hui, FontLoader.loadFont(context, FontType.HUI));
        assertNotSame(hui, FontLoader.loadFont(context, FontType.KOREAN_365SOCOOL));
        assertSame(Typeface.DEFAULT_BOLD, FontLoader.loadFont(context, FontType.DEFAULT_BOLD));
    }

    @Test
    public void deviceInTheCachedExclusionRuleGetsTheDefaultFontOnly() throws Exception {
        File rule = new File(CardApplication.getInstance().getExternalCacheDir(),
                ResourceConstants.RESOURCE_PATH_JSON.getPath() + "fontexclusion.nhn");
        rule.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(rule)) {
            // This device's Build.DEVICE comes after another entry, so a match is found beyond the
            // first item of the list.
            out.write(("{\"devices\":[\"other\",\"" + Build.DEVICE + "\"]}").getBytes());
        }
        // Calling onPostExecute(true) directly applies the rule in the file just written, without
        // running the background request.
        new FontInfoRequester().onPostExecute(true);

        Context context = RuntimeEnvironment.getApplication();
        assertSame(Typeface.DEFAULT, FontLoader.loadFont(context, FontType.HUI));
        // On an excluded device even DEFAULT_BOLD turns into plain DEFAULT.
        assertSame(Typeface.DEFAULT, FontLoader.loadFont(context, FontType.DEFAULT_BOLD));
    }
}
