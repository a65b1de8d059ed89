/*
 * Supplies the mobile country code of the SIM operator as the value for conditions keyed MCC.
 */
package jp.quatenex.linecard.android.verifier;

import android.telephony.TelephonyManager;

import jp.quatenex.linecard.android.CardApplication;

public class ConditionMCCVerifier extends AbstractBaseConditionVerifier {

	public static String KEY_NAME = "MCC";

	@Override
	protected void assignCurrentValue() {
		TelephonyManager telManager = (TelephonyManager) CardApplication.getInstance().getApplicationContext().getSystemService(CardApplication.getInstance().TELEPHONY_SERVICE);
		String MccMnc = telManager.getSimOperator();
		// getSimOperator gives the MCC followed by the MNC, so "12345" yields "123". A string of
		// three characters or fewer leaves the value null, and every check then fails.
		if (MccMnc != null && MccMnc.length() > 3) {
			mCurrentValue = MccMnc.substring(0, 3);
		} else {
			mCurrentValue = null;
		}
	}
}
