/*
 * Holds one card template's settings and the root of its ViewModel tree, and runs tree-wide
 * operations from that root. Each public operation first checks whether the root is a
 * ViewGroupModel. If it is, a private recursive helper handles the group and then its children in
 * index order, descending into nested groups; otherwise the single root model handles the call.
 * applyToExtra and applyToExtraDirect walk live View trees alongside the model tree, finding each
 * child View by the model's id, while the search methods only read the models. clone gives the
 * copy its own model tree, so scaling the copy leaves this template's models unchanged.
 */
package jp.quatenex.linecard.android.template;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * LINECARDのテンプレ構造を表すモデルクラス。ViewModelのグループに対する情報を保持する。
 */
public class TemplateModel implements Cloneable {

    public static final String WATERMARK_COLOUR = "watermarkColour";
    public static final String WATERMARK_X = "watermarkX";
    public static final String WATERMARK_Y = "watermarkY";

    /** テンプレートタイプ */
    private String type = "";

    /** テンプレートカテゴリID */
    private int categoryId = 0;

    /** 横向き利用不可/可 *//*デフォルトは不可*/
    private boolean isLandscape = false;

    /** プレビュー画像URL */
    private String previewImageUrl = "";

    /** ビューモデル */
    private ViewModel viewModel;
    /** 公開用フラグ */
    private boolean isForPublishing;
    /** 透かし色 */
    private String watermarkColour;
    /** 透かしX座標 */
    private String watermarkX;
    /** 透かしY座標 */
    private String watermarkY;

    /**
     * 現在のサイズを元に倍数計算する。
     * @param xRatio xの倍率
     * @param yRatio yの倍率
     */
    public void multiple(float xRatio, float yRatio) {
        // If viewModel is null, instanceof is false and the else branch throws
        // NullPointerException, so setViewModel must be called before any tree operation.
        if (this.viewModel instanceof ViewGroupModel) {
            multipleInternal((ViewGroupModel)viewModel, xRatio, yRatio);
        } else {
            this.viewModel.multiple(xRatio, yRatio);
        }
    }

    /**
     * Scales the group's own box first, then each child once: leaves directly and nested groups by
     * recursion, all with the same ratios. Only position and size change, because multipleFontSize
     * and multipleLineHeight are not called by this walk.
     */
    private void multipleInternal(ViewGroupModel groupModel, float xRatio, float yRatio) {
        groupModel.multiple(xRatio, yRatio);
        for (int i = 0; i < groupModel.getChildCount(); i++) {
            ViewModel child = groupModel.getChildAt(i);
            if (child instanceof ViewGroupModel) {
                multipleInternal((ViewGroupModel)child, xRatio, yRatio);
            } else {
                child.multiple(xRatio, yRatio);
            }
        }
    }

    /**
     * ViewModelツリー内の全ViewModelのextraに、指定のViewツリーの現在の値を保存する。
     * @param view 現在表示中のUI構成のルートView
     */
    public void applyToExtra(View view) {
        if (this.viewModel instanceof ViewGroupModel) {
            applyToExtraInternal((ViewGroupModel)this.viewModel, view);
        } else {
            this.viewModel.applyToExtra(view);
        }
    }

    /**
     * ViewModelツリーに沿って、参照元Viewツリーの値を反映先Viewツリーへ直接反映する。
     * @param srcView 参照元Viewインスタンス。
     * @param destView 反映先Viewインスタンス。
     */
    public void applyToExtraDirect(View srcView, View destView) {
        if (this.viewModel instanceof ViewGroupModel) {
            applyToExtraInternalDirect((ViewGroupModel)this.viewModel, srcView, destView);
        } else {
            this.viewModel.applyToExtraDirect(srcView, destView);
        }
    }

    /**
     * Saves the group's values, then looks up each child's View inside view by the child model's
     * id. A nested group's View becomes the root for its own children's lookups, so each id must
     * be found within the View that matches its parent group.
     */
    private void applyToExtraInternal(ViewGroupModel groupModel, View view) {
        groupModel.applyToExtra(view);
        for (int i = 0; i < groupModel.getChildCount(); i++) {
            ViewModel childModel = groupModel.getChildAt(i);
            View child = view.findViewById(childModel.getId());
            if (childModel instanceof ViewGroupModel) {
                applyToExtraInternal((ViewGroupModel)childModel, child);
            } else {
                childModel.applyToExtra(child);
            }
        }
    }

