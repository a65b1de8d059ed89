/*
 * Stand-in for the notice library (jp.quatenex.common.android.popupnotice), written from the app's
 * calls: not the real one.
 */
package jp.quatenex.common.android.popupnotice;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * Shows one notice, its title above its text, and a button that closes it. The views are built in
 * code. Apps extend it and declare the subclass in their manifest.
 */
public class PopupNoticeShowingActivity extends Activity {

	static final String EXTRA_TITLE = "jp.quatenex.common.android.popupnotice.TITLE";
	static final String EXTRA_BODY = "jp.quatenex.common.android.popupnotice.BODY";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		int padding = (int) (16 * getResources().getDisplayMetrics().density);

		TextView title = new TextView(this);
		title.setText(getIntent().getStringExtra(EXTRA_TITLE));
		title.setTextSize(20);
		title.setTypeface(Typeface.DEFAULT_BOLD);

		TextView body = new TextView(this);
		body.setText(getIntent().getStringExtra(EXTRA_BODY));
		body.setPadding(0, padding, 0, padding);

		Button close = new Button(this);
		close.setText("Close");
		close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setPadding(padding, padding, padding, padding);
		layout.addView(title);
		layout.addView(body);
		layout.addView(close);

		ScrollView scrollView = new ScrollView(this);
		scrollView.addView(layout);
		setContentView(scrollView);
	}
}
