package jp.quatenex.linecard.android.verifier;

import android.telephony.TelephonyManager;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Constructor;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The MCC/MNC conditions a template of the list may carry, against the SIM operator. */
@RunWith(RobolectricTestRunner.class)
public class ConditionVerifiersTest {

    @Test
    public void conditionSetsMatchTheSimOperatorsCountryAndNetwork() throws Exception {
        VerifiersIntegrator sim = integratorOn("44010");
        assertTrue(sim.verify(new JSONArray("[{\"MCC:in\": [\"440\"], \"MNC:in\": [10]}]")));
        // every key of a set must hold
        assertFalse(sim.verify(new JSONArray("[{\"MCC:in\": [\"440\"], \"MNC:in\": [\"20\"]}]")));
        // one set that holds is enough
        assertTrue(sim.verify(new JSONArray("[{\"MCC:not_in\": [\"440\"]}, {\"MNC:not_in\": [\"20\"]}]")));
        // a key with no verifier fails its set
        assertFalse(sim.verify(new JSONArray("[{\"MCC:in\": [\"440\"], \"LAC:in\": [\"1\"]}]")));
        // the network code is all after the country code's three digits
        assertTrue(integratorOn("310260").verify(new JSONArray("[{\"MCC:in\": [\"310\"], \"MNC:in\": [\"260\"]}]")));
        // with no operator no condition holds, not even not_in
        assertFalse(integratorOn("").verify(new JSONArray("[{\"MCC:not_in\": [\"440\"]}]")));
    }

    /** A new integrator reading this SIM operator (the app's single one keeps the first it read). */
    private static VerifiersIntegrator integratorOn(String simOperator) throws Exception {
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class))
                .setSimOperator(simOperator);
        Constructor<VerifiersIntegrator> constructor = VerifiersIntegrator.class.getDeclaredConstructor();
        constructor.setAccessible(true);
        return constructor.newInstance();
    }
}
