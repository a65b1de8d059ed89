/*
 * Shows one bitmap scaled to cover the view and moved by a PictureAdjustment of pan, rotation and
 * scale; applyAdjustment and setAdjustment change that transform and notify a listener. When a
 * filter is on, applyFilter renders the view into a snapshot, runs ImageFilter on it and draws the
 * snapshot in place of the live bitmap until the transform changes. writeState and loadState save
 * and restore the bitmap as JPEG bytes, the adjustment and the sample flag. Drawing, picture
 * changes and filtering synchronize on the view.
 */
package jp.quatenex.linecard.android.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;
import android.view.View;

import com.nhn.android.common.image.filter.ImageFilter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import jp.quatenex.linecard.android.edit.PictureAdjustment;
import jp.quatenex.linecard.android.edit.PictureAdjustmentCalculator;
import jp.quatenex.linecard.android.edit.Size;

/**
 * @class PictureView
 *　画像表示ビューです。
 */
public class PictureView extends View {
	public interface OnModifyListener {
		void onTranslateImage(PictureAdjustment adjustment);

		void onChangePicture(Bitmap picture);
	}

	private OnModifyListener listener;

	private Bitmap srcBitmap = null; // 元の画像
	private Bitmap filteredBitmap = null; // フィルターの効果を適用した画像
	private boolean sampleState = true; // サンプル画像が利用されているかどうか

	private boolean enableFilter = true; // フィルター機能を使用
	private boolean enableDim = false;

	/**
	 * A negative id means no filter is chosen; applyFilter then leaves the current snapshot as it
	 * is.
	 */
	private int filterId = -1;

	/**
	 * canvasRect covers the whole view. bitmapRect holds the source bounds and is emptied when
	 * there is no picture.
	 */
	private Rect canvasRect = new Rect();
	private Rect bitmapRect = new Rect();

	/**
	 * Image bounds centred on the origin, since onDraw moves the origin to the view centre before
	 * drawing.
	 */
	private RectF drawTargetRect = new RectF();
	private Size expandSize = new Size(0, 0);
	private PictureAdjustment adjustment = new PictureAdjustment(PictureAdjustment.ADJUST_NOTHING);

	private Paint dimedPaint;
	private Paint paint = new Paint();

	public PictureView(Context context) {
		super(context);
		paint.setDither(true);
		paint.setAntiAlias(true);
		dimedPaint = new Paint();
		dimedPaint.setColor(Color.argb(127, 0, 0, 0));
		dimedPaint.setStyle(Paint.Style.FILL);
	}

	/**
	 * Only drops the references and recycles no bitmap; onDraw then draws nothing.
	 */
	public void release() {
		srcBitmap = null;
		filteredBitmap = null;
	}

	public void setOnTranslateImageListener(OnModifyListener listener) {
		this.listener = listener;
	}

	/**
	 * The stream holds a flag, the JPEG bytes, the adjustment and the sample flag, and loadState
	 * reads them in that order. The filter id and the filter and dim switches are not written.
	 */
	public void writeState(ObjectOutputStream os) throws IOException {
		if (srcBitmap != null) {
			os.writeBoolean(true);

			os.writeObject(toBytes(srcBitmap));
			// writeObject requires PictureAdjustment to be serializable.
			os.writeObject(adjustment);
			os.writeBoolean(sampleState);
		} else {
			os.writeBoolean(false);
		}
	}

