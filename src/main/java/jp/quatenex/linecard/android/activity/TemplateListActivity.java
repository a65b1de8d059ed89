/*
 * Shows a grid of card templates with a slide-out category panel, keeps the local caches in step
 * with the server, and opens the card editor when a template is tapped. onCreate builds the
 * sliding layout, records whether another app launched the screen, and fills the category list,
 * title and new-badge total. onResume first seeds cached versions once in the background. It then
 * creates the external cache directories and repopulates both lists. After that it starts the
 * shared TemplatePopulateTask when forced, when the last download is unknown, or when the update
 * interval has passed; the task reports back through onDownloadComplete. Tapping a template either
 * opens CardMakingActivity from cache or starts a package download; when another app launched this
 * screen, the editor's result is passed back to that app.
 */
package jp.quatenex.linecard.android.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import jp.quatenex.android.commons.nstat.EventCollector;
import jp.quatenex.android.commons.nstat.NstatFactory;
import jp.quatenex.common.android.popupnotice.PopupNoticeConfig;
import jp.quatenex.common.android.popupnotice.PopupNoticeManager;
import jp.quatenex.linecard.android.CardApplication;
import jp.quatenex.linecard.android.DriverStatusModel;
import jp.quatenex.linecard.android.PopupNoticeConstant;
import jp.quatenex.linecard.android.R;
import jp.quatenex.linecard.android.adapter.CategoryListAdapter;
import jp.quatenex.linecard.android.adapter.TemplateListAdapter;
import jp.quatenex.linecard.android.async.AsyncTask403;
import jp.quatenex.linecard.android.resources.CardPackageDownloadStatusManager;
import jp.quatenex.linecard.android.resources.CategoryListModel;
import jp.quatenex.linecard.android.resources.CategoryListParser;
import jp.quatenex.linecard.android.resources.CategoryModel;
import jp.quatenex.linecard.android.resources.ResourceConstants;
import jp.quatenex.linecard.android.resources.TemplateListParser;
import jp.quatenex.linecard.android.resources.TemplatePopulateTask;
import jp.quatenex.linecard.android.resources.TemplatePreviewModel;
import jp.quatenex.linecard.android.util.Logger;
import jp.quatenex.linecard.android.util.ResourceUtils;
import jp.quatenex.linecard.android.util.ViewUtils;
import jp.quatenex.linecard.android.view.SlidingFrameLayout;

/**
 * Registers itself as the download-complete listener of the shared TemplatePopulateTask each time
 * it dispatches that task, so repopulation results arrive through onDownloadComplete.
 */
public class TemplateListActivity extends AbstractBaseActivity implements TemplatePopulateTask.OnDownloadCompleteListener {

    /**
     * Group and item codes sent to NstatFactory.click together with the template id when a
     * template is opened for editing.
     */
    private static final String NSTAT_CODE_GROUP_CARDSELECT = "cas";
    private static final String NSTAT_CODE_ITEM_CARDSELECT = "cardselect";

    /**
     * 首次运行时的缓存初始化(设置默认版本信息)是否已完成的Key值
     * **/
    public static final String KEY_STRING_RUN_ONCE = "runOnce";

    /**主画面Root布局*/
    private SlidingFrameLayout rootLayout;
    /**List画面布局*/
    private LinearLayout templateListScreen;
    /**Category画面布局*/
    private RelativeLayout categoryListScreen;
    /**List画面Title显示用Text控件*/
    private TextView templateListScreentTitle;
    /**List画面的GridView控件*/
    private GridView templateGridView;
    /**在画面左上实现Slide Menu的缩略版按钮*/
    private LinearLayout categoryListButton;
    /**Category画面上显示的List控件*/
    private ListView categoryListView;
    /**显示为New装饰控件(使用在List画面)*/
    private TextView templateListAllItemNewBadge;
    /**List画面Title显示用的ImageView控件*/
    private ImageView templateListScreentAllCardTitle;
    /**List画面加载中使用的ProgressBar控件*/
    private ProgressBar waitingProgressBar;
    /**List画面的强制更新按钮*/
    private View forceRefreshButton;

