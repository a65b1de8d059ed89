/*
 * Supplies the mobile network code of the SIM operator as the value for conditions keyed MNC.
 */
package jp.quatenex.linecard.android.verifier;

import android.telephony.TelephonyManager;

import jp.quatenex.linecard.android.CardApplication;

public class ConditionMNCVerifier extends AbstractBaseConditionVerifier {

	public static String KEY_NAME = "MNC";
	
	@Override
	protected void assignCurrentValue() {
		TelephonyManager telManager = (TelephonyManager) CardApplication.getInstance().getApplicationContext().getSystemService(CardApplication.getInstance().TELEPHONY_SERVICE);
		String MccMnc = telManager.getSimOperator();
		// Everything after the three-digit country code is kept, so "12345" gives "45" and
		// "123456" gives "456". A null or too-short string leaves the value null.
		if(MccMnc != null && MccMnc.length() > 3){
			mCurrentValue = MccMnc.substring(3, MccMnc.length());
			
		}else{
			mCurrentValue = null;
		}
	}
}
