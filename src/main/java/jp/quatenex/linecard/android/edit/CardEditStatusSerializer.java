/*
 * Packs the state of picture views and edit texts into byte arrays using Java object streams, and
 * restores it into existing views. Each view writes or reads its own part in list order. A restore
 * must therefore pass views of the same kind in the same order as the save.
 */
package jp.quatenex.linecard.android.edit;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.List;

import jp.quatenex.linecard.android.view.BackButtonHandlableEditText;
import jp.quatenex.linecard.android.view.PictureView;

public class CardEditStatusSerializer {
	@SuppressWarnings("resource")
	public static byte[] serialisePictureViews(List<PictureView> pictureViews) {
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			// One object stream spans the whole list, so there is a single stream header followed
			// by each view's data in turn.
			ObjectOutputStream oos = new ObjectOutputStream(bos);
			for (PictureView pictureView : pictureViews) {
				pictureView.writeState(oos);
			}

			// Closing flushes buffered object data into bos; calling toByteArray before this could
			// lose the tail.
			oos.close();
			bos.close();

			return bos.toByteArray();
		} catch (IOException e) {
			// An IOException, e.g. NotSerializableException for a non-serializable object, is
			// wrapped unchecked so callers need no throws clause.
			throw new RuntimeException(e);
		}
	}

	/**
	 * The list must hold the views in the same order as the list that was serialised, since each
	 * loadState reads where the previous one stopped.
	 */
	public static void deSerialisePictureViews(byte[] bytes, List<PictureView> pictureViews) throws IOException {

		try {
			ByteArrayInputStream bis = new ByteArrayInputStream(bytes);
			ObjectInputStream ois = new ObjectInputStream(bis);

			for (PictureView pictureView : pictureViews) {
				pictureView.loadState(ois);
			}

			ois.close();
			bis.close();

		} catch (IOException e) {
			// I/O failures, such as a corrupt or truncated array, go to the caller;
			// ClassNotFoundException is only printed, leaving the remaining views unrestored.
			throw e;

		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
	}

	@SuppressWarnings("resource")
	public static byte[] serialiseEditTexts(List<BackButtonHandlableEditText> editTexts) {
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			ObjectOutputStream oos = new ObjectOutputStream(bos);

			for (BackButtonHandlableEditText edittextView : editTexts) {
				edittextView.writeState(oos);
			}

			oos.close();
			bos.close();

			return bos.toByteArray();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Counterpart of deSerialisePictureViews for edit texts; the bytes must come from
	 * serialiseEditTexts over views in the same order.
	 */
	public static void deserialiseEditTexts(byte[] bytes, List<BackButtonHandlableEditText> editTextViews) throws IOException {

		try {
			ByteArrayInputStream bis = new ByteArrayInputStream(bytes);
			ObjectInputStream ois = new ObjectInputStream(bis);

			for (BackButtonHandlableEditText editTextView : editTextViews) {
				editTextView.loadState(ois);
			}

			ois.close();
			bis.close();

		} catch (IOException e) {
			throw e;

		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
	}
}
