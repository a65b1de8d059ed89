package jp.quatenex.linecard.android.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;

import jp.quatenex.linecard.android.CardApplication;

public class ViewUtils {

	public static View findViewById(View root, int id) {
		return root.findViewById(id);
	}

	public static View findViewById(Activity activity, int id) {
		return activity.findViewById(id);
	}

	/**
	 * Frees the drawables and listeners of the view and of every view below it, so the tree no
	 * longer holds bitmaps or the activity. A null view is ignored. Used when a screen is
	 * destroyed; the views are not meant to be shown afterwards.
	 */
	public static void unbindReferences(View view) {
		if (view == null) {
			return;
		}

		Drawable background = view.getBackground();
		if (background != null) {
			background.setCallback(null);
			view.setBackgroundDrawable(null);
		}

		if (view instanceof ImageView) {
			ImageView imageView = (ImageView) view;
			Drawable drawable = imageView.getDrawable();
			if (drawable != null) {
				drawable.setCallback(null);
				imageView.setImageDrawable(null);
			}
		}

		view.setOnTouchListener(null);
		if (view instanceof AdapterView) {
			// An AdapterView refuses a click listener of its own, even null.
			((AdapterView<?>) view).setOnItemClickListener(null);
		} else {
			view.setOnClickListener(null);
		}

		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0, count = group.getChildCount(); i < count; i++) {
				unbindReferences(group.getChildAt(i));
			}
		}
	}

	/**
	 * Returns the activity at the top of this app's task, as the activity manager reports its
	 * running tasks.
	 */
	public static ComponentName getCurrentTopActivityInfo() {
		ActivityManager activityManager = (ActivityManager) CardApplication.getInstance()
				.getSystemService(Context.ACTIVITY_SERVICE);
		return activityManager.getRunningTasks(1).get(0).topActivity;
	}
}