    /**
     * Follows the same walk as applyToExtraInternal but over two View trees at once. Each child id
     * is looked up in both srcView and destView, so both trees need matching ids, and values go
     * straight from source to destination instead of into extra.
     */
    private void applyToExtraInternalDirect(ViewGroupModel groupModel, View srcView, View destView) {
        groupModel.applyToExtraDirect(srcView, destView);
        for (int i = 0; i < groupModel.getChildCount(); i++) {
            ViewModel childModel = groupModel.getChildAt(i);
            View childSrcView = srcView.findViewById(childModel.getId());
            View childDestView = destView.findViewById(childModel.getId());
            if (childModel instanceof ViewGroupModel) {
                applyToExtraInternalDirect((ViewGroupModel)childModel, childSrcView, childDestView);
            } else {
                childModel.applyToExtraDirect(childSrcView, childDestView);
            }
        }
    }

    /**
     * The false flag only affects IMAGE, so every TEXT leaf is returned whether or not it is
     * editable.
     */
    public List<ViewModel> getTextViewModelList() {
        return findViewModels(ViewModel.ViewType.TEXT, false);
    }

    /**
     * 編集可能なImageViewModelのリストを返す
     * @return ImageViewModelList
     */
    public List<ViewModel> getEditableImageViewModelList() {
        return findViewModels(ViewModel.ViewType.IMAGE, false);
    }

    /**
     * 編集可否に関わらず全てのImageViewModelのリストを返す
     * @return ImageViewModelList
     */
    public List<ViewModel> getImageViewModelList() {
        return findViewModels(ViewModel.ViewType.IMAGE, true);
    }

    /**
     * 指定のViewIdを持つ、このテンプレート構造中に含まれているViewModelを取得する。
     * @param viewId ViewId。
     * @return 見つからなければnullを返す。
     */
    public ViewModel findViewModelByViewId(int viewId) {
        // Checks the root's own id first, then searches its descendants; a leaf root with a
        // different id yields null.
        return ((this.viewModel.getId() == viewId) ? this.viewModel
                : ((this.viewModel instanceof ViewGroupModel) ? this.findViewModelByViewId(viewId, (ViewGroupModel)this.viewModel) : null));
    }

    /**
     * Visits children in index order and checks each child's id before searching inside it, so
     * with duplicate ids the first match in this pre-order wins. For example, if child 0 is a
     * group holding id 5 and child 1 also has id 5, the model inside child 0 is returned. A null
     * result from a subtree lets the loop continue.
     */
    private ViewModel findViewModelByViewId(int viewId, ViewGroupModel vgModel) {
        ViewModel model = null;
        for (int i = 0; i < vgModel.getChildCount(); i++) {
            model = vgModel.getChildAt(i);
            if (model.getId() == viewId) {
                return model;
            }
            if (model instanceof ViewGroupModel) {
                model = findViewModelByViewId(viewId, (ViewGroupModel)model);
                if (model != null) {
                    return model;
                }
            }
        }
        return null;
    }

    /**
     * 指定のタイプと同じViewTypeのViewModelだけをリストで返す。
     * @param type 抽出したいViewTypeを指定。
     * @param isIncludingAllImageModel true : 編集可否に関わらず全てのImageViewModelを取得する
     *                           false : 編集可能なImageViewModelのみ取得する。
     * @return 見つかった、同じViewTypeのViewModelリスト。
     */
    private List<ViewModel> findViewModels(ViewModel.ViewType type, boolean isIncludingAllImageModel) {
        // A new list is built on every call. When the root is a group, group models themselves are
        // never added and only leaves are compared. A lone root model is added on a type match
        // alone, with no editable check even for IMAGE.
        List<ViewModel> list = new ArrayList<ViewModel>();
        if (this.viewModel instanceof ViewGroupModel) {
            searchViewModels((ViewGroupModel)this.viewModel, type, list, isIncludingAllImageModel);
        }
        else if (this.viewModel.getViewType() == type) {
            list.add(this.viewModel);
        }
        return list;
    }

