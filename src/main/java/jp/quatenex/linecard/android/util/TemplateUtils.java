/*
 * Turns dimension strings such as "12dp" or "14sp" into pixel sizes using the display metrics of
 * the given context, or into plain float values; the WRAP and FILL markers map straight to layout
 * constants instead of being parsed.
 */
package jp.quatenex.linecard.android.util;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.ViewGroup;

import jp.quatenex.linecard.android.template.ViewModel;

public class TemplateUtils {
	public static int convertDpToPx(Context context, String dpStr) {

		DisplayMetrics dm = context.getResources().getDisplayMetrics();

		int value;
		if (dpStr.equals(ViewModel.WRAP)) {
			value = ViewGroup.LayoutParams.WRAP_CONTENT;
		} else if (dpStr.equals(ViewModel.FILL)) {
			value = ViewGroup.LayoutParams.FILL_PARENT;
		} else {
			// Every "dp" is stripped before parsing, so text that is not a number throws
			// NumberFormatException; on density 1.5, "10.5dp" gives 15.75, which the cast
			// truncates to 15.
			value = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
					Float.parseFloat(dpStr.replace("dp", "")), dm);
		}
		return value;
	}

	public static int convertSpToPx(Context context, String spStr) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();

		int value = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
				Float.parseFloat(spStr.replace("sp", "")), dm);

		return value;
	}

	public static float convertSpStrToSp(String spStr) {
		String strValueExceptSp = spStr.replace("sp", "");
		return Float.parseFloat(strValueExceptSp);
	}

	public static float convertDpStrToDp(String dpStr) {
		String strValueExceptDp = dpStr.replace("dp", "");
		return Float.parseFloat(strValueExceptDp);
	}

	public static boolean isEmpty(String str) {
		return str == null || str.equals("");
	}
}
