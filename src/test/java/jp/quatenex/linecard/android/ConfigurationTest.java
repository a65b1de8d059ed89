/*
 * Checks how the app reads app-config.properties. A beta variant of the bundled config is written
 * to target/test-classes before the tests and deleted after them. One test launches the list
 * screen with an external copy that sets one key, then checks the phase, debug logging, the ping
 * and that no template list is fetched. One rewrites the class-path config for each phase and
 * reads keys through ResourceUtils to see when the external copy wins. One passes Properties
 * straight to AppConfigLoader to check how phase and flag values are parsed and defaulted.
 */
package jp.quatenex.linecard.android;

import android.content.Intent;
import android.view.View;
import android.widget.GridView;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

import jp.quatenex.android.commons.AppConfig;
import jp.quatenex.android.commons.AppConfigLoader;
import jp.quatenex.android.commons.lang.Phase;
import jp.quatenex.linecard.android.activity.TemplateListActivity;
import jp.quatenex.linecard.android.util.ResourceUtils;
import jp.quatenex.linecard.stub.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The app-config.properties file sets the phase, debug, statistics and resource settings; in the
 * local, alpha and beta phases a copy in the external cache folder overrides single keys. The
 * app's config here is a beta one put ahead of the bundled one on the class path.
 */
@RunWith(RobolectricTestRunner.class)
public class ConfigurationTest {

    /** Ahead of target/classes on the test class path. */
    private static final File CLASS_PATH_CONFIG = new File("target/test-classes/app-config.properties");

    @BeforeClass
    public static void betaConfig() throws IOException {
        // Written before any test starts the app, so each start reads a beta phase with debug on.
        classPathConfig("beta");
    }

    @AfterClass
    public static void bundledConfig() {
        // Removes the test-classes copy so that later test classes read the bundled config from
        // target/classes again.
        CLASS_PATH_CONFIG.delete();
    }

    @Test
    public void aBetaStartTakesItsSettingsAndOneKeyFromTheExternalCopy() throws Exception {
        Intent launcher = AppHost.launcherIntent();
        // The copy goes into the external cache folder after launcherIntent has mounted external
        // storage and before the launch, so the start finds it when it reads the config.
        externalCopy("resource.onlyFromAsset=true\n");
        StandInServer server = StandInServer.start();
        try {
            TemplateListActivity list = AppHost.launch(launcher);
            GridView grid = list.findViewById(R.id.templatePreviewGridView);
            View waiting = list.findViewById(R.id.waitingProgressBar);
            // Waits until the progress bar is gone, no list update runs, the grid has rows and the
            // server has had at least one ping; runUntil gives false after thirty seconds, which
            // fails the test.
            assertTrue(AppHost.runUntil(() -> waiting.getVisibility() == View.GONE && AppHost.listUpdateOver()
                    && grid.getChildCount() > 0 && !server.pings().isEmpty()));

            assertEquals(Phase.BETA, AppConfig.getPhase());
            assertTrue(AppConfig.isDebug());
            boolean verbose = false;
            // With debug on, the phase is logged under the c-core tag; any one matching line is
            // enough.
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("c-core")) {
                verbose |= "phase : BETA".equals(item.msg);
            }
            assertTrue(verbose);
            assertEquals("ping-test.example/m?u=client%3A%2F%2Fandroidapp.linecard&EOU", server.pings().get(0));
            // resource.onlyFromAsset from the copy: no list update
            assertFalse(served("card-templates.nhn", server));
            assertEquals(5, grid.getCount());
        } finally {
            server.stop();
        }
    }

    @Test
    public void theExternalCopyOverridesItsOwnKeysInTestPhasesOnly() throws Exception {
        // The copy sets two keys, one of them to an empty value; it is written once, and the
        // class-path config is then rewritten for each phase.
        externalCopy("resource.interval=60000\nresource.onlyFromAsset=\n");
        // The loop ends on beta, leaving the class-path config as betaConfig wrote it for the
        // other tests.
        for (String phase : new String[] {"release", "local", "alpha", "beta"}) {
            classPathConfig(phase);
            boolean test = !"release".equals(phase);
            // In release the copy is ignored and the bundled value comes back; in local, alpha and
            // beta the copy's value wins, and an empty value in the copy still overrides.
            assertEquals(test ? "60000" : "3600000", ResourceUtils.getAppConfigProperty("resource.interval"));
            assertEquals(test ? "" : "false", ResourceUtils.getAppConfigProperty("resource.onlyFromAsset"));
            // A key the copy lacks keeps its bundled value in every phase.
            assertEquals("content.example", ResourceUtils.getAppConfigProperty("resource.url"));
        }
    }

    @Test
    public void phasesAndFlagsAreReadWithDefaults() {
        assertEquals(Phase.LOCAL, Phase.getInstance("local"));
        assertEquals(Phase.ALPHA, Phase.getInstance("Alpha"));
        // Names are matched without regard to case, and an unknown name or null falls back to
        // RELEASE.
        assertEquals(Phase.RELEASE, Phase.getInstance("staging"));
        assertEquals(Phase.RELEASE, Phase.getInstance(null));

        Properties config = new Properties();
        config.setProperty("phase", "BETA");
        config.setProperty("debug", "TRUE");
        config.setProperty("nstat.sendable", "yes");
        AppConfigLoader.initAppConfig(config);
        assertEquals(Phase.BETA, AppConfig.getPhase());
        assertTrue(AppConfig.isDebug());
        // "yes" is not read as true, so statistics sending stays off; with no nstat.phase set, the
        // statistics phase is RELEASE.
        assertFalse(AppConfig.isNstatSendable());
        assertEquals(Phase.RELEASE, AppConfig.getNstatPhase());

        // A missing file yields settings that fall back to the release phase with debug off.
        AppConfigLoader.initAppConfig(AppConfigLoader.load("no-such-config.properties"));
        assertEquals(Phase.RELEASE, AppConfig.getPhase());
        assertFalse(AppConfig.isDebug());
    }

    /** The bundled config with the phase (also the statistics phase) set and debug on. */
    private static void classPathConfig(String phase) throws IOException {
        Properties config = new Properties();
        // Starts from the bundled settings so every other key keeps its value, then sets the
        // phase, the statistics phase and debug.
        try (InputStream in = new FileInputStream("src/main/resources/app-config.properties")) {
            config.load(in);
        }
        config.setProperty("phase", phase);
        config.setProperty("nstat.phase", phase);
        config.setProperty("debug", "true");
        try (OutputStream out = new FileOutputStream(CLASS_PATH_CONFIG)) {
            config.store(out, null);
        }
    }

    private static void externalCopy(String text) throws IOException {
        File copy = new File(CardApplication.getInstance().getExternalCacheDir(), "app-config.properties");
        Files.write(copy.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private static boolean served(String file, StandInServer server) {
        return server.requests().stream().anyMatch(r -> r.contains("/json/2/" + file));
    }
}