    /**
     * Appends matches in depth-first order. For IMAGE, an image whose editable flag is false is
     * added only when isIncludingAllImageModel is true. For any other type the flag is ignored and
     * every leaf of that type is added.
     */
    private void searchViewModels(ViewGroupModel vgModel, ViewModel.ViewType type, List<ViewModel> list, boolean isIncludingAllImageModel) {
        for (int i = 0; i < vgModel.getChildCount(); i++) {
            ViewModel vm = vgModel.getChildAt(i);
            if (vm instanceof ViewGroupModel) {
                searchViewModels((ViewGroupModel)vm, type, list, isIncludingAllImageModel);
            }
            else if (type == ViewModel.ViewType.IMAGE && vm.getViewType() == type) {
                // 全てのImageViewModel取得
                if (isIncludingAllImageModel) {
                    list.add(vm);
                }
                // 編集可能なViewModelのみ取得
                else {
                    if (vm.isEditable()) {
                        list.add(vm);
                    }
                }
            }
            else {
                if (vm.getViewType() == type) {
                    list.add(vm);
                }
            }
        }
    }

    /**
     * テンプレートのタイプを返す。
     * @return テンプレートのタイプ。
     */
    public String getType() {
        return type;
    }

    /**
     * テンプレートのタイプ設定する。
     * @param type テンプレート毎固有のタイプ値。
     */
    public void setType(String type) {
        this.type = type;
    }

    /**
     * テンプレートのカテゴリーIDを返す。
     * @return カテゴリID。
     */
    public int getCategoryId() {
        return categoryId;
    }

    /**
     * テンプレートのカテゴリーIDを設定する。
     * @param categoryId カテゴリID。
     */
    public void setCategoryId(int categoryId) {
        this.categoryId = categoryId;
    }

    /**
     * テンプレートが横向きデータか取得する
     * @return true: 横向き可 false: 横向き不可
     */
    public boolean isLandscape() {
        return isLandscape;
    }

    /**
     * テンプレートの横向きデータフラグをセットする
     * @param isLandscape 横向きデータならtrue
     */
    public void setLandscape(boolean isLandscape) {
        this.isLandscape = isLandscape;
    }

    /**
     * プレビュー画像URLを返す。
     * @return プレビュー画像。
     */
    public String getPreviewImageUrl() {
        return previewImageUrl;
    }

    /**
     * プレビュー画像を設定する。
     * @param previewImageUrl プレビュー画像URL。
     */
    public void setPreviewImageUrl(String previewImageUrl) {
        this.previewImageUrl = previewImageUrl;
    }

    /**
     * 最上位グループに対するViewModelを返す。
     * @return 最上位グループに対するViewModel。
     */
    public ViewModel getViewModel() {
        return viewModel;
    }

    /**
     * viewModelを設定する。
     * @param viewModel ビューモデル。
     */
    public void setViewModel(ViewModel viewModel) {
        this.viewModel = viewModel;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // super.clone copies the metadata fields by reference. The root model is then replaced
        // with its own clone so the two templates do not share the model tree. A null viewModel
        // throws here.
        TemplateModel obj = (TemplateModel)super.clone();
        obj.setViewModel((ViewModel)viewModel.clone());
        return obj;
    }

    public boolean isForPublishing() {
        return isForPublishing;
    }

    public void setForPublishing(boolean isForPublishing) {
        this.isForPublishing = isForPublishing;
    }

    public String getWatermarkColour() {
        return watermarkColour;
    }

    public void setWatermarkColour(String watermarkColour) {
        this.watermarkColour = watermarkColour;
    }

    public String getWatermarkX() {
        return watermarkX;
    }

    public void setWatermarkX(String watermarkX) {
        this.watermarkX = watermarkX;
    }

    public String getWatermarkY() {
        return watermarkY;
    }

    public void setWatermarkY(String watermarkY) {
        this.watermarkY = watermarkY;
    }
}
