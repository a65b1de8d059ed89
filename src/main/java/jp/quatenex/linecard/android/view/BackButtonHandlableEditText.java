/*
 * Text field that reports Back key releases to a listener before the input method consumes them.
 * It can also write its text, size and colour to an object stream and read them back onto itself.
 */
package jp.quatenex.linecard.android.view;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.widget.EditText;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import jp.quatenex.android.commons.lang.StringUtils;

public class BackButtonHandlableEditText extends EditText {
	public interface OnBackButtonClickListener {
		public void onBackButtonClick();
	}

	private OnBackButtonClickListener onBackButtonClickListener = null;
	private String defaultText;

	public BackButtonHandlableEditText(Context context) {
		super(context);
	}

	@Override
	public boolean onKeyPreIme(int keyCode, KeyEvent event) {
		// Only the key-up of Back is reported, and the event is still dispatched normally
		// afterwards.
		if (onBackButtonClickListener != null && keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
			onBackButtonClickListener.onBackButtonClick();
		}
		return super.dispatchKeyEvent(event);
	}

	public void setOnBackButtonClick(OnBackButtonClickListener onBackButtonClick) {
		this.onBackButtonClickListener = onBackButtonClick;
	}

	/**
	 * Writes a flag, then the size in pixels, the default colour and the text; loadState must read
	 * the same fields in the same order. Otherwise only the false flag is written.
	 */
	public void writeState(ObjectOutputStream os) throws IOException {
		String text = getText().toString();
		if (!StringUtils.isEmpty(text)) {
			os.writeBoolean(true);
			os.writeFloat(getTextSize());
			os.writeInt(getTextColors().getDefaultColor());
			// writeUTF throws for text longer than 65535 encoded bytes.
			os.writeUTF(text);
		} else {
			os.writeBoolean(false);
		}
	}

	public void loadState(ObjectInputStream is) throws IOException, ClassNotFoundException {
		if (is.readBoolean()) {
			// The context must be an Activity, since its window manager supplies the display
			// metrics.
			DisplayMetrics metrics = new DisplayMetrics();
			((Activity) getContext()).getWindowManager().getDefaultDisplay().getMetrics(metrics);

			float textSize = is.readFloat();
			int textColour = is.readInt();
			String text = is.readUTF();

			// getTextSize is in pixels and setTextSize takes sp, so dividing by scaledDensity
			// restores the size: 42 px at a density of 3 becomes 14 sp.
			setTextSize(textSize / metrics.scaledDensity);
			setTextColor(textColour);
			setText(text);
		}
	}

	/**
	 * The default text is only stored here and does not change what the field shows.
	 */
	public String getDefaultText() {
		return defaultText;
	}
	
	public void setDefaultText(String defaultText) {
		this.defaultText = defaultText;
	}
}