    /**当前的卡片列表*/
    private List<TemplatePreviewModel> currentPreviewList;
    /**当前的Category列表*/
    private List<CategoryModel> currentCategoryList;
    /**当前的Category*/
    private CategoryModel currentCategory;

    /**用于List画面的Adapter*/
    private TemplateListAdapter gridViewAdapter;
    /**用于Category画面的Adapter*/
    private CategoryListAdapter categoryAdapter;

    /**Dialog:进度条*/
    private Dialog progressDialog;
    /**Driver状态对照*/
    private DriverStatusModel driverStatus;

    /**返回Flag(是否连续2次点击返回键)*/
    private boolean isBackOncePressed;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 统计: App启动事件
        EventCollector.appStart(this, NstatFactory.getSession(), NstatFactory.getEventFactory());
        // 弹出通知的检查
        PopupNoticeManager.checkNotice(this, new PopupNoticeConfig(
                PopupNoticeConstant.POPUP_NOTICE_APP_NAME,
                PopupNoticeConstant.getHostUrl(),
                Locale.getDefault(),
                CardPopupNoticeShowingActivity.class));
        /******************************************************** 处理画面的Root布局  ********************************************************/
        driverStatus = new DriverStatusModel();
        // An intent whose action equals the driver action marks an explicit invocation; otherwise
        // any intent carrying a MIME type marks an implicit one, and the explicit check wins when
        // both apply. These flags feed driverStatus, whose isInvocationFromOther result later
        // decides how back works, whether the editor is started for a result, and whether a
        // missing external cache closes the screen.
        String action = getIntent().getAction();
        String type = getIntent().getType();
        if(DriverStatusModel.INTENT_ACTION_NAME.equals(action)){
            Logger.d("Explicit invocation by intent specification: " + action);
            driverStatus.setExplicitInvocation(true);
        }else if(null != type){
            Logger.d("Implicit invocation by intent specification: " + action);
            driverStatus.setImplicitInvocation(true);
        }

