/*
 * Base for verifiers that compare one device value with a JSON list of strings. A subclass fills
 * mCurrentValue once in assignCurrentValue, and verifyCondition then checks that value with the in
 * or not_in operation.
 */
package jp.quatenex.linecard.android.verifier;

import org.json.JSONArray;

public abstract class AbstractBaseConditionVerifier implements ConditionVerifier {

	protected String mCurrentValue;
	
	private static String IN_OPRATION = "in";
	private static String NOT_IN_OPRATION = "not_in";

	/**
	 * 初期化
	 */
	public AbstractBaseConditionVerifier() {

		// The value is read once, during construction, before the subclass constructor body and
		// field initializers run; later checks reuse it.
		assignCurrentValue();
	}

	/**
	 * このインスタンスで使用する状態値を割り当てる
	 */
	protected abstract void assignCurrentValue();

	/**
	 * 現在の状態値をオペレーションに従って条件と照合する
	 */
	@Override
	public boolean verifyCondition(JSONArray condition, String opration) {

		boolean result = false;
		// A null or blank current value or operation gives false. So does any operation other than
		// exactly in or not_in, which means not_in also fails when the value is unknown.
		if (mCurrentValue != null && mCurrentValue.trim().length() >= 1 && opration != null && opration.trim().length() >= 1) {
			if (opration.equals(IN_OPRATION)) {
				result = inOpration(mCurrentValue, condition);
			} else if (opration.equals(NOT_IN_OPRATION)) {
				result = notInOpration(mCurrentValue, condition);
			}
		}
		return result;
	}

	/**
	 * not in オペレーション 現在の状態値と引数の中に一致する値が存在しないとき、trueを返す
	 */
	protected boolean notInOpration(String currentValue, JSONArray condition) {

		// optString returns the text form of numeric entries, so [123] matches "123". An empty
		// list makes not_in true.
		for (int i = 0; i < condition.length(); i++) {
			String value = condition.optString(i);
			if (currentValue.equals(value)) {
				return false;
			}
		}

		return true;
	}

	/**
	 * inオペレーション 現在の状態値と引数の中に一致する値が存在するとき、trueを返す
	 */
	protected boolean inOpration(String currentValue, JSONArray condition) {

		// An empty list makes in false; the comparison is exact and case-sensitive.
		for (int i = 0; i < condition.length(); i++) {
			String value = condition.optString(i);
			if (currentValue.equals(value)) {
				return true;
			}
		}

		return false;
	}
}
