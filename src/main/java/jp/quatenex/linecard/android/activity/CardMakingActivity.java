/*
 * Runs the card editor: a background task unpacks a template package, then the activity builds an
 * on-screen editable card and a scaled off-screen copy used for output, and lets the user swap
 * pictures from the gallery or camera and edit text content, font, size, bold and colour. When the
 * unpack task finishes, its completion callback does five things in order: builds the output view,
 * builds the on-screen view, binds handlers, restores saved state and schedules a UI refresh.
 * Shared state links these parts: changablePictures and editableTexts hold the on-screen views in
 * template order, cameraButtons and cameraModels map each picture to its button and model, and
 * editableTextModifiedFlags records which texts hold user content. Posting copies on-screen state
 * into the output view on a worker thread and renders it to a PNG. That PNG is either returned to
 * the calling app or handed to PostingActivity.
 */
package jp.quatenex.linecard.android.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.quatenex.linecard.android.CardApplication;
import jp.quatenex.linecard.android.DriverStatusModel;
import jp.quatenex.linecard.android.R;
import jp.quatenex.linecard.android.adapter.TextColourListAdapter;
import jp.quatenex.linecard.android.async.AsyncTask403;
import jp.quatenex.linecard.android.async.ZipInflaterTask;
import jp.quatenex.linecard.android.edit.CardEditStatusSerializer;
import jp.quatenex.linecard.android.edit.OnTouchListenerForPictureViewAdjustment;
import jp.quatenex.linecard.android.edit.PictureAdjustment;
import jp.quatenex.linecard.android.resources.ResourceConstants;
import jp.quatenex.linecard.android.resources.TemplatePreviewModel;
import jp.quatenex.linecard.android.template.JSONTemplateParser;
import jp.quatenex.linecard.android.template.TemplateContext;
import jp.quatenex.linecard.android.template.TemplateInflater;
import jp.quatenex.linecard.android.template.TemplateModel;
import jp.quatenex.linecard.android.template.ViewModel;
import jp.quatenex.linecard.android.util.FontLoader;
import jp.quatenex.linecard.android.util.ImageUtils;
import jp.quatenex.linecard.android.util.Logger;
import jp.quatenex.linecard.android.util.ResourceUtils;
import jp.quatenex.linecard.android.util.TemplateUtils;
import jp.quatenex.linecard.android.util.ViewUtils;
import jp.quatenex.linecard.android.view.BackButtonHandlableEditText;
import jp.quatenex.linecard.android.view.FilterOnOffButton;
import jp.quatenex.linecard.android.view.HorizontalListView;
import jp.quatenex.linecard.android.view.ImageRectDrawingView;
import jp.quatenex.linecard.android.view.InterceptTouchPreventableScrollView;
import jp.quatenex.linecard.android.view.PictureView;
import jp.quatenex.linecard.android.view.VirtualLinearLayout;

public class CardMakingActivity extends AbstractBaseActivity {
	private Dialog progress;
	private Bundle savedInstanceState;

	/**
	 * Bundle keys for the serialized picture and text state written in onSaveInstanceState and
	 * read back by restoreState.
	 */
	private static final String STATE_EDIT_VIEW = "edit_view_state";
	private static final String STATE_PICTURE_VIEW = "picture_view_state";

	/**
	 * Upper limit handed to ImageUtils.readBitmapFromFilePath for both gallery and camera images.
	 */
	private static final int MAX_PIXEL_SIZE_OF_USER_IMAGE = 640000;

	/**
	 * Fixed dp size that makeTemplatePublishingView lays the off-screen output wrapper out to; the
	 * horizontal value is its width and the vertical one its height.
	 */
	private static final String VERTICAL_REAL_SIZE = "534.67dp";
	private static final String HORIZONTAL_REAL_SIZE = "356dp";
	/**
	 * Scale factors from the on-screen template to the output template: the cloned model is scaled
	 * by both, posting scales each user picture by both, and onClickSizeButton scales chosen font
	 * sizes by the vertical one only.
	 */
	private static final float VERTICAL_REAL_SIZE_RATIO = 1.4070263F;
	private static final float HORIZONTAL_REAL_SIZE_RATIO = 1.4052817F;

	/**
	 * Request codes passed to startActivityForResult and switched on in onActivityResultInternal;
	 * any other code is logged and ignored.
	 */
	private static final int REQUEST_CODE_CAMERA = 1;
	private static final int REQUEST_CODE_ALBUM = 0;

	/**
	 * Built when the class loads, so CardApplication's instance must already exist; the camera app
	 * is told to write its photo here, and onActivityResultFromCamera reads it back.
	 */
	private static final File TEMP_FILE_FOR_CAMERA = new File(CardApplication.getInstance().getExternalTempDir(),
			"temp_exchange.jpg");
	/**
	 * PNG handed back through a file URI when the activity was invoked by another app.
	 */
	private static final File TEMP_FILE_FOR_EXCHANGE = new File(CardApplication.getInstance().getExternalTempDir(),
			"temp_share.png");

	/**
	 * A file name, not a path, in the app's private files area; saveBitmapToInternalStorage
	 * overwrites it on each post.
	 */
	private static final String TEMP_FILE_FOR_POSTING = "temp_posting_image.png";

	/**
	 * Index into changablePictures of the picture whose replacement was last requested; the picker
	 * result is applied to this slot, and the index survives recreation under the "pvIndex" key.
	 */
	private int lastRequestedChangablePictureIndex;

	private TemplatePreviewModel previewModel;

	/**
	 * Order matches the template's editable image models, and that position is what the camera
	 * button and tap handlers pass to onClickCameraButton.
	 */
	private ArrayList<PictureView> changablePictures;
	private ArrayList<BackButtonHandlableEditText> editableTexts = new ArrayList<BackButtonHandlableEditText>();

	private Map<PictureView, Button> cameraButtons = new HashMap<PictureView, Button>();
	/**
	 * False while a text still shows its template default or was left empty, true once the user
	 * left real content in it; posting blanks unmodified texts in the output copy.
	 */
	private Map<BackButtonHandlableEditText, Boolean> editableTextModifiedFlags = new HashMap<BackButtonHandlableEditText, Boolean>();
	/**
	 * A single instance is shared by every editable text as focus listener and by the scroll view
	 * as size listener.
	 */
	private EditableTextFocusListener editableTextFocusChangeListener;
	private ZipInflaterTask zipInflateTask;

	/**
	 * Off-screen copy of the card inflated from the scaled publishing model; posting renders it to
	 * the output bitmap.
	 */
	private View templatePublishingView;
	private TemplateModel templateEditingModel;
	private TemplateModel templatePublishingModel;

	/**
	 * Id of the inflated on-screen card root; posting looks the view up again by this id.
	 */
	private int templateRootViewId;
	private boolean enableFilter = true;
	/**
	 * Set by picture moves, picture changes and typed text, and checked on back press to offer the
	 * discard prompt; cleared after posting or when that prompt is cancelled.
	 */
	private boolean modifedCardAndNotSaved = false;

