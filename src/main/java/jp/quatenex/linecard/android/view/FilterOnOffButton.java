/*
 * Clickable, centred row with the navigation button background. It inflates an icon and a label as
 * its children and recolours both when it is enabled or disabled.
 */
package jp.quatenex.linecard.android.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import jp.quatenex.linecard.android.R;
import jp.quatenex.linecard.android.util.TemplateUtils;

public class FilterOnOffButton extends LinearLayout {

	public FilterOnOffButton(Context context) {
		super(context);
		
		init(context);
	}

	public FilterOnOffButton(Context context, AttributeSet attrs) {
		super(context, attrs);

		init(context);
	}

	/**
	 * Takes a string resource id. The label exists only after init has inflated the layout.
	 */
	public void setText(int res) {
		final TextView textView = (TextView) findViewById(R.id.filterOnOffText);
		textView.setText(res);
	}
	
	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		
		TextView textView = ((TextView) findViewById(R.id.filterOnOffText));
		ImageView icon = ((ImageView) findViewById(R.id.filterOnOffIcon));
		// The guard is needed because init calls setEnabled before inflating, when neither child
		// exists yet; that first call changes only the enabled flag.
		if (textView != null && icon != null) {
			if (enabled) {
				textView.setTextColor(Color.rgb(255, 255, 255));
				icon.setBackgroundResource(R.drawable.icon_filter);
			} else {
				textView.setTextColor(Color.rgb(117, 120, 124));
				icon.setBackgroundResource(R.drawable.icon_filter_disable);
			}
		}
	}
	
	private void init(Context context) {
		setClickable(true);
		// Because this runs before inflate, the children keep the colours the inflated layout
		// gives them until setEnabled is called again.
		setEnabled(true);
		setGravity(Gravity.CENTER);
		setBackgroundResource(R.drawable.selector_btn_navi);
		// Horizontal padding is 10dp converted to pixels; vertical padding is zero.
		int padding = TemplateUtils.convertDpToPx(context, "10dp");
		setPadding(padding, 0, padding, 0);
		inflate(context, R.layout.btn_filter_on_off, this);
	}
	

}
