/*
 * Evaluates a list of condition sets. The sets are alternatives, and within a set every key must
 * pass. Each key's verifier is looked up by the name before its colon. The shared instance builds
 * one MCC and one MNC verifier, whose SIM values are read only at that moment.
 */
package jp.quatenex.linecard.android.verifier;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 条件を評価する際に必要となるConditionVerifierをまとめて管理する。
 * 条件を評価した結果をfalse or true で返す
 */
public class VerifiersIntegrator {

	private HashMap<String, ConditionVerifier> mConditionVerifiers;

	private static VerifiersIntegrator integrator;

	/**
	 * シングルトン
	 */
	private VerifiersIntegrator() {
		super();
		mConditionVerifiers = new HashMap<String, ConditionVerifier>();

		ConditionVerifier mccVerifier = new ConditionMCCVerifier();
		ConditionVerifier mncVerifier = new ConditionMNCVerifier();

		mConditionVerifiers.put(ConditionMCCVerifier.KEY_NAME, mccVerifier);
		mConditionVerifiers.put(ConditionMNCVerifier.KEY_NAME, mncVerifier);
	}

	/**
	 * Creates the instance lazily on the first call, with no locking.
	 */
	public static VerifiersIntegrator getVerifiersIntegratorSingleton() {
		if (integrator == null) {
			integrator = new VerifiersIntegrator();
		}
		return integrator;
	}
	
	
	
	/**
	 * Example: [{"MCC:in":["123"],"MNC:not_in":["45"]},{"MCC:in":["999"]}] is true when the MCC is
	 * 123 and the MNC is not 45, or when the MCC is 999. An empty array gives false.
	 */
	public boolean verify(JSONArray conditionsJarry){
		
		for(int i = 0 ; i < conditionsJarry.length() ; i ++){
			
			JSONObject conditionJObj = conditionsJarry.optJSONObject(i);
			// An object with no keys leaves this false, so an empty set never matches.
			boolean isVerified = false;
			Iterator<String> conditionKeys = conditionJObj.keys();
			while(conditionKeys.hasNext()){
				String condKey = conditionKeys.next();
				
				// Keys take the form name:operation, such as MCC:in. The part after the colon is
				// passed to the verifier as the operation.
				String[] keyNameWithOption = condKey.split(":");
				String keyName = keyNameWithOption[0];
				String keyOpration = keyNameWithOption[1];
				
				ConditionVerifier verifier = mConditionVerifiers.get(keyName);
				
				//条件に一致するVerifierが存在しない場合はその条件セットは存在しないものとする
				if(verifier == null){
					isVerified = false;
					break;
				}
				
				JSONArray keyConditionJary;
				try {
					keyConditionJary = conditionJObj.getJSONArray(condKey);
				} catch (JSONException e) {
					//条件にマッチするデータが取れなかった場合はその条件セットは存在しないものとする
					e.printStackTrace();
					isVerified = false;
					break;
				}
				
				isVerified = verifier.verifyCondition(keyConditionJary, keyOpration);
				
				// The first failing key ends this set, and its remaining keys are not checked.
				if(!isVerified){
					break;
				}
			}
			
			// The first passing set returns at once, so later sets are not evaluated.
			if(isVerified){
				return true;
			}
		}
		
		return false;
	}
}