	private VirtualLinearLayout templatePublishingViewWrapper;

	private LinearLayout textEditOptionsBar;
	private LinearLayout textEditStyleOptionsBar;
	private LinearLayout textEditColourOptionsBar;

	private Button defaultFontButton;
	private Button customFontButton;
	private HorizontalListView colourItemGallery;
	private TextColourListAdapter colourItemsAdapter;

	private LinearLayout sizeButtonLayout;
	private LinearLayout colourButtonLayout;

	private TextView sizeButtonText;
	private TextView colourButtonText;

	private Button boldButton;

	private List<View> fontSizeButtons;

	/**
	 * One preset per size button, assigned as view tags by index in onCreate, so this array and
	 * fontSizeButtons must match in length and order.
	 */
	private static final String[] FONT_SIZE_PRESET = {
			"11.0sp",
			"13.0sp",
			"15.0sp",
			"17.0sp",
			"19.0sp"
	};

	/**
	 * Which option bar, colour or style, is open; tapping the open bar's button again closes both
	 * through resetStyleBarDisplayState.
	 */
	private CurrentTextStyleMode currentTextStyleMode = CurrentTextStyleMode.NONE;
	/**
	 * Created in a field initializer during activity construction, so posted jobs run on the UI
	 * thread.
	 */
	private Handler handler = new Handler();

	private Map<View, Object> extraData;
	private DriverStatusModel driverStatus;

	private enum CurrentTextStyleMode {
		NONE, COLOUR, STYLE;
	}

	private Dialog askSaveDialog;

	private ImageRectDrawingView imageRectDrwingView;
	private InterceptTouchPreventableScrollView scrollView;

	/**
	 * Returns 0; the layout is set directly with setContentView in onCreate.
	 */
	@Override
	protected int getMainContainerLayoutId() {
		return 0;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		System.gc();

		setContentView(R.layout.screen_cardmaking);
		imageRectDrwingView = (ImageRectDrawingView) findViewById(R.id.card_image_rect_drawing_view);
		// The wait dialog stays up until the unpack callback cancels it, and the same dialog is
		// reused while posting.
		progress = showProgressDialog(R.string.dialog_message_please_wait, false);

		changablePictures = new ArrayList<PictureView>();
		// Kept until the template is loaded, because restoreState can only apply it once
		// changablePictures and editableTexts are filled.
		this.savedInstanceState = savedInstanceState;
		previewModel = TemplatePreviewModel.class.cast(
				getIntent().getParcelableExtra(TemplatePreviewModel.INTENT_EXTRA_KEY_NAME));
		editableTextFocusChangeListener = new EditableTextFocusListener();

		textEditOptionsBar = (LinearLayout) ViewUtils.findViewById(this, R.id.textEditOptionsBar);
		textEditStyleOptionsBar = (LinearLayout) ViewUtils.findViewById(this, R.id.textEditStyleOptionsBar);
		textEditColourOptionsBar = (LinearLayout) ViewUtils.findViewById(this, R.id.textEditColourOptionsBar);
		defaultFontButton = (Button) ViewUtils.findViewById(this, R.id.defaultFontButton);
		customFontButton = (Button) ViewUtils.findViewById(this, R.id.customFontButton);
		colourItemGallery = (HorizontalListView) ViewUtils.findViewById(this, R.id.colourItemGallery);
		colourItemsAdapter = new TextColourListAdapter();
		colourItemGallery.setAdapter(colourItemsAdapter);
		colourItemGallery.setOnItemClickListener(colourItemClickListener);

		sizeButtonLayout = (LinearLayout) ViewUtils.findViewById(this, R.id.styleButtonLayout);
		colourButtonLayout = (LinearLayout) ViewUtils.findViewById(this, R.id.colourButtonLayout);
		sizeButtonText = (TextView) ViewUtils.findViewById(this, R.id.styleButton);
		colourButtonText = (TextView) ViewUtils.findViewById(this, R.id.colourButton);
		boldButton = (Button) ViewUtils.findViewById(this, R.id.boldButton);

		fontSizeButtons = new ArrayList<View>();
		fontSizeButtons.add(ViewUtils.findViewById(this, R.id.sizeButton1));
		fontSizeButtons.add(ViewUtils.findViewById(this, R.id.sizeButton2));
		fontSizeButtons.add(ViewUtils.findViewById(this, R.id.sizeButton3));
		fontSizeButtons.add(ViewUtils.findViewById(this, R.id.sizeButton4));
		fontSizeButtons.add(ViewUtils.findViewById(this, R.id.sizeButton5));

		// Tags each size button with the preset at the same index; for example, the third button
		// gets "15.0sp", which onClickSizeButton reads back.
		for (int i = 0, limit = fontSizeButtons.size(); i < limit; i++) {
			View button = fontSizeButtons.get(i);
			button.setTag(FONT_SIZE_PRESET[i]);
		}

		extraData = new HashMap<View, Object>();
		driverStatus = DriverStatusModel.class.cast(getIntent().getParcelableExtra(DriverStatusModel.DRIVER_STATUS));

		// Without a status extra a default model is used, so posting can always read driverStatus.
		if (driverStatus == null) {
			driverStatus = new DriverStatusModel();
		}

		// The callback runs after the package is unpacked; a null context means the package could
		// not be read.
		zipInflateTask = new ZipInflaterTask(previewModel, new ZipInflaterTask.OnCompleteZipInflateListener() {

			@Override
			public void onCompleteZipInflate(TemplateContext templateContext, final TemplatePreviewModel previewModel) {
				progress.cancel();

				if (templateContext != null) {
					templateEditingModel = new JSONTemplateParser().parse(templateContext);

					try {

						// The output view is built first, from a clone of the editing model, so
						// size changes and posting find templatePublishingModel already set.
						makeTemplatePublishingView(templateContext, templateEditingModel);

						View templateRootView = loadCardUIFromTemplate(templateContext, templateEditingModel);
						templateRootViewId = templateRootView.getId();
						bindEventHandlers(templateRootView);

						// Saved state is applied only after the views exist and their handlers are
						// bound.
						restoreState();

						// Moving focus off every text leaves editing mode, so the first refresh
						// shows the title bar and camera buttons.
						removeFocusOnAnyEditingText();
						enqueUIAdjustmentJob();
					} catch (NullPointerException e) {
						showErrorTemplateDialog(previewModel);
					}
				} else {
					showErrorTemplateDialog(previewModel);
				}

			}

		});

		zipInflateTask.executeOnExecutor(AsyncTask403.SERIAL_EXECUTOR);

	}

