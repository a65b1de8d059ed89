/*
 * Contract for checking one device value against a JSON list under a named operation such as in or
 * not_in.
 */
package jp.quatenex.linecard.android.verifier;

import org.json.JSONArray;

public interface ConditionVerifier {

	public boolean verifyCondition(JSONArray condition, String opration);
}
