/*
 * Shows a finished card image that arrives as an internal temp file, optionally with a "@LINE"
 * watermark on top, and lets the user share it. Sharing goes either to the fixed LINE_CLASS
 * activity or through any app accepting an image/png ACTION_SEND. Before sharing, the image is
 * written to a LineCard folder on external storage and handed to the media scanner, and its Uri is
 * kept in lastSaveFileUri for the share intent. isAlreadySaved is set only when a scan completes;
 * after that, later shares reuse the file. progressDialog is shared by both save paths and is
 * dismissed by the scanner callbacks or on a failed save.
 */
package jp.quatenex.linecard.android.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import jp.quatenex.android.commons.nstat.NstatFactory;
import jp.quatenex.linecard.android.CardApplication;
import jp.quatenex.linecard.android.R;
import jp.quatenex.linecard.android.template.TemplateModel;
import jp.quatenex.linecard.android.util.ImageUtils;
import jp.quatenex.linecard.android.util.Logger;
import jp.quatenex.linecard.android.util.ResourceUtils;
import jp.quatenex.linecard.android.util.TemplateUtils;
import jp.quatenex.linecard.android.util.ViewUtils;

public class PostingActivity extends AbstractBaseActivity {

    private static final String TAG = "PostingActivity";

    public static final String EXTRA_CARD_IMAGE = "cardImage";
    public static final String CARD_ID = "cardId";
    /**
     * Name of a file in the app's internal storage, read with openFileInput.
     */
    public static final String INTERNAL_TEMP_IMAGE_FILE_NAME = "internalImageFileName";

    /**
     * Folder under the external storage root where shared images are written.
     */
    private static final String SAVE_PATH = "/LineCard/";
    private static final String LINE = "jp.quatenex.line.android";
    private static final String LINE_CLASS = "jp.quatenex.line.android.activity.selectchat.SelectChatActivity";

    /**
     * Group and item codes that collectUsageInfo sends to NstatFactory.click together with the
     * card id.
     */
    private static final String NSTAT_CODE_GROUP_CARDSEND = "cae";
    private static final String NSTAT_CODE_ITEM_CARDSEND = "linecardsend";

    private RelativeLayout finalImageLayout;
    private ImageView finalImage;

    /**
     * Watermark settings arrive as strings; X and Y are converted by TemplateUtils.convertDpToPx
     * into left and top margins.
     */
    private String watermarkColour;
    private String watermarkX;
    private String watermarkY;
    private TextView watermarkView;

    /**
     * Kept in a field so the scanner callbacks can reach it and onDestroy can disconnect an
     * unfinished scan.
     */
    private MediaScannerConnection mediaScannerConnection;

    private ProgressDialog progressDialog;
    /**
     * Uri of the most recent successful save. startSharing sends it as EXTRA_STREAM, and
     * prepareSharing shares only when it is set.
     */
    private Uri lastSaveFileUri;
    private File filePathShareToOther;

    /**
     * Becomes true only in onScanCompleted; both share paths then skip saving and reuse
     * lastSaveFileUri.
     */
    private boolean isAlreadySaved;

    /*
     * line 에서 multi-message 예외처리를 위해 Alert 메시지 보여주었는지 유무를 저장하는
     * 데 사용되는 SharedPreferences key 값
     */
    private static final String SHOWN_LINE_MULTI_MESSAGE_WARNING = "shown_line_multi_message_warning";