        // List画面与可滑动的Category画面组成的Root布局
        rootLayout = new SlidingFrameLayout(this, R.layout.screen_template_list, R.layout.screen_category_list, 
                new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT),
                new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.MATCH_PARENT));

        // Both screens are looked up under rootLayout rather than through the activity, and every
        // later lookup is scoped to the screen that holds the view.
        templateListScreen = (LinearLayout) ViewUtils.findViewById(rootLayout, R.id.templateListScreenMainContainerLayout);
        categoryListScreen = (RelativeLayout) ViewUtils.findViewById(rootLayout, R.id.categoryListScreenMainContainerLayout);
        templateListScreentTitle = (TextView) ViewUtils.findViewById(templateListScreen, R.id.templateListScreentTitle);
        templateGridView = (GridView) ViewUtils.findViewById(templateListScreen, R.id.templatePreviewGridView);
        categoryListView = (ListView) ViewUtils.findViewById(categoryListScreen, R.id.categoryListView);

        categoryListButton = (LinearLayout) ViewUtils.findViewById(templateListScreen, R.id.categoryListButton);
        templateListAllItemNewBadge = (TextView) ViewUtils.findViewById(templateListScreen, R.id.templateListAllItemNewBadge);
        templateListScreentAllCardTitle = (ImageView) ViewUtils.findViewById(templateListScreen, R.id.templateListScreentAllCardTitle);
        waitingProgressBar = (ProgressBar) ViewUtils.findViewById(templateListScreen, R.id.waitingProgressBar);
        forceRefreshButton = ViewUtils.findViewById(templateListScreen, R.id.forceRefreshButton);
        setContentView(rootLayout);
        // categoryListButton becomes the thumb the sliding layout uses for the category panel.
        rootLayout.setThumb(categoryListButton);

        
        /******************************************************** 初期化各种变数·控件 ********************************************************/
        // 默认为全部卡片类别
        currentCategory = new CategoryModel("all", getString(R.string.all_cards)); 
        // The adapters start empty and are filled only through refreshTemplateList and
        // refreshCategoryList. currentCategory starts as "all", so drawTitle shows the image title
        // on first display.
        gridViewAdapter = new TemplateListAdapter();
        categoryAdapter = new CategoryListAdapter();

        templateGridView.setOnItemClickListener(new PreviewItemListener());
        categoryListView.setOnItemClickListener(new CategoryItemListener());

        isBackOncePressed = false;
        // Runs after driverStatus is set, because the dialog it shows depends on whether another
        // app launched the screen. The three steps below must keep their order:
        // updateTitleNewBadgeCount loops over currentCategoryList, which only updateCategoryList
        // sets, and on that first call a null current list never equals the parsed one.
        checkExternalCacheAvailable();

        // 1. Init category title
        drawTitle();

        // 2. Init category list
        updateCategoryList(false); 

        // 3. Init new badge
        updateTitleNewBadgeCount();

    }

    @Override
    protected void onResume() {

        // The run-once flag lives in the general cache. It reads false, the default when the key
        // is absent, until the version seeding below has finished.
        SharedPreferences cache = CardApplication.getInstance()
                .getSharedPreferences(CardApplication.SHARED_PREF_GENERAL_CACHE, MODE_PRIVATE);
        boolean runMoreThanOnce = cache.getBoolean(KEY_STRING_RUN_ONCE, false);

        // first run: set up the cached versions
        if (!runMoreThanOnce) {
            waitingProgressBar.setVisibility(View.VISIBLE);

            // Seeding runs off the main thread on the serial executor. onResumeInternal is called
            // only from onPostExecute, so the lists are not populated until every parsed item has
            // its cached preview and card package versions set and the flag is committed.
            new AsyncTask403<Void, Void, Void>(){

                @Override
                protected Void doInBackground(Void... params) {
                    Logger.i("RUNNING FIRST-TIME CACHE SETUP HOOK");

                    // obtain the list of all items
                    CategoryModel category = new CategoryModel();
                    category.setCategory("all");

                    TemplateListParser parser = new TemplateListParser(category);
                    // initializes the preview list and update their version info first
                    List<TemplatePreviewModel> items = parser.parse(); 
                    // Records each item's current version as the cached one, so
                    // PreviewItemListener's version check matches for these items and
                    // isCardResourceCached alone decides between opening and downloading.
                    for (TemplatePreviewModel item : items) {
                        Logger.d("Setting default version of: " + item);
                        ResourceUtils.setCachedPreviewImageVersion(item);
                        ResourceUtils.setCachedCardPackageVersion(item);
                    }

                    SharedPreferences cache = CardApplication.getInstance()
                            .getSharedPreferences(CardApplication.SHARED_PREF_GENERAL_CACHE, MODE_PRIVATE);

                    SharedPreferences.Editor edit = cache.edit();
                    // The flag is written only after the loop finishes, so seeding that stops part
                    // way leaves it false and runs again on a later resume.
                    edit.putBoolean(KEY_STRING_RUN_ONCE, true);
                    edit.commit();

                    return null;
                }

                @Override
                protected void onPostExecute(Void result) {
                    onResumeInternal();
                }
                
            }.executeOnExecutor(AsyncTask403.SERIAL_EXECUTOR);
        } else {
            onResumeInternal();
        }

        // Called right away; the background work above finishes later, on the main thread, through
        // onPostExecute.
        super.onResume();
    }

    private void onResumeInternal() {
        // The spinner is shown only for an empty grid; a grid that already has items stays visible
        // while the refresh runs.
        if (gridViewAdapter.getCount() == 0) { 
            waitingProgressBar.setVisibility(View.VISIBLE);
        }

        // create the cache directories on external storage (if available)
        new AsyncTask403<Void, Void, Void>(){

            @Override
            protected Void doInBackground(Void... params) {
                // getExternalCacheDir returns null when external storage is unavailable, and in
                // that case nothing is created.
                File cacheDir = CardApplication.getInstance().getExternalCacheDir();
                if (null != cacheDir) {
                    (new File(cacheDir, ResourceConstants.RESOURCE_PATH_JSON.getPath())).mkdirs();
                    (new File(cacheDir, ResourceConstants.RESOURCE_PATH_IMAGE.getPath())).mkdirs();
                    (new File(cacheDir, ResourceConstants.RESOURCE_PATH_CARD.getPath())).mkdirs();

                    // exclude the image directory from MediaScanner
                    try {
                        // A .nomedia file in the image directory tells the media scanner to skip
                        // it. createNewFile returns false if the file already exists, and an
                        // IOException is only printed.
                        new File(cacheDir + "/" 
                                + ResourceConstants.RESOURCE_PATH_IMAGE.getPath(), ".nomedia").createNewFile();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                // The steps run in order: redraw the grid, prune expired arrival timestamps, then
                // reparse both lists before the download decision.
                waitingProgressBar.setVisibility(View.GONE);
                gridViewAdapter.notifyDataSetChanged();
                updateNewlyArrivedInfo();

                populateList();

                // With exactly one category parsed, a blocking progress dialog is shown. Any
                // dialog kept from an earlier resume is hidden first, so progressDialog holds a
                // single reference. The dialog is hidden again by the asset-only branch, by
                // dispatchDownloaderTask when no download is due, or by onDownloadComplete.
                if (currentCategoryList.size() == 1) {
                    hideDialog(progressDialog); // one left from an earlier resume
                    progressDialog = showProgressDialog(
                            R.string.dialog_message_please_wait_while_downloading_template_list, false);
                }

                // debug mode: use only the resources in assets, no download
                boolean onlyFromAsset = Boolean.parseBoolean(
                        ResourceUtils.getAppConfigProperty(ResourceUtils.RESOURCE_FROM_ASSET_ONLY));
                // Boolean.parseBoolean gives false for null or for any text other than a
                // case-insensitive "true", so only an explicit true skips the download task.
                if (onlyFromAsset) {
                    Logger.d("Skipping downloader task: resource.onlyFromAsset=true in configuration");
                    populateList();
                    hideDialog(progressDialog);
                } else {
                    dispatchDownloaderTask(false);
                }
            }
        }.executeOnExecutor(AsyncTask403.SERIAL_EXECUTOR);
    }

    @Override
    protected void onPause() {
        // Reset so that the double-back exit always needs two presses within one visible session.
        isBackOncePressed = false;

        super.onPause();
    }

    @Override
    public void onBackPressed() {
        // While the category panel is open, back only closes it. With the panel closed, a normal
        // launch needs two presses: the first shows a toast and sets the flag, and the second
        // exits. A launch by another app exits on the first press.
        if(rootLayout.isClosed()){
            if(isBackOncePressed || driverStatus.isInvocationFromOther()){
                super.onBackPressed();
            }else{
                Toast.makeText(CardApplication.getInstance(), R.string.dialog_message_touch_back_again_to_quit, Toast.LENGTH_SHORT).show();
                isBackOncePressed = true;
            }
        }else{
            rootLayout.slideClose();
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(RESULT_OK == resultCode) {
            switch(requestCode){
                // INVOCATION_REQUEST is the request code startEditingActivity uses when this screen
                // was invoked by another app. The result's data URI is passed back to that caller
                // and this activity finishes. Non-OK results leave the list open.
                case DriverStatusModel.INVOCATION_REQUEST:{
                Intent intent = new Intent();
                intent.setData(data.getData());
                setResult(RESULT_OK, intent);
                finish();
                break;
                }
            }
        }
    }

    public void onClickForceRefreshButton(View view){
        // Ignored while the shared populate task is running, so a second tap cannot dispatch it
        // twice. The grid is hidden and the button disabled until onDownloadComplete re-enables
        // it, which it does only when this screen is on top.
        if (!AsyncTask403.Status.RUNNING.equals(TemplatePopulateTask.getInstance().getStatus())) {
            templateGridView.setVisibility(View.GONE);
            waitingProgressBar.setVisibility(View.VISIBLE);
            forceRefreshButton.setClickable(false);
            forceRefreshButton.setEnabled(false);
            // 强制更新
            dispatchDownloaderTask(true);
        }
    }

    private void checkExternalCacheAvailable() {
        // With no external cache, a normal launch only gets a warning. A launch by another app
        // gets a dialog whose OK button finishes the activity.
        if (CardApplication.getInstance().getExternalCacheDir() == null) {
            if (!driverStatus.isInvocationFromOther()) {
                showAlertDialog(R.string.err_msg_info_no_external_cache);
            } else {
                AlertDialog alertDialog = new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(R.string.dialog_title_notice)
                .setMessage(R.string.err_msg_info_no_external_cache_to_share)
                .setPositiveButton(R.string.dialog_button_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .create();
                alertDialog.show();
            }
        }
    }

    private void drawTitle() {
        // "all" is the category id set in onCreate and shows the image title; any other category
        // shows its description as text.
        if(currentCategory.getCategory().equals("all")){
            templateListScreentAllCardTitle.setVisibility(View.VISIBLE);
            templateListScreentTitle.setVisibility(View.GONE);
        }else{
            templateListScreentAllCardTitle.setVisibility(View.GONE);
            templateListScreentTitle.setVisibility(View.VISIBLE);
            templateListScreentTitle.setText(currentCategory.getDescription());
        }
    }

    /** List画面、Category画面的List显示，实行初期化。*/
    private void populateList(){
        updateCategoryList(false);
        updateTemplateList();
    }

    /** 可变更选项,更新List画面的内容(实行初期化) */
    private void updateTemplateList() {
        // Making the grid visible here undoes the hide done by a force refresh. The adapter is
        // rebound only when the parsed list differs, by List.equals, from currentPreviewList; that
        // field is null on the first call, so the first result is always bound.
        templateGridView.setVisibility(View.VISIBLE);
        List<TemplatePreviewModel> previewList = populateTemplateList(currentCategory);
        if(!previewList.equals(currentPreviewList)){
            currentPreviewList = previewList;
            refreshTemplateList(currentPreviewList);
        }
    }

    /** 可变更选项,更新Category画面的内容(实行初期化)。*/
    private void updateCategoryList(boolean isForceUpdate){
        // isForceUpdate rebinds the adapter even when the parsed category list equals the current
        // one.
        CategoryListModel categoryListContainer = populateCategoryList();
        List<CategoryModel> categoryList = categoryListContainer.getCategoryList();

        if(!categoryList.equals(currentCategoryList) || isForceUpdate){
            currentCategoryList = categoryList;
            refreshCategoryList(currentCategoryList);
        }
    }

    /**
     * 更新Title栏New装饰的数据 
     * */
    private void updateTitleNewBadgeCount() {
        // Sums the "<category>_newCount" ints in the card package cache over currentCategoryList,
        // counting 0 for a missing key. With category a at 2 and category b at 3, the badge shows
        // 5; a sum of 0 hides the badge. currentCategoryList must already be set, or the loop
        // throws a NullPointerException.
        int allNewCount = 0;

        SharedPreferences cpkgCache = CardApplication.getInstance()
                .getSharedPreferences(
                        CardApplication.SHARED_PREF_CARD_PACKAGE_CACHE, MODE_PRIVATE);

        for (CategoryModel ctgMdl : currentCategoryList) {
            int newCount = cpkgCache.getInt(ctgMdl.getCategory() + "_newCount", 0);
            allNewCount += newCount;
        }

        if (allNewCount > 0) {
            templateListAllItemNewBadge.setText(String.valueOf(allNewCount));
            templateListAllItemNewBadge.setVisibility(View.VISIBLE);
        } else {
            templateListAllItemNewBadge.setVisibility(View.GONE);
        }

        sendNewBadgeIconWhenSamSung(allNewCount);
    }

    /**
     * 发送Badge数更新的广播(SAMSUNG系统:在App图标上显示Badge)
     * **/
    private void sendNewBadgeIconWhenSamSung(int newBadgeCount) {
        // Broadcasts the total on a badge-count action, along with this activity's package and
        // class name. It is sent on every recount, including when the total is 0.
        Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
        intent.putExtra("badge_count", newBadgeCount);
        intent.putExtra("badge_count_package_name", getComponentName().getPackageName());
        intent.putExtra("badge_count_class_name", getComponentName().getClassName());
        sendBroadcast(intent);
    }

    /**
     * 根据指定类别 返回在此类别内所有表示的Preview列表(List画面数据)
     * @param category 获取表示的卡片类别
     * @return Preview列表
     * */
    private List<TemplatePreviewModel> populateTemplateList(CategoryModel category) {
        // A new parser is created on each call, so every call parses the list again.
        TemplateListParser parser = new TemplateListParser(category);
        List<TemplatePreviewModel> previewList = parser.parse();
        return previewList;
    }

    /**
     * 返回Category List数据
     * **/
    private CategoryListModel populateCategoryList(){
        CategoryListParser parser = new CategoryListParser();
        CategoryListModel categoryListContainer = parser.parse();
        return categoryListContainer;
    }

    /**
     * 卡片List数据更新
     * @param currentPreviewList 经过调查的Preview数据Model列表
     * **/
    private void refreshTemplateList(List<TemplatePreviewModel> currentPreviewList) {
        // Clears the adapter before setting the items, then sets the adapter on the grid again so
        // the GridView rebuilds its rows from the new list.
        gridViewAdapter.clear();
        gridViewAdapter.setItems(currentPreviewList);
        templateGridView.setAdapter(gridViewAdapter);
    }

    /**
     * Category List数据更新
     * @param categoryList 经过调查的Category数据Model列表
     * **/
    private void refreshCategoryList(List<CategoryModel> categoryList) {
        categoryAdapter.clear();
        categoryAdapter.setItems(categoryList);
        categoryListView.setAdapter(categoryAdapter);
    }

    /**
     * 以AsyncTask方式处理卡片列表的获取.
     * @param forceDownload 强制更新
     * */
    private void dispatchDownloaderTask(boolean forceDownload){
        // A forced refresh skips the interval check and dispatches at once.
        if (forceDownload) {
            dispatchPopulateTask();
        } else {
            SharedPreferences cache = getSharedPreferences(CardApplication.SHARED_PREF_GENERAL_CACHE,
                    MODE_PRIVATE);
            long currentTimeStamp = System.currentTimeMillis();
            // resource.interval is read as milliseconds; a missing or non-numeric value makes
            // Long.parseLong throw NumberFormatException.
            long updateInterval = Long.parseLong(ResourceUtils.getAppConfigProperty("resource.interval"));
            Logger.d("UPDATE INTERVAL HAS BEEN SET TO " + updateInterval + " MS");
            long lastDownloadedTimeStamp = cache.getLong(TemplatePopulateTask.KEY_STRING_LAST_TEMPLATE_DOWNLOAD, 0);
            long delta = currentTimeStamp - lastDownloadedTimeStamp;

            // A stored timestamp of 0, which is also the default when none was saved, always
            // triggers a download. Otherwise, with an interval of 3,600,000 and a last download at
            // 1,000,000, a resume at 4,700,000 gives a delta of 3,700,000 and downloads. A resume
            // at 2,000,000 gives 1,000,000, so it only hides the progress dialog and keeps the
            // current lists.
            if (0 == lastDownloadedTimeStamp) {
                Logger.d("Latest update was failed, " +
                        "downloading a new template list");
                dispatchPopulateTask();
            } else if (delta >= updateInterval) {
                Logger.d("Latest update time delta " + delta + " is expired, " +
                        "downloading a new template list");
                dispatchPopulateTask();
            } else {
                hideDialog(progressDialog);
                Logger.d("Latest update time delta " + delta + " is smaller than "
                        + "update interval " + updateInterval);
            }
        }
    }

    /**派遣卡片获取task,IllegalStateException就Warn*/
    private void dispatchPopulateTask(){
        try {
            // The task is a single shared instance. Execution comes before listener registration,
            // so if executeOnExecutor throws IllegalStateException, the catch only logs and this
            // call does not register the listener.
            TemplatePopulateTask.getInstance().executeOnExecutor(AsyncTask403.THREAD_POOL_EXECUTOR, new TemplatePreviewModel[0]);
            TemplatePopulateTask.getInstance().setOnDownloadCompleteListener(this);
            Logger.d("Dispatched a new template populator task");
        } catch (IllegalStateException e) {
            Logger.w("Template populator task cannot dispatched twice");
        }
    }

    /** 删除超过一定期间的新到货时间戳数据*/
    private void updateNewlyArrivedInfo() {
        long currentTimeStamp = System.currentTimeMillis();

        SharedPreferences cache = CardApplication.getInstance()
                .getSharedPreferences(CardApplication.SHARED_PREF_CARD_PACKAGE_CACHE, MODE_PRIVATE);
        SharedPreferences.Editor edit = cache.edit();
        // An entry is removed when its age is strictly greater than expiryTime. For example, with
        // an expiry of 500,000, a timestamp of 400,000 read at 1,000,000 is 600,000 old and is
        // dropped, while one at 600,000 is 400,000 old and is kept.
        long expiryTime = TemplateListParser.newlyArrivedTimestampExpiryDate();

        Map<String, ?> keyValues= cache.getAll();
        for(Map.Entry<String, ?> v : keyValues.entrySet()) {
            // Only Long values count as timestamps; the Integer new counts stored in the same
            // preferences file are left untouched.
            if (v.getValue() instanceof Long) {
                Long timeStamp = (Long) v.getValue();
                if(currentTimeStamp - timeStamp > expiryTime) {
                    edit.remove(v.getKey()); 
                }
            }
        }

        // commit writes synchronously, before the lists are reparsed in onPostExecute.
        edit.commit();
    }

    @Override
    protected int getMainContainerLayoutId() {
        return 0;
    }

    /**
     * 停止下载Card的处理.
     * @param v View(下载状态进行中Image View)
     */
    public void onClickDownloadCancelImageView(View v) {
        // The cancel image carries its grid position as its tag, stored as text; a tag that is not
        // an integer string makes parseInt throw.
        int position = Integer.parseInt(v.getTag().toString());
        TemplatePreviewModel item = gridViewAdapter.getItem(position);
        CardPackageDownloadStatusManager dm = CardPackageDownloadStatusManager.getInstance();
        dm.cancel(item);
        gridViewAdapter.notifyDataSetChanged();
        Toast.makeText(getApplicationContext(), R.string.dowload_cancelled, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onDownloadComplete(TemplatePopulateTask task) {
        // The UI is updated only when this activity is on top; otherwise the lists are reparsed on
        // the next resume through onResumeInternal. The empty-grid toast below is checked in
        // either case.
        if(isCurrentActivityOnTop()){
            Logger.d("Template list is repopulated");
            waitingProgressBar.setVisibility(View.GONE);
            forceRefreshButton.setClickable(true);
            forceRefreshButton.setEnabled(true);
            // sync the preview list model with its preview view
            updateTemplateList();

            hideDialog(progressDialog);
            // Forcing the category rebind and recounting badges shows new counts even when the
            // category list itself is unchanged.
            updateCategoryList(true);
            updateTitleNewBadgeCount();
        }

        if (gridViewAdapter.getCount() == 0) {
            Toast.makeText(getApplicationContext(), R.string.err_msg_error_downloading_bad_net_state, Toast.LENGTH_LONG).show();
        }
    }

    private boolean isCurrentActivityOnTop(){
        // Compares the class name of the top activity with this class's name.
        return ViewUtils.getCurrentTopActivityInfo().getClassName().equals(TemplateListActivity.class.getName());
    }

    /** 保存当前所选Category,滑动画面*/
    private class CategoryItemListener implements AdapterView.OnItemClickListener{

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
            // Clearing depends on whether the row's badge is currently shown: the category's
            // stored count is set to 0, the row badge is hidden, and the title total is recomputed
            // from the cache.
            CategoryListAdapter adapter = (CategoryListAdapter) parent.getAdapter();

            CategoryModel selectedCategory = adapter.getItem(pos);

            TextView categoryItemNewBadge = (TextView) ViewUtils.findViewById(view, R.id.categoryItemNewBadge);
            if (categoryItemNewBadge.isShown()) {
                SharedPreferences cpkgCache = CardApplication.getInstance()
                        .getSharedPreferences(
                                CardApplication.SHARED_PREF_CARD_PACKAGE_CACHE, MODE_PRIVATE);
                SharedPreferences.Editor edit = cpkgCache.edit();
                edit.putInt(selectedCategory.getCategory() + "_newCount", 0);
                edit.commit();

                categoryItemNewBadge.setVisibility(View.GONE);
                updateTitleNewBadgeCount();
            }

            // Choosing the current category again does not reparse. A different category rebinds
            // the grid directly from a fresh parse and redraws the title. The panel is closed in
            // both cases.
            if (!currentCategory.equals(selectedCategory)) {
                currentCategory = selectedCategory;
                refreshTemplateList(populateTemplateList(selectedCategory));
                drawTitle();
            }
            rootLayout.slideClose();
        }
    }

    /** 卡片List点击时的处理(使用缓存或下载)*/
    private class PreviewItemListener implements AdapterView.OnItemClickListener{

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
            // Taps made while the category panel is open only close it.
            if(rootLayout.isClosed()){
                final TemplateListAdapter adapter = (TemplateListAdapter) parent.getAdapter();
                final TemplatePreviewModel item = adapter.getItem(pos);
                TemplateListAdapter.PreviewItemViewHolder holder = new TemplateListAdapter.PreviewItemViewHolder(view);
                // The download mask is made visible on every tap, before any checks, even when the
                // editor opens right away.
                holder.getPackageDownloadMaskView().setVisibility(View.VISIBLE);

                if (adapter.isInDownload(pos)) {
                    Logger.d("In download state: " + adapter.isInDownload(pos));
                } else {
                    Logger.d("Item version: " + item.getVersion() + ", " +
                            "cached version: " + ResourceUtils.getCachedCardPackageVersion(item));

                    // If the versions are equal and the card file is cached, the editor opens. A
                    // version mismatch, or a matching version with no cached file, starts a
                    // download.
                    if (ResourceUtils.getCachedCardPackageVersion(item) == item.getVersion()) {
                        if (ResourceUtils.isCardResourceCached(item)) {
                            Logger.d("Using up-to-date card resource of " + ResourceUtils.guessCardPackageFilename(item) + " in cache");
                            startEditingActivity(item);
                        } else {
                            // 如果SharePrefs里的版本信息与实际网络上的版本信息相同,而缓存数据却没有这种现象是应该不会出现的
                            download(item, pos);
                        }
                    } else {
                        download(item, pos);
                    }
                }
            }else{
                rootLayout.slideClose();
            }
        }

        /**
         * 从服务器端下载Card.
         * @param pos 卡面在List中的位置
         * @param item Preview数据Model
         * */
        private void download(TemplatePreviewModel item, int pos){
            // check if the debug mode is set to use assets only
            boolean onlyFromAsset = Boolean.parseBoolean(
                    ResourceUtils.getAppConfigProperty(ResourceUtils.RESOURCE_FROM_ASSET_ONLY));

            // In asset-only mode, no download is made and the editor opens straight from bundled
            // resources.
            if (onlyFromAsset) {
                Toast.makeText(CardApplication.getInstance(), "[DEBUG MODE] Using resource in asset: " + item, Toast.LENGTH_SHORT).show();
                startEditingActivity(item);
            } else {
                Logger.d("Downloading resource of " + ResourceUtils.guessCardPackageFilename(item));
                CardPackageDownloadStatusManager dm = CardPackageDownloadStatusManager.getInstance();
                // The manager receives the adapter and position rather than the item, and
                // notifyDataSetChanged makes the row redraw its download state.
                dm.download(gridViewAdapter, pos);
                gridViewAdapter.notifyDataSetChanged();
            }
        }

        /**
         * 启动Card制作Activity.
         * @param mdl Preview数据Model
         * **/
        private void startEditingActivity(TemplatePreviewModel mdl) {
            // send usage event
            Logger.d("Sending usage event of " + mdl.getId());
            // The usage event is sent each time the editor is opened, keyed by the template id.
            NstatFactory.click(NSTAT_CODE_GROUP_CARDSELECT, NSTAT_CODE_ITEM_CARDSELECT, mdl.getId());

            Intent intent = new Intent(TemplateListActivity.this, CardMakingActivity.class);
            intent.putExtra(TemplatePreviewModel.INTENT_EXTRA_KEY_NAME, mdl);

            // When another app launched this screen, the driver status goes to the editor and the
            // result returns to onActivityResult under INVOCATION_REQUEST. Otherwise the editor
            // starts without a result.
            if(driverStatus.isInvocationFromOther()){
                intent.putExtra(DriverStatusModel.DRIVER_STATUS, driverStatus);
                startActivityForResult(intent, DriverStatusModel.INVOCATION_REQUEST);
            }else{
                startActivity(intent);
            }
        }

    }
}