	private static byte[] toBytes(Bitmap bitmap) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		// Quality-90 JPEG is lossy and has no alpha, so each save and restore slightly alters the
		// picture.
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, bos);
		bos.close();
		return bos.toByteArray();
	}

	public void loadState(ObjectInputStream is) throws IOException, ClassNotFoundException {
		if (is.readBoolean()) {
			byte[] imageBytes = (byte[]) is.readObject();
			srcBitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);

			adjustment = (PictureAdjustment) is.readObject();
			sampleState = is.readBoolean();
			// The snapshot is not restored, so the picture shows unfiltered until applyFilter runs
			// again. calcDrawingSize uses the current view size.
			filteredBitmap = null;
			calcDrawingSize();

			invalidate();
		}
	}

	public void setFilterId(int filterId) {
		this.filterId = filterId;
	}

	public int getFilterId() {
		return filterId;
	}

	/**
	 * Turning the filter off clears the snapshot; turning it on renders a new one if a filter id
	 * is set.
	 */
	public synchronized void setEnableFilter(boolean enableFilter) {
		this.enableFilter = enableFilter;
		applyFilter();
	}

	public boolean isEnableFilter() {
		return this.enableFilter;
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// The expanded size depends on the view size, so it is recomputed on every layout.
		calcDrawingSize();
	}

	public synchronized void setPicture(Bitmap bitmap, boolean sampleState) {
		srcBitmap = bitmap;
		// Any previous pan, rotation and scale are replaced by a fresh adjustment.
		adjustment = new PictureAdjustment(0, 0, 1.0f, 0.0f);
		this.sampleState = sampleState;
		// Sample pictures switch the filter off, so applyFilter below only clears the snapshot.
		if (sampleState) {
			enableFilter = false;
		}

		// Sizes are recomputed before applyFilter, which renders the view with them.
		calcDrawingSize();
		applyFilter();
		if (listener != null) {
			listener.onChangePicture(this.srcBitmap);
		}
	}

	public Bitmap getPicture() {
		return srcBitmap;
	}

	private void calcDrawingSize() {
		if (srcBitmap != null) {
			bitmapRect.set(0, 0, srcBitmap.getWidth(), srcBitmap.getHeight());
			expandSize = calcExpandedSize(new Size(srcBitmap.getWidth(), srcBitmap.getHeight()), new Size(getWidth(), getHeight()));
			drawTargetRect.set(-(float) expandSize.width / 2.0f, -(float) expandSize.height / 2.0F, (float) expandSize.width / 2.0f, (float) expandSize.height / 2.0f);
		} else {
			bitmapRect.setEmpty();
		}
	}

	public void enableDim(boolean enable) {
		this.enableDim = enable;
	}

	public boolean getEnableDim() {
		return enableDim;
	}

	public boolean isSampleState() {
		return sampleState;
	}

	@Override
	protected synchronized void onDraw(Canvas canvas) {
		if (srcBitmap != null) {
			canvas.save();

			canvas.translate(getWidth() / 2.0f + adjustment.dx, getHeight() / 2.0F + adjustment.dy);
			canvas.rotate(adjustment.rotationInDegree);
			canvas.scale(adjustment.scale, adjustment.scale);
			canvasRect.set(0, 0, getWidth(), getHeight());
			// The snapshot already holds the transformed image, so the transform is undone and the
			// snapshot is stretched over the whole view. Otherwise the source is drawn into
			// drawTargetRect under the transform.
			if (filteredBitmap != null) {
				canvas.restore();
				canvas.drawBitmap(filteredBitmap, null, canvasRect, paint);
			} else {
				canvas.drawBitmap(srcBitmap, null, drawTargetRect, paint);
				canvas.restore();
			}
			// The dim layer is drawn after restore, untransformed, as half-opaque black over the
			// whole view.
			if (enableDim) {
				canvas.drawRect(canvasRect, dimedPaint);
			}
		}
	}

	/**
	 * Returns the smallest size with the input's aspect ratio that covers the output both ways. A
	 * 300x400 image in a 300x300 view: 300*400 > 300*300, so the width is matched and the result
	 * is 300x400. A 400x300 image in the same view gives 400x300, with the height matched.
	 */
	private static Size calcExpandedSize(Size inSize, Size outSize) {
		if (outSize.width * inSize.height > inSize.width * outSize.height) {
			return new Size(outSize.width, outSize.width * inSize.height / inSize.width);
		} else {
			return new Size(outSize.height * inSize.width / inSize.height, outSize.height);
		}
	}

	public void applyAdjustment(PictureAdjustment adjustment) {
		// キャッシュをクリア
		this.filteredBitmap = null;

		// PictureAdjustmentCalculator merges the incoming value into the current one. Because the
		// snapshot was cleared first, the live bitmap is drawn under the new transform until
		// applyFilter runs again.
		this.adjustment = PictureAdjustmentCalculator.merge(this.adjustment, adjustment);
		postInvalidate();

		if (listener != null) {
			// The listener receives the view's own adjustment instance.
			listener.onTranslateImage(this.adjustment);
		}
	}

	public synchronized void applyFilter() {
		System.gc();
		// There are three cases: filter off clears the snapshot, no filter id changes nothing, and
		// otherwise a new snapshot is rendered and filtered.
		if (!enableFilter) {
			// フィルター利用不可
			this.filteredBitmap = null;
			postInvalidate();
		} else if (filterId < 0) {
			return;
		} else {
			// The snapshot is cleared before rendering so the drawing cache is built from the live
			// bitmap, not from an earlier filtered result.
			filteredBitmap = null;
			long elapse = System.currentTimeMillis();
			setDrawingCacheEnabled(true);
			Bitmap cacheBitmap = getDrawingCache();
			if (cacheBitmap != null) {
				// The copy keeps the pixels after the drawing cache is disabled below.
				filteredBitmap = cacheBitmap.copy(android.graphics.Bitmap.Config.ARGB_8888, false);

				// キャッシュ解消
				setDrawingCacheEnabled(false);

				// The filter result replaces the copy; if it is null, onDraw falls back to the
				// live bitmap.
				filteredBitmap = ImageFilter.doFilter(filteredBitmap, filterId);
				if (filteredBitmap != null) {
					Log.v("test", "complete filter id : " + filterId + " elapse time: " + (System.currentTimeMillis() - elapse));
					postInvalidate();
				}
			} else {
				if (filteredBitmap != null) {
					filteredBitmap.recycle();
					filteredBitmap = null;
				}
				// Without a drawing cache, the view is drawn into a bitmap of its own size. A view
				// with zero width or height gets no snapshot.
				int width = getWidth();
				int height = getHeight();
				if (width > 0 && height > 0) {
					Bitmap bitmap = Bitmap.createBitmap(width, height, android.graphics.Bitmap.Config.ARGB_8888);
					Canvas canvas = new Canvas(bitmap);
					draw(canvas);
					filteredBitmap = ImageFilter.doFilter(bitmap, filterId);
					if (filteredBitmap != null) {
						Log.v("test", "complete filter id : " + filterId + " elapse time: " + (System.currentTimeMillis() - elapse));
						postInvalidate();
					}
				} else {
					filteredBitmap = null;
				}
			}
		}
	}

	/**
	 * 現在のイメージの状態値を得ます。
	 * 
	 * @param outAdjst
	 * 　状態値の復帰用インスタンス
	 */
	public void getAdjustment(PictureAdjustment outAdjst) {
		outAdjst.set(this.adjustment);
	}

	/**
	 * 現在のイメージの状態値を得ます。
	 */
	public PictureAdjustment getAdjustment() {
		return new PictureAdjustment(this.adjustment);
	}

	/**
	 * 引数のインスタンスからイメージの状態値を設定します。
	 */
	public void setAdjustment(PictureAdjustment adjust) {
		// As in applyAdjustment, the filtered snapshot of the old transform is dropped.
		this.filteredBitmap = null;
		this.adjustment.set(adjust);
		postInvalidate();

		if (listener != null) {
			listener.onTranslateImage(this.adjustment);
		}
	}

	/**
	 * Multiplies pan and scale in place, so dx 10 with x 1.5 becomes 15, and leaves rotation
	 * alone. Unlike setAdjustment, this neither redraws, clears the snapshot nor notifies the
	 * listener.
	 */
	public void multipleAdjustment(float x, float y, float scale) {
		this.adjustment.dx *= x;
		this.adjustment.dy *= y;
		this.adjustment.scale *= scale;
	}

	/**
	 * Copies the centred image bounds, before any adjustment is applied, into the caller's
	 * rectangle.
	 */
	public void getDrawingTargetRect(RectF outRect) {
		outRect.set(drawTargetRect);
	}
}