    /*
     *** Life cycle methods ***********************************************************************
     */

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.screen_posting);
        // get data for create watermark
        watermarkColour = getIntent().getStringExtra(TemplateModel.WATERMARK_COLOUR);
        watermarkX = getIntent().getStringExtra(TemplateModel.WATERMARK_X);
        watermarkY = getIntent().getStringExtra(TemplateModel.WATERMARK_Y);

        Bitmap finalBitmapImage = loadBitmapFromTempFile();

        finalImageLayout = (RelativeLayout) ViewUtils.findViewById(this, R.id.finalImageLayout);
        finalImage = (ImageView) ViewUtils.findViewById(this, R.id.finalImage);

        finalImage.setImageBitmap(finalBitmapImage);

        // An empty colour string means no watermark is drawn.
        if (!"".equals(watermarkColour)) {
            watermarkView = new TextView(this);
            RelativeLayout.LayoutParams watermarkLayoutConstraint = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            float density = CardApplication.getInstance().getResources()
                    .getDisplayMetrics().density;
            // setTextSize takes sp, so dividing by density keeps the pixel size fixed: at density
            // 2.0 this gives 8.25 sp, which is 16.5 px when the scaled density equals density.
            float fontSize = (float) 16.50 / density; // size here is real value
            // Places the watermark's top-left corner at (watermarkX, watermarkY) inside
            // finalImageLayout, above the image.
            watermarkLayoutConstraint.setMargins(
                    TemplateUtils.convertDpToPx(this, watermarkX),
                    TemplateUtils.convertDpToPx(this, watermarkY), 0, 0);
            watermarkView.setTextSize(fontSize);
            watermarkView.setLayoutParams(watermarkLayoutConstraint);
            watermarkView.setText("@LINE");
            watermarkView.setTextColor(Color.parseColor(watermarkColour));
            finalImageLayout.addView(watermarkView);
        }

    }

    @Override
    protected void onDestroy() {
        // Disconnects a scan still in progress, so the connection does not outlive the activity.
        if (mediaScannerConnection != null) {
            mediaScannerConnection.disconnect();
        }
        // Drops the bitmap from the view before the base class unbinds views.
        if (finalImage != null) {
            finalImage.setImageBitmap(null);
            finalImage = null;
        }
        super.onDestroy();
    }

    /*
     *** Event handler methods ********************************************************************
     */

    public void onClickBack(View v) {
        finish();
    }

    public void onClickHome(View v) {
        // Warns before leaving while the card is unsaved; choosing go leaves anyway.
        if (!isAlreadySaved) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.alert)
                    .setMessage(R.string.goHomeWhenImageDidNotSaved)
                    .setPositiveButton(R.string.go,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                        int which) {
                                    goHome();
                                }
                            }).setNegativeButton(R.string.cancel, null).show();

        } else {
            goHome();
        }

    }

    public void onClickShareToLine(View v) {
        // Usage is logged before saving, so it is counted even if the save or the share fails
        // later.
        collectUsageInfo();
        ComponentName componentName = new ComponentName(LINE, LINE_CLASS);
        prepareSharing(componentName);
    }

    public void onClickShareToOther(View v) {
        // onPreExecute snapshots the layout on the UI thread, doInBackground writes it to storage,
        // and onPostExecute starts the scan and a share intent with no fixed component.
        AsyncTask<Void, Void, Boolean> saveTask = new AsyncTask<Void, Void, Boolean>() {

            private Bitmap finalImage;

            @Override
            protected void onPreExecute() {
                if (!isAlreadySaved) {
                    progressDialog = new ProgressDialog(PostingActivity.this);
                    progressDialog.setMessage(getText(R.string.saving));
                    progressDialog.show();
                    // The snapshot includes the watermark TextView; prepareSharing instead writes
                    // the raw temp bytes.
                    finalImage = ImageUtils
                            .getBitmapFromView(finalImageLayout);
                }
            }

            @Override
            protected Boolean doInBackground(Void... arg0) {
                if (!isAlreadySaved) {
                    collectUsageInfo();
                    // The current time in milliseconds keeps names unique, as in
                    // card_save_<millis>.png.
                    filePathShareToOther = saveBitmapToFile(finalImage,
                            "card_save_" + System.currentTimeMillis() + ".png");
                    // Null means no mounted storage or a failed write, and is reported to
                    // onPostExecute as false.
                    return filePathShareToOther != null ? true : false;
                } else {
                    return true;
                }
            }

            @Override
            protected void onPostExecute(Boolean result) {
                progressDialog.dismiss();
                if (!result) {
                    new AlertDialog.Builder(PostingActivity.this)
                            .setTitle(R.string.alert)
                            .setMessage(R.string.noSpace)
                            .setNeutralButton(R.string.close, null).show();
                } else {
                    // Sharing starts at once without waiting for the scan; the scan later sets
                    // isAlreadySaved and dismisses the progress dialog.
                    startScan(filePathShareToOther);
                    startSharing(null);
                }
            }

        };

        saveTask.execute();
    }

    private void collectUsageInfo() {
        String cardId = getIntent().getStringExtra(CARD_ID);
        Logger.d("Sending usage event of " + cardId);
        NstatFactory.click(NSTAT_CODE_GROUP_CARDSEND, NSTAT_CODE_ITEM_CARDSEND,
                cardId);
    }

    /**
     * Returns whether the warning was shown before. The first call records it as shown, so only
     * that call returns false; commit writes it synchronously.
     */
    private boolean getAndCheckShownLineMultiMessageWarning() {
        final SharedPreferences pref = CardApplication.getInstance()
                .getSharedPreferences(CardApplication.SHARED_PREF_SHOWN_LINE_MULTI_MESSAGE_WARNING,
                        Context.MODE_PRIVATE);
        boolean shown = pref.getBoolean(SHOWN_LINE_MULTI_MESSAGE_WARNING,
                false);

        if (!shown) {
            final SharedPreferences.Editor editor = pref.edit();
            editor.putBoolean(SHOWN_LINE_MULTI_MESSAGE_WARNING, true);
            editor.commit();
        }

        return shown;
    }

    /*
     *** Util methods *****************************************************************************
     */

    private void goHome() {
        Intent i = new Intent(this, TemplateListActivity.class);
        // CLEAR_TOP brings an existing TemplateListActivity forward and closes the activities
        // above it, this one included.
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
    }

    private Bitmap loadBitmapFromTempFile() {
        byte[] bytes = loadImageBytesFromTempFile();
        Bitmap finalBitmapImage = BitmapFactory.decodeByteArray(bytes, 0,
                bytes.length);
        return finalBitmapImage;
    }

    /**
     * Reads the whole file in 1 KB chunks; any exception is printed, and the method then returns
     * null.
     */
    private byte[] loadImageBytesFromTempFile() {
        String filePath = getIntent().getStringExtra(
                INTERNAL_TEMP_IMAGE_FILE_NAME);
        FileInputStream fis = null;
        byte[] bytes = null;
        try {
            fis = openFileInput(filePath);
            byte[] buffer = new byte[1024];
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            while (true) {
                int len = fis.read(buffer);
                if (len == -1) {
                    break;
                }
                bos.write(buffer, 0, len);
            }
            bytes = bos.toByteArray();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            ResourceUtils.closeQuietly(fis);
        }
        return bytes;
    }

    /**
     * Passing a null bitmap makes the two-argument version copy the temp file bytes unchanged.
     */
    private File saveBitmapToFile(String fileName) {
        return saveBitmapToFile(null, fileName);
    }

    private File saveBitmapToFile(Bitmap bitmap, String fileName) {

        File file;

        // The toast goes through runOnUiThread because this method also runs from doInBackground.
        if (!Environment.MEDIA_MOUNTED
                .equals(Environment.getExternalStorageState())) {
            // may be sdcard is not exist or read-only
            runOnUiThread(new Runnable() {
                public void run() {
                    Toast.makeText(PostingActivity.this, getText(R.string.noSdcard), Toast.LENGTH_SHORT)
                            .show();
                }
            });
            file = null;

        } else {
            String rootPath = Environment.getExternalStorageDirectory()
                    .getAbsolutePath();
            File dir = new File(rootPath + SAVE_PATH);
            if (!dir.exists()) {
                dir.mkdir();
            }
            file = new File(rootPath + SAVE_PATH + fileName);
            FileOutputStream outputStream = null;
            try {
                outputStream = new FileOutputStream(file);
            } catch (IOException e) {
                ResourceUtils.closeQuietly(outputStream);
                e.printStackTrace();
                // Opening failed, so no file is returned and lastSaveFileUri keeps its previous
                // value.
                return null;
            }
            if (bitmap == null) {
                try {
                    byte[] bytes = loadImageBytesFromTempFile();
                    outputStream.write(bytes);
                } catch (IOException e) {
                    Log.e(TAG, e.toString());
                    file = null;
                } finally {
                    ResourceUtils.closeQuietly(outputStream);
                }
            } else {
                // PNG is lossless, so the quality value 100 has no effect. The bitmap is recycled
                // right afterwards, so a snapshot is used only once.
                boolean success = bitmap.compress(
                        Bitmap.CompressFormat.PNG, 100, outputStream);
                bitmap.recycle();
                ResourceUtils.closeQuietly(outputStream);
                if (!success) {
                    file = null;
                }
            }
            // Only a successful write updates lastSaveFileUri, which sharing relies on.
            if (file != null) {
                lastSaveFileUri = Uri.fromFile(file);
            }
        }

        return file;

    }

    private void prepareSharing(final ComponentName componentName) {
        // 선택된 application 으로 공유, Intent.SEND 로 날릴 것이기
        // 때문에 sd card 에서 파일을 읽어야 함. writable permission
        // 필요.
        if (!isAlreadySaved) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getText(R.string.saving));
            progressDialog.show();

            // file 로 저장
            File file = filePathShareToOther = saveBitmapToFile("card_save_"
                    + System.currentTimeMillis() + ".png");
            // A null file, from missing storage or a write error, shows the no-space alert and
            // stops here.
            if (file == null) {
                progressDialog.dismiss();
                new AlertDialog.Builder(this)
                        .setTitle(R.string.alert)
                        .setMessage(R.string.noSpace)
                        .setNeutralButton(R.string.close, null).show();
                return;
            }
            startScan(file);
        }

        // When a save exists, sharing goes ahead while the scan started above may still be
        // running.
        if (lastSaveFileUri != null) {

            // Check if installed correctly
            try {
                // getPackageInfo throws when the package is not installed; the catch below turns
                // that into the install prompt.
                PackageInfo pi = getPackageManager().getPackageInfo(LINE, 0);

                // Below versionCode 42 the alert is shown once, and its OK button continues
                // sharing. Later calls go straight to startSharing.
                if (pi.versionCode < 42
                        && !getAndCheckShownLineMultiMessageWarning()) {
                    // 현재 setting 한 버전 이전 것들에서는 multi message 안된다고 alert 창 띄워줌.
                    new AlertDialog.Builder(this)
                            .setTitle(R.string.posting_line_multi_message_alert_title)
                            .setMessage(
                                    R.string.posting_line_multi_message_alert_message)
                            .setPositiveButton(R.string.dialog_button_ok,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(
                                                DialogInterface dialog,
                                                int which) {
                                            try {
                                                startSharing(componentName);
                                            } catch (Exception e) {
                                                Logger.e(e.toString());
                                                showNotInstallLineAlert();
                                            }
                                        }
                                    }).show();
                } else {
                    startSharing(componentName);
                }
            } catch (Exception e) {
                Logger.e(e.toString());
                showNotInstallLineAlert();
            }

        }
    }

    private void showNotInstallLineAlert() {
        // 라인: 설치되어 있지 않다, 인스톨하도록 유도.
        new AlertDialog.Builder(PostingActivity.this)
                .setTitle(R.string.alert)
                .setMessage(R.string.neededLineAppInstall)
                .setPositiveButton(R.string.install,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                // Go to Google play store
                                Uri uri = Uri
                                        .parse("market://details?id=" + LINE);
                                Intent myAppLinkToMarket = new Intent(
                                        Intent.ACTION_VIEW, uri);
                                startActivity(myAppLinkToMarket);
                            }
                        }).setNegativeButton(R.string.cancel, null).show();

    }

    /**
     * Replaces any earlier connection. The scan is requested in onMediaScannerConnected, because
     * scanFile needs a connected scanner.
     */
    private void startScan(final File file) {
        if (mediaScannerConnection != null) {
            mediaScannerConnection.disconnect();
        }
        mediaScannerConnection = new MediaScannerConnection(this,
                new MediaScannerConnection.MediaScannerConnectionClient() {

                    @Override
                    public void onMediaScannerConnected() {
                        try {
                            mediaScannerConnection.scanFile(
                                    file.getAbsolutePath(), "image/png");
                        } catch (IllegalStateException e) {
                            // On failure the dialog is dismissed but isAlreadySaved stays false,
                            // so the next share saves again.
                            Toast.makeText(PostingActivity.this,
                                    R.string.err_msg_unexpected_mediascaner_failure,
                                    Toast.LENGTH_LONG).show();
                            progressDialog.dismiss();
                        }
                    }

                    @Override
                    public void onScanCompleted(String path, Uri uri) {
                        // Clearing the field keeps onDestroy and the next startScan from
                        // disconnecting it again.
                        mediaScannerConnection.disconnect();
                        mediaScannerConnection = null;
                        isAlreadySaved = true;
                        progressDialog.dismiss();
                    }

                });

        mediaScannerConnection.connect();
    }

    private void startSharing(final ComponentName componentName) {

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("image/png");
        shareIntent.putExtra(Intent.EXTRA_STREAM, lastSaveFileUri);

        // Any non-null argument pins the intent to LINE and LINE_CLASS; null leaves the choice of
        // target to the system.
        if (componentName != null) {
            // Line 만 지정하여 보내고자 할 때만
            shareIntent.setComponent(new ComponentName(LINE, LINE_CLASS));
        }

        startActivity(shareIntent);
    }

    @Override
    protected int getMainContainerLayoutId() {
        return R.layout.screen_posting;
    }

}