	/**
	 * Re-syncs the bars and camera buttons with the current focus, for example after returning
	 * from the gallery or camera.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		adjustUIStatus();
	}

	/**
	 * Hides the discard prompt on pause; showAskSavePopup reuses the same dialog instance later.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		hideAskSavePopup();
	}

	/**
	 * With unsaved changes the back press only shows the prompt; the activity closes from the
	 * prompt's positive button.
	 */
	@Override
	public void onBackPressed() {
		if (modifedCardAndNotSaved) {
			showAskSavePopup();
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * Cancels the unpack task and drops the references to views, models, dialogs and listeners
	 * held by the activity; colourItemsAdapter is created in onCreate, so it is freed without a
	 * null check.
	 */
	@Override
	protected void onDestroy() {
		stopAsyncTaskQuietly(zipInflateTask);
		zipInflateTask = null;
		templatePublishingModel = null;
		templatePublishingView = null;
		templatePublishingViewWrapper = null;
		savedInstanceState = null;
		askSaveDialog = null;
		imageRectDrwingView = null;

		if (progress != null) {
			progress.cancel();
			progress = null;
		}

		if (changablePictures != null) {
			changablePictures.clear();
			changablePictures = null;
		}
		if (editableTexts != null) {
			editableTexts.clear();
			editableTexts = null;
		}
		if (cameraButtons != null) {
			cameraButtons.clear();
			cameraButtons = null;
		}
		if (cameraModels != null) {
			cameraModels.clear();
			cameraModels = null;
		}
		if (totalTouchListener != null) {
			totalTouchListener.release();
			totalTouchListener = null;
		}

		colourItemsAdapter.free();
		super.onDestroy();
	}

	/**
	 * Stores the pending picture slot and the serialized picture and text state; the template
	 * models themselves are rebuilt from the package when onCreate starts the unpack task again.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putInt("pvIndex", lastRequestedChangablePictureIndex);
		outState.putByteArray(STATE_PICTURE_VIEW, CardEditStatusSerializer.serialisePictureViews(changablePictures));
		outState.putByteArray(STATE_EDIT_VIEW, CardEditStatusSerializer.serialiseEditTexts(editableTexts));
		super.onSaveInstanceState(outState);
	}

	/**
	 * Runs after onCreate; the bundle replaces the one kept from onCreate, and restoreState reads
	 * it once the template has loaded.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		lastRequestedChangablePictureIndex = savedInstanceState.getInt("pvIndex");
		templateEditingModel = TemplateModel.class.cast(savedInstanceState.getParcelable("templateEditingModel"));
		this.savedInstanceState = savedInstanceState;
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * The dialog is built once and reused. "Go" finishes without saving and "Cancel" only
	 * dismisses, while cancelling by back key or outside touch runs onCancel, which clears the
	 * changed flag so the next back press leaves directly.
	 */
	private void showAskSavePopup() {
		if (askSaveDialog == null) {
			askSaveDialog = new AlertDialog.Builder(this)
					.setTitle(R.string.alert)
					.setMessage(R.string.make_card_didnt_save_works)
					.setPositiveButton(R.string.go, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					}).setNegativeButton(R.string.cancel, null).setOnCancelListener(new DialogInterface.OnCancelListener() {

						@Override
						public void onCancel(DialogInterface dialog) {
							modifedCardAndNotSaved = false;
						}
					}).create();
		}

		// Skips show when the dialog is already visible.
		if (!askSaveDialog.isShowing()) {
			askSaveDialog.show();
		}
	}

	private void hideAskSavePopup() {
		if (askSaveDialog != null && askSaveDialog.isShowing()) {
			askSaveDialog.dismiss();
		}
	}

	/**
	 * Not cancelable, so OK is the only way out: it resets the cached package version to 0,
	 * deletes the cached zip at the path built from RESOURCE_PATH_CARD plus the guessed file name,
	 * and finishes.
	 */
	private void showErrorTemplateDialog(final TemplatePreviewModel previewModel) {
		new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert).setTitle(R.string.dialog_title_notice)
				.setMessage(R.string.err_msg_corrupted_template_preview)
				.setPositiveButton(R.string.dialog_button_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						previewModel.setVersion(0);
						ResourceUtils.setCachedCardPackageVersion(previewModel);

						String fileName = ResourceConstants.RESOURCE_PATH_CARD.getPath()
								+ ResourceUtils.guessCardPackageFilename(previewModel);
						File zipFile = new File(CardApplication.getInstance().getExternalCacheDir(), fileName);
						zipFile.delete();

						finish();
					}
				}).setCancelable(false).show();
	}

	/**
	 * Template model of each on-screen editable picture, filled in loadCardUIFromTemplate.
	 */
	private Map<PictureView, ViewModel> cameraModels = new HashMap<PictureView, ViewModel>();

	/**
	 * Inflates the on-screen card at the template's dp width and height, centres it in
	 * card_wrapper, and collects its editable pictures and texts by model id. Pictures whose model
	 * allows the default image stay undimmed; the rest are dimmed until the user supplies one. One
	 * camera button per picture is appended to the card root, and adjustCameraButtonStatus
	 * positions it later.
	 */
	private View loadCardUIFromTemplate(final TemplateContext templateContext, final TemplateModel templateModel) {
		final int width = TemplateUtils.convertDpToPx(this, templateModel.getViewModel().getWidth());
		final int height = TemplateUtils.convertDpToPx(this, templateModel.getViewModel().getHeight());
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);

		params.addRule(RelativeLayout.CENTER_IN_PARENT);

		RelativeLayout cardTopView = (RelativeLayout) TemplateInflater.inflate(this, templateContext, templateModel);
		cardTopView.setLayoutParams(params);

		RelativeLayout wrapper = (RelativeLayout) findViewById(R.id.card_wrapper);
		wrapper.addView(cardTopView);

		for (ViewModel vm : templateModel.getEditableImageViewModelList()) {
			PictureView pv = PictureView.class.cast(cardTopView.findViewById(vm.getId()));
			changablePictures.add(pv);
			cameraModels.put(pv, vm);

			if (vm.getEnableUsingDefaultImage()) {
				pv.enableDim(false);
			} else {
				pv.enableDim(true);
			}

		}

		for (ViewModel vm : templateModel.getTextViewModelList()) {
			BackButtonHandlableEditText editableText = (BackButtonHandlableEditText) ViewUtils.findViewById(
					cardTopView, vm.getId());
			editableTexts.add(editableText);
			// Every text starts unmodified, showing its template default.
			editableTextModifiedFlags.put(editableText, false);
		}

		for (PictureView pv : changablePictures) {
			Button button = new Button(this);
			button.setBackgroundResource(R.drawable.camera_icon_edit);
			cardTopView.addView(button);
			cameraButtons.put(pv, button);
		}

		return cardTopView;
	}

	/**
	 * Wires touch, picture, camera-button and text listeners to the shared state. While any text
	 * has focus, the card root's touch listener refuses picture adjustment, and the scroll view's
	 * isAllowInterceptingTouch reports true.
	 */
	private void bindEventHandlers(final View templateRootView) {
		OnTouchListenerForPictureViewAdjustment.PictureEditPreventer pictureEditPreventer = new OnTouchListenerForPictureViewAdjustment.PictureEditPreventer() {

			@Override
			public boolean isAllowAdjustingPicture() {
				return isEditingText() ? false : true;
			}

		};

		InterceptTouchPreventableScrollView.InterceptPreventer scrollViewInterceptPreventer = new InterceptTouchPreventableScrollView.InterceptPreventer() {
			@Override
			public boolean isAllowInterceptingTouch() {
				return isEditingText();
			}
		};

		OnTouchListenerForPictureViewAdjustment.OnPictureSingleTapUpListener pictureViewSingleTapUpListener = new OnTouchListenerForPictureViewAdjustment.OnPictureSingleTapUpListener() {

			@Override
			public void onSingleTapUp(PictureView pictureView) {
				// Finds the tapped picture's index by identity, then opens the same chooser the
				// camera button does.
				int size = changablePictures.size();
				for (int i = 0; i < size; i++) {
					PictureView compPicView = changablePictures.get(i);
					if (compPicView == pictureView) {
						onClickCameraButton(i);
						break;
					}
				}
			}
		};

		// A single listener on the card root handles every editable picture and draws through the
		// rectangle view.
		totalTouchListener = new OnTouchListenerForPictureViewAdjustment(changablePictures, pictureEditPreventer,
				imageRectDrwingView, pictureViewSingleTapUpListener);
		templateRootView.setOnTouchListener(totalTouchListener);

		for (int i = 0; i < changablePictures.size(); i++) {
			// Copies the loop index so each button's click handler keeps its own slot.
			final int index = i;
			final PictureView pictureView = changablePictures.get(index);
			pictureView.setOnTranslateImageListener(new PictureView.OnModifyListener() {

				@Override
				public void onTranslateImage(PictureAdjustment pa) {
					modifedCardAndNotSaved = true;
				}

				@Override
				public void onChangePicture(Bitmap original) {
					modifedCardAndNotSaved = true;
				}
			});

			Button cameraButton = cameraButtons.get(pictureView);

			cameraButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					onClickCameraButton(index);
				}
			});
		}

		for (BackButtonHandlableEditText et : editableTexts) {
			et.setOnFocusChangeListener(editableTextFocusChangeListener);
			BackButtonHandlableEditText.OnBackButtonClickListener editTextBackButtonClickListener = new BackButtonHandlableEditText.OnBackButtonClickListener() {

				@Override
				public void onBackButtonClick() {
					removeFocusOnAnyEditingText();
				}

			};

			et.setOnBackButtonClick(editTextBackButtonClickListener);
			// Only changes made while some text has focus count as edits; setText calls made when
			// no text has focus, such as restoring defaults after focus moves to the next button,
			// leave the card unmarked.
			et.addTextChangedListener(new TextWatcher() {

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					if (getCurrentEditingText() != null) {
						modifedCardAndNotSaved = true;
					}
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				@Override
				public void afterTextChanged(Editable s) {
				}
			});
		}

		// The filter button starts disabled and applyPictureFromUser enables it once a picture
		// with a filter is applied; cards with no editable picture show the title instead.
		if (changablePictures.size() > 0) {
			FilterOnOffButton filterBtn = (FilterOnOffButton) findViewById(R.id.filter_btn);
			filterBtn.setEnabled(false);
			filterBtn.setVisibility(View.VISIBLE);
		} else {
			TextView editScreenTitle = (TextView) ViewUtils.findViewById(this, R.id.editScreentTitle);
			editScreenTitle.setVisibility(View.VISIBLE);
		}

		scrollView = (InterceptTouchPreventableScrollView) findViewById(R.id.card_scroll_view);
		scrollView.setInterceptPreventer(scrollViewInterceptPreventer);
		// The focus listener also receives scroll-view size changes so it can scroll the focused
		// text into view.
		scrollView.setSizeListener(editableTextFocusChangeListener);

	}

	/**
	 * Posted rather than run at once, so the refresh comes after the current UI-thread work;
	 * adjustCameraButtonStatus centres buttons from the pictures' edges, which read zero until the
	 * views have been laid out.
	 */
	private void enqueUIAdjustmentJob() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				adjustUIStatus();
			}
		});
	}

	/**
	 * Each refresh derives bar and button visibility from whether any text has focus, so it can
	 * run any number of times.
	 */
	private void adjustUIStatus() {
		adjustTopBar();
		adjustBottomBar();
		adjustCameraButtonStatus(isEditingText());
	}

	private void adjustTopBar() {
		findViewById(R.id.title_bar_area).setVisibility(isEditingText() ? View.GONE : View.VISIBLE);
	}

	/**
	 * Leaving text mode also hides all three option bars but leaves currentTextStyleMode as it is;
	 * removeFocusOnAnyEditingText resets it.
	 */
	private void adjustBottomBar() {
		findViewById(R.id.text_edit_control_bar).setVisibility(isEditingText() ? View.VISIBLE : View.GONE);
		if (!isEditingText()) {
			textEditOptionsBar.setVisibility(View.GONE);
			textEditStyleOptionsBar.setVisibility(View.GONE);
			textEditColourOptionsBar.setVisibility(View.GONE);
		}
	}

	/**
	 * While editing, every camera button is hidden. Otherwise only pictures still in sample state
	 * show a button, centred on the picture: with picture left 100, right 300 and a 60 px wide
	 * button, the left margin is (100 + 300 - 60) / 2 = 170.
	 */
	private void adjustCameraButtonStatus(boolean editingText) {
		for (PictureView pv : changablePictures) {
			Button button = cameraButtons.get(pv);

			if (editingText) {
				button.setVisibility(View.GONE);
			} else {
				button.setVisibility(View.VISIBLE);

				if (pv.isSampleState()) {
					button.setVisibility(View.VISIBLE);

					int left = (pv.getLeft() + pv.getRight() - button.getWidth()) / 2;
					int top = (pv.getTop() + pv.getBottom() - button.getHeight()) / 2;
					RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(
							RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
					param.setMargins(left, top, 0, 0);

					button.setLayoutParams(param);
				} else {
					button.setVisibility(View.GONE);
				}
			}

		}

	}

	/**
	 * getEditingText returns the focused text's index, or the given -1 when none has focus.
	 */
	private boolean isEditingText() {
		return getEditingText(-1) != -1;
	}

	/**
	 * Remembers the last view whose focus changed, so a later height shrink can scroll toward it.
	 */
	private class EditableTextFocusListener implements View.OnFocusChangeListener,
			InterceptTouchPreventableScrollView.SizeChangeListener {

		private View view;

		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			view = v;
			adjustUIStatus();

			if (hasFocus) {

				extraData.put(v, ((EditText) v).getText());

				// The focused text's model decides the font buttons: a template font that maps to
				// DEFAULT hides both, and any other font shows both, with the custom button drawn
				// in that font.
				ViewModel viewModel = templateEditingModel.findViewModelByViewId(view.getId());

				drawTypeFaceUsageStatus();

				if (FontLoader.FontType.DEFAULT.equals(FontLoader.FontType.fromName(viewModel.getFontName()))) {
					defaultFontButton.setVisibility(View.GONE);
					customFontButton.setVisibility(View.GONE);
				} else {
					defaultFontButton.setVisibility(View.VISIBLE);
					customFontButton.setVisibility(View.VISIBLE);
					customFontButton.setTypeface(FontLoader.loadFont(CardMakingActivity.this,
							FontLoader.FontType.fromName(viewModel.getFontName())));
				}

				// Only the focused text gets the editing background and the keyboard; if it is
				// still unmodified it is cleared, so the user types into an empty field instead of
				// over the default wording.
				for (BackButtonHandlableEditText editText : editableTexts) {
					if (editText == getCurrentEditingText()) {
						editText.setBackgroundResource(R.drawable.bg_textarea);

						// Open Keyboard
						InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.showSoftInput(getCurrentFocus(), 4);

						Boolean modified = editableTextModifiedFlags.get(editText);

						if (!modified) {
							editText.setText(""); // first reset input field
						}

					} else {
						editText.setBackgroundDrawable(null);
					}
				}

			} else {
				// On focus loss every text is reviewed: an empty one gets its default text back
				// and counts as unmodified, and a non-empty one counts as modified.
				for (BackButtonHandlableEditText editText : editableTexts) {
					editText.setBackgroundDrawable(null);

					if ("".equals(editText.getText().toString())) {
						editText.setText(editText.getDefaultText());
						editableTextModifiedFlags.put(editText, false);
					} else {
						editableTextModifiedFlags.put(editText, true);
					}
				}
			}

		}

		/**
		 * Scrolls only for texts whose template y is 190dp or more, by an amount that grows with
		 * y. For example, y "250dp" with heightDiff -300 on a 320 dpi screen gives round(300 × 250
		 * / 380) = 197, then 197 × 320 / 160 = 394 px. The y string must contain "dp", or
		 * substring throws.
		 */
		@Override
		public void onHeightShrinked(int heightDiff) {
			if (view != null) {
				DisplayMetrics displayMetrics = new DisplayMetrics();
				getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
				ViewModel viewInfo = templateEditingModel.findViewModelByViewId(view.getId());

				float dpOfY = Float.parseFloat(viewInfo.getY().substring(0, viewInfo.getY().indexOf("dp")));

				if (dpOfY >= 190) {
					scrollView.smoothScrollBy(0,
							Math.round(Math.abs(heightDiff) * (dpOfY / 380)) * displayMetrics.densityDpi / 160);
				}
			}
		}

		@Override
		public void onHeightExpanded(int heightDiff) {
		}

	}

	/**
	 * Giving focus to the next button takes it from every editable text, which runs the focus-loss
	 * branch above; all option bars close and the style mode returns to NONE.
	 */
	private void removeFocusOnAnyEditingText() {
		findViewById(R.id.next_button).requestFocus();

		textEditOptionsBar.setVisibility(View.GONE);
		textEditColourOptionsBar.setVisibility(View.GONE);
		textEditStyleOptionsBar.setVisibility(View.GONE);
		currentTextStyleMode = CurrentTextStyleMode.NONE;

		resetStyleBarDisplayState();
	}

	/**
	 * Linear scan by focus; returns def when no text has focus.
	 */
	private int getEditingText(int def) {
		for (int i = 0; i < editableTexts.size(); i++) {
			if (editableTexts.get(i).hasFocus()) {
				return i;
			}
		}
		return def;
	}

	/**
	 * Same scan as getEditingText but returns the view or null; the style handlers below call it
	 * from the text edit bar, which adjustBottomBar shows only while a text has focus.
	 */
	private BackButtonHandlableEditText getCurrentEditingText() {
		for (int i = 0; i < editableTexts.size(); i++) {
			if (editableTexts.get(i).hasFocus()) {
				return editableTexts.get(i);
			}
		}
		return null;
	}

	private OnTouchListenerForPictureViewAdjustment totalTouchListener;

	/**
	 * Remembers the slot before launching, because the result arrives later through
	 * onActivityResult. Item 0 opens a gallery pick for any image type. Item 1 starts the camera
	 * with TEMP_FILE_FOR_CAMERA as its output, and the photo is read from that file rather than
	 * from the returned intent.
	 */
	private void onClickCameraButton(final int index) {
		lastRequestedChangablePictureIndex = index;

		String[] texts = { getString(R.string.dialog_message_choose_from_gallery),
				getString(R.string.dialog_message_capture_a_photo) };

		Dialog dialog = new AlertDialog.Builder(this).setItems(texts, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case 0: {
						Intent intent = new Intent(Intent.ACTION_PICK);
						intent.setType("image/*");
						startActivityForResult(intent, REQUEST_CODE_ALBUM);
						break;
					}
					case 1: {
						Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
						intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(TEMP_FILE_FOR_CAMERA));
						intent.putExtra("return-data", false);
						startActivityForResult(intent, REQUEST_CODE_CAMERA);
						break;
					}
				}
			}
		}).create();

		dialog.setTitle(getString(R.string.dialog_message_applying_photo));
		dialog.show();
	}

	/**
	 * Toggles the colour bar. When it is closed, this opens the options bar with the colour
	 * options, highlights the colour button and lets its layout fill the bar's height. When it is
	 * already open, everything closes through resetStyleBarDisplayState.
	 */
	@SuppressWarnings("unused")
	public void onClickColourButton(View view) {
		if (!CurrentTextStyleMode.COLOUR.equals(currentTextStyleMode)) {
			textEditOptionsBar.setVisibility(View.VISIBLE);
			textEditColourOptionsBar.setVisibility(View.VISIBLE);
			textEditStyleOptionsBar.setVisibility(View.GONE);
			sizeButtonText.setTextColor(0xFF626262);
			colourButtonText.setTextColor(Color.WHITE);
			LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			ll.leftMargin = TemplateUtils.convertDpToPx(this, "6.67dp");

			LinearLayout.LayoutParams ll2 = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.FILL_PARENT);
			ll2.leftMargin = TemplateUtils.convertDpToPx(this, "6.67dp");
			sizeButtonLayout.setLayoutParams(ll);
			colourButtonLayout.setLayoutParams(ll2);
			sizeButtonLayout.setSelected(false);
			colourButtonLayout.setSelected(true);

			currentTextStyleMode = CurrentTextStyleMode.COLOUR;

		} else {
			resetStyleBarDisplayState();
		}
	}

	/**
	 * Closes the options bar and returns both tab buttons to unselected grey, wrap-content size
	 * and the same 6.67dp left margin.
	 */
	private void resetStyleBarDisplayState() {
		textEditOptionsBar.setVisibility(View.GONE);
		currentTextStyleMode = CurrentTextStyleMode.NONE;
		LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		ll.leftMargin = TemplateUtils.convertDpToPx(this, "6.67dp");
		LinearLayout.LayoutParams ll2 = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		ll2.leftMargin = TemplateUtils.convertDpToPx(this, "6.67dp");
		sizeButtonLayout.setLayoutParams(ll);
		colourButtonLayout.setLayoutParams(ll2);
		sizeButtonLayout.setSelected(false);
		colourButtonLayout.setSelected(false);
		sizeButtonText.setTextColor(0xFF626262);
		colourButtonText.setTextColor(0xFF626262);
	}

	/**
	 * Toggles the style bar like onClickColourButton, then syncs the bold button and marks the
	 * size button that matches the size last applied to this text in the editing model.
	 */
	@SuppressWarnings("unused")
	public void onClickStyleButton(View view) {

		if (!CurrentTextStyleMode.STYLE.equals(currentTextStyleMode)) {
			textEditOptionsBar.setVisibility(View.VISIBLE);
			textEditColourOptionsBar.setVisibility(View.GONE);
			textEditStyleOptionsBar.setVisibility(View.VISIBLE);
			sizeButtonText.setTextColor(Color.WHITE);
			colourButtonText.setTextColor(0xFF626262);
			LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.FILL_PARENT);
			ll.leftMargin = TemplateUtils.convertDpToPx(this, "6.67dp");
			LinearLayout.LayoutParams ll2 = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			ll2.leftMargin = TemplateUtils.convertDpToPx(this, "6.67dp");
			sizeButtonLayout.setLayoutParams(ll);
			colourButtonLayout.setLayoutParams(ll2);
			sizeButtonLayout.setSelected(true);
			colourButtonLayout.setSelected(false);
			checkBoldButtonUsability();
			ViewModel viewInfo = templateEditingModel.findViewModelByViewId(getCurrentEditingText().getId());
			drawFontSizeUsageStatus(viewInfo.getAppliedFontSize());
			currentTextStyleMode = CurrentTextStyleMode.STYLE;
		} else {
			resetStyleBarDisplayState();
		}

	}

	/**
	 * Toggles only between the two platform default typefaces; a custom font is left unchanged,
	 * and checkBoldButtonUsability disables the button for it.
	 */
	@SuppressWarnings("unused")
	public void onClickBoldButton(View view) {
		if (Typeface.DEFAULT.equals(getCurrentEditingText().getTypeface())) {
			getCurrentEditingText().setTypeface(Typeface.DEFAULT_BOLD);
		} else if (Typeface.DEFAULT_BOLD.equals(getCurrentEditingText().getTypeface())) {
			getCurrentEditingText().setTypeface(Typeface.DEFAULT);
		}
	}

	/**
	 * The size comes from the tapped button's tag set in onCreate. The text gets explicit layout
	 * params with its current width, height, top and left, so the new size does not resize or move
	 * its box. The editing model stores the preset, while the output model stores it scaled by
	 * VERTICAL_REAL_SIZE_RATIO: "15.0sp" becomes about 21.1 followed by "sp".
	 */
	@SuppressWarnings("unused")
	public void onClickSizeButton(View view) {

		String fontSize = (String) view.getTag();
		drawFontSizeUsageStatus(fontSize);

		int origWidth = getCurrentEditingText().getWidth();
		int origHeight = getCurrentEditingText().getHeight();

		RelativeLayout.LayoutParams newLayoutConstraints = new RelativeLayout.LayoutParams(origWidth, origHeight);
		newLayoutConstraints.topMargin = getCurrentEditingText().getTop();
		newLayoutConstraints.leftMargin = getCurrentEditingText().getLeft();
		newLayoutConstraints.rightMargin = getCurrentEditingText().getLeft();
		getCurrentEditingText().setTextSize(TemplateUtils.convertSpStrToSp(fontSize));
		getCurrentEditingText().setLayoutParams(newLayoutConstraints);

		ViewModel viewInfo = templateEditingModel.findViewModelByViewId(getCurrentEditingText().getId());
		viewInfo.setAppliedFontSize(fontSize);

		ViewModel publishingViewInfo = templatePublishingModel.findViewModelByViewId(getCurrentEditingText().getId());
		publishingViewInfo.setAppliedFontSize(
				TemplateUtils.convertSpStrToSp(fontSize) * VERTICAL_REAL_SIZE_RATIO + "sp");

	}

	/**
	 * Switches the focused text to the default font, then refreshes the bold button and the font
	 * buttons, which both read the new typeface.
	 */
	@SuppressWarnings("unused")
	public void onClickDefaultFontButton(View view) {
		getCurrentEditingText().setTypeface(FontLoader.loadFont(this, FontLoader.FontType.DEFAULT));
		checkBoldButtonUsability();
		drawTypeFaceUsageStatus();
	}

	/**
	 * Loads the template's own font, named in the focused text's editing model.
	 */
	@SuppressWarnings("unused")
	public void onClickCustomFontButton(View view) {
		ViewModel viewModel = templateEditingModel.findViewModelByViewId(getCurrentEditingText().getId());
		getCurrentEditingText().setTypeface(FontLoader.loadFont(this, FontLoader.FontType.fromName(viewModel.getFontName())));

		checkBoldButtonUsability();
		drawTypeFaceUsageStatus();
	}

	/**
	 * Flags the focused text as modified before focus moves; the focus-loss handler that
	 * removeFocusOnAnyEditingText triggers then recomputes the flag from whether the text is
	 * empty. The keyboard is hidden using the window token of whichever view now has focus.
	 */
	@SuppressWarnings("unused")
	public void onClickDoneButton(View view) {
		BackButtonHandlableEditText editText = getCurrentEditingText();
		if (!"".equals(editText.getText())) {
			editableTextModifiedFlags.put(editText, true);
		}
		removeFocusOnAnyEditingText();

		InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	}

	/**
	 * Flips the shared filter setting and applies it to every picture the user has replaced;
	 * pictures in sample state keep theirs. The button label follows the new value.
	 */
	@SuppressWarnings("unused")
	public void onClickFilterOnOffButton(View view) {
		enableFilter = !enableFilter;
		FilterOnOffButton filterBtn = FilterOnOffButton.class.cast(view);

		int size = changablePictures.size();

		for (int i = 0; i < size; i++) {
			PictureView pv = changablePictures.get(i);
			if (!pv.isSampleState()) {
				pv.setEnableFilter(enableFilter);
			}
		}

		if (enableFilter) {
			filterBtn.setText(R.string.make_card_filter_on);
		} else {
			filterBtn.setText(R.string.make_card_filter_off);
		}

	}

	/**
	 * Renders the card on a worker thread. applyToExtraDirect runs first, on the UI thread, with
	 * the on-screen root and the output view, so the worker reads an output view that already
	 * holds the on-screen state. Nothing is rendered when the output model was never built.
	 */
	@SuppressWarnings("unused")
	public void onClickPostingButton(View view) {
		removeFocusOnAnyEditingText();

		if (progress != null) {
			progress.show();
		}

		if (templatePublishingModel != null) {

			templatePublishingModel.applyToExtraDirect(findViewById(templateRootViewId), templatePublishingView);

			Thread t = new Thread(new Runnable() {

				@Override
				public void run() {
					System.gc();

					// Sample pictures whose model does not allow the default image are emptied in
					// the output; every other picture is scaled by the two ratios and has its
					// filter applied.
					for (ViewModel vm : templatePublishingModel.getEditableImageViewModelList()) {

						PictureView pv = PictureView.class.cast(ViewUtils.findViewById(templatePublishingView,
								vm.getId()));
						if (pv.isSampleState() && !vm.getEnableUsingDefaultImage()) {
							pv.setPicture(null, true);
						} else {
							pv.multipleAdjustment(HORIZONTAL_REAL_SIZE_RATIO, VERTICAL_REAL_SIZE_RATIO, 1f);
							pv.applyFilter();
						}
					}

					// Modified flags are read from the on-screen texts, looked up by the model id
					// both views share; unmodified texts are blanked in the output so the
					// template's default wording is not rendered.
					for (ViewModel vm : templatePublishingModel.getTextViewModelList()) {
						BackButtonHandlableEditText editTextInScreen = BackButtonHandlableEditText.class.cast(ViewUtils
								.findViewById(findViewById(templateRootViewId), vm.getId()));
						BackButtonHandlableEditText editTextToPublish = BackButtonHandlableEditText.class.cast(ViewUtils
								.findViewById(templatePublishingView, vm.getId()));

						boolean modified = editableTextModifiedFlags.get(editTextInScreen);

						if (!modified) {
							editTextToPublish.setText("");
						}
					}

					// The wrapper was laid out to the fixed output size in
					// makeTemplatePublishingView.
					Bitmap bitmap = templatePublishingViewWrapper.makeBitmap(Bitmap.Config.ARGB_8888);

					// When this activity was invoked by another app, the card is handed back as a
					// file URI with RESULT_OK (RESULT_CANCELED if it could not be written). Otherwise
					// it is saved privately and passed on to PostingActivity.
					if (driverStatus.isInvocationFromOther()) {

						// written stays false if opening or compressing fails, and the caller then
						// receives RESULT_CANCELED with the same file URI.
						FileOutputStream fos = null;
						boolean written = false;
						try {
							fos = new FileOutputStream(TEMP_FILE_FOR_EXCHANGE);
							written = bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
							ResourceUtils.closeQuietly(fos);
							fos.close();
						} catch (IOException e) {
							ResourceUtils.closeQuietly(fos);
							e.printStackTrace();
						}

						Intent intent = new Intent();
						intent.setType("image/png");
						intent.setData(new Uri.Builder().scheme("file").path(TEMP_FILE_FOR_EXCHANGE.getAbsolutePath())
								.build());
						setResult(written ? RESULT_OK : RESULT_CANCELED, intent);
						finish();
					} else {
						// In-app flow: the PNG goes to private storage, and its file name, the
						// card id and the template's watermark colour and position are passed to
						// PostingActivity; on a failed write nothing is started and
						// saveBitmapToInternalStorage shows its alert.
						String filePath = saveBitmapToInternalStorage(bitmap, Bitmap.CompressFormat.PNG, 100);
						bitmap.recycle();

						// post new activity, once the image is written
						if (filePath != null) {
							Intent intent = new Intent(CardMakingActivity.this, PostingActivity.class);
							intent.putExtra(PostingActivity.INTERNAL_TEMP_IMAGE_FILE_NAME, filePath);
							intent.putExtra(PostingActivity.CARD_ID, previewModel.getId());
							intent.putExtra(TemplateModel.WATERMARK_COLOUR, templateEditingModel.getWatermarkColour());
							intent.putExtra(TemplateModel.WATERMARK_X, templateEditingModel.getWatermarkX());
							intent.putExtra(TemplateModel.WATERMARK_Y, templateEditingModel.getWatermarkY());
							startActivity(intent);
						}
					}

					// Cleared in both flows, so a back press after posting no longer prompts.
					modifedCardAndNotSaved = false;

					if (progress != null) {
						progress.cancel();
					}
				}
			});

			t.start();

		}
	}

	/**
	 * The tapped item's colour string is its tag, parsed by Color.parseColor, which throws for
	 * strings it cannot read; the adapter then marks the selected position.
	 */
	private AdapterView.OnItemClickListener colourItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
			EditText targetEditText = getCurrentEditingText();
			String colourStr = view.findViewById(R.id.colourItem).getTag().toString();
			targetEditText.setTextColor(Color.parseColor(colourStr));

			colourItemsAdapter.setSelectedItemPosition(position);
		}
	};

	/**
	 * Bold is offered only for the two platform default typefaces; the button shows selected while
	 * the regular DEFAULT face is in use and unselected for DEFAULT_BOLD.
	 */
	private void checkBoldButtonUsability() {
		if (Typeface.DEFAULT.equals(getCurrentEditingText().getTypeface())
				|| Typeface.DEFAULT_BOLD.equals(getCurrentEditingText().getTypeface())) {
			boldButton.setEnabled(true);
			if (Typeface.DEFAULT.equals(getCurrentEditingText().getTypeface())) {
				boldButton.setSelected(true);
			} else {
				boldButton.setSelected(false);
			}
		} else {
			boldButton.setEnabled(false);
		}
	}

	/**
	 * Highlights each button, and its parent layout, whose preset equals the given size; the
	 * parsed sp values are compared, not the strings.
	 */
	private void drawFontSizeUsageStatus(final String usingFontSize) {
		for (View button : fontSizeButtons) {
			final String fontSizeInButton = (String) button.getTag();
			button.setSelected(TemplateUtils.convertSpStrToSp(fontSizeInButton) == TemplateUtils
					.convertSpStrToSp(usingFontSize));
			LinearLayout parentView = LinearLayout.class.cast(button.getParent());

			if (TemplateUtils.convertSpStrToSp(fontSizeInButton) == TemplateUtils.convertSpStrToSp(usingFontSize)) {
				parentView.setBackgroundResource(R.drawable.size_on);
			} else {
				parentView.setBackgroundDrawable(null);
			}

		}

	}

	/**
	 * The default-font button turns white for either platform default face; otherwise the
	 * custom-font button does.
	 */
	private void drawTypeFaceUsageStatus() {
		if (Typeface.DEFAULT.equals(getCurrentEditingText().getTypeface())
				|| Typeface.DEFAULT_BOLD.equals(getCurrentEditingText().getTypeface())) {
			defaultFontButton.setTextColor(Color.WHITE);
			customFontButton.setTextColor(0xFF909090);

		} else {
			defaultFontButton.setTextColor(0xFF909090);
			customFontButton.setTextColor(Color.WHITE);
		}
	}

	/**
	 * A result can arrive while the unpack task is still running, for instance when the activity
	 * was recreated while the picker was open. changablePictures is filled only when that task
	 * completes, so a helper task polls every 10 ms off the UI thread and handles the result in
	 * onPostExecute once loading ends.
	 */
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		if (AsyncTask403.Status.RUNNING.equals(zipInflateTask.getStatus())) {
			new AsyncTask403<Void, Void, Void>() {

				@Override
				protected Void doInBackground(Void... params) {
					while (AsyncTask403.Status.RUNNING.equals(zipInflateTask.getStatus())) {
						SystemClock.sleep(10);
					}

					return null;
				}

				@Override
				protected void onPostExecute(Void result) {
					onActivityResultInternal(requestCode, resultCode, data);

				}

			}.executeOnExecutor(AsyncTask403.SERIAL_EXECUTOR);
		} else {
			onActivityResultInternal(requestCode, resultCode, data);
		}

	}

	private void onActivityResultInternal(final int requestCode, final int resultCode, final Intent data) {
		// A cancelled or failed pick is ignored, and the current picture stays.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
				case REQUEST_CODE_ALBUM: {
					onActivityResultFromAlbum(data);
					break;
				}
				case REQUEST_CODE_CAMERA: {
					onActivityResultFromCamera();
					break;
				}
				default: {
					Logger.e("Undefined request code " + requestCode + ", ignoring.");
					break;
				}
			}
		}
	}

	private void onActivityResultFromAlbum(final Intent data) {
		// The target picture and every output picture release their images before the new bitmap
		// is read.
		releasePictureViewsRes(lastRequestedChangablePictureIndex);

		// A URI that cannot be resolved to a file path produces an error alert instead of a
		// picture.
		String filePath = ImageUtils.imageUriToFilePath(data.getData());
		if (filePath != null) {
			Bitmap bitmap = ImageUtils.readBitmapFromFilePath(filePath, MAX_PIXEL_SIZE_OF_USER_IMAGE);
			int orientation = ImageUtils.getExifOrientation(filePath);

			// A non-zero EXIF orientation is applied as a rotation before the image is used.
			if (orientation != 0) {
				Logger.d("Rotating given image to " + orientation + " degrees");
				bitmap = ImageUtils.rotate(bitmap, orientation);
			}

			applyPictureFromUser(bitmap);

		} else {
			showAlertDialog(R.string.err_msg_corrupted_image_file);
		}
	}

	private void onActivityResultFromCamera() {
		releasePictureViewsRes(lastRequestedChangablePictureIndex);

		// Reads back the file the camera wrote; no EXIF rotation is applied on this path.
		Bitmap bitmap = ImageUtils.readBitmapFromFilePath(TEMP_FILE_FOR_CAMERA.getAbsolutePath(),
				MAX_PIXEL_SIZE_OF_USER_IMAGE);
		applyPictureFromUser(bitmap);
	}

	/**
	 * Undims the target slot and sets the bitmap, enables the filter button when the picture has a
	 * filter (id 0 or above), draws its rectangle, turns its filter on and refreshes the bars and
	 * camera buttons.
	 */
	private void applyPictureFromUser(Bitmap bitmap) {
		PictureView pictureView = changablePictures.get(lastRequestedChangablePictureIndex);
		pictureView.enableDim(false);

		pictureView.setPicture(bitmap, false);

		if (pictureView.getFilterId() >= 0) {
			FilterOnOffButton filterBtn = (FilterOnOffButton) findViewById(R.id.filter_btn);
			filterBtn.setEnabled(true);
		}

		imageRectDrwingView.drawRect(pictureView);

		pictureView.setEnableFilter(true);

		adjustUIStatus();
	}

	/**
	 * Returns the fixed file name, not a path, or null when writing failed; the alert is then shown
	 * on the UI thread, as this runs on the posting worker. MODE_PRIVATE overwrites the previous
	 * posting image each time.
	 */
	private String saveBitmapToInternalStorage(Bitmap bitmap, Bitmap.CompressFormat format, int quality) {
		try {
			FileOutputStream fos = openFileOutput(TEMP_FILE_FOR_POSTING, Context.MODE_PRIVATE);
			boolean written = bitmap.compress(format, quality, fos);
			ResourceUtils.closeQuietly(fos);
			fos.close();
			if (!written) {
				throw new IOException("The posting image was not written");
			}
		} catch (IOException e) {
			e.printStackTrace();
			runOnUiThread(new Runnable() {
				public void run() {
					new AlertDialog.Builder(CardMakingActivity.this).setTitle(R.string.alert).setMessage(R.string.noSpace)
							.setNeutralButton(R.string.close, null).show();
				}
			});
			return null;
		}

		return TEMP_FILE_FOR_POSTING;
	}

	/**
	 * Applies saved picture and text state to the views just built; without a bundle nothing
	 * happens, and a failed read shows a memory alert.
	 */
	private void restoreState() {
		if (savedInstanceState != null) {
			try {
				CardEditStatusSerializer.deSerialisePictureViews(savedInstanceState.getByteArray(STATE_PICTURE_VIEW),
						changablePictures);
				CardEditStatusSerializer.deserialiseEditTexts(savedInstanceState.getByteArray(STATE_EDIT_VIEW),
						editableTexts);
			} catch (IOException e) {
				showAlertDialog(R.string.err_msg_insufficient_memory);
			}
		}

	}

	/**
	 * Clones the editing model, marks the clone for publishing, scales it by the two ratios and
	 * inflates it into a second view that is not added to the screen here. The view is wrapped in
	 * a VirtualLinearLayout and laid out explicitly at HORIZONTAL_REAL_SIZE by VERTICAL_REAL_SIZE.
	 * If cloning is unsupported, the exception is only logged and the output model remains unset.
	 */
	private void makeTemplatePublishingView(final TemplateContext templateContext, final TemplateModel templateModel) {
		try {
			templatePublishingModel = (TemplateModel) templateModel.clone();
			templatePublishingModel.setForPublishing(true);
			templatePublishingModel.multiple(HORIZONTAL_REAL_SIZE_RATIO, VERTICAL_REAL_SIZE_RATIO);
			templatePublishingView = TemplateInflater.inflate(this, templateContext, templatePublishingModel);

			int width = TemplateUtils.convertDpToPx(this, templatePublishingModel.getViewModel().getWidth());
			int height = TemplateUtils.convertDpToPx(this, templatePublishingModel.getViewModel().getHeight());
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height);
			templatePublishingView.setLayoutParams(params);

			templatePublishingViewWrapper
					= VirtualLinearLayout.class.cast(LayoutInflater.from(this).inflate(
							R.layout.layout_virtual_linear_layout, null));
			templatePublishingViewWrapper.addView(templatePublishingView);

			templatePublishingViewWrapper.forceLayout(
					0,
					0,
					TemplateUtils.convertDpToPx(this, HORIZONTAL_REAL_SIZE),
					TemplateUtils.convertDpToPx(this, VERTICAL_REAL_SIZE));

		} catch (CloneNotSupportedException e) {
			Logger.d(e.toString());
		}
	}

	/**
	 * Runs before a new user image is loaded: releases the chosen on-screen picture and every
	 * editable picture in the output view.
	 */
	private void releasePictureViewsRes(int index) {
		if (changablePictures != null) {
			PictureView pv = changablePictures.get(index);
			pv.release();
		}

		if (templatePublishingModel != null) {
			if (templatePublishingView != null) {
				for (ViewModel vm : templatePublishingModel.getEditableImageViewModelList()) {
					PictureView pv = PictureView.class.cast(templatePublishingView.findViewById(vm.getId()));
					pv.release();
				}
			}
		}

	}
}
