/*
 * Describes one view of a card template: its type, its position and size as strings, text styling,
 * image options, and the view id that links it to a live View. multiple and its helpers rescale
 * the stored strings, rewriting each one as a number with a dp or sp suffix. applyToExtra copies a
 * live View's current content into extra, and applyToExtraDirect copies it from one live View to
 * another. Both View methods cast by viewType, TEXT to TextView and IMAGE to PictureView, and do
 * nothing for other types.
 */
package jp.quatenex.linecard.android.template;

import android.util.DisplayMetrics;
import android.view.View;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import jp.quatenex.linecard.android.CardApplication;
import jp.quatenex.linecard.android.util.TemplateUtils;
import jp.quatenex.linecard.android.view.PictureView;

/**
 * LINECARDのテンプレ構造中にある、各Viewに対するデータモデルクラス。
 */
public class ViewModel implements Cloneable {

    /**
     * These width or height values name a mode rather than a size, and multipleWidth and
     * multipleHeight leave them unscaled.
     */
    public static final String FILL = "fill";
    public static final String WRAP = "wrap";

    /** ビューType */
    private ViewType viewType;

    /** デフォルト画像URL */
    private String defaultImageUrl;

    /** デフォルト文字 */
    private String defaultText;

    /** 対象View用座標計算方式：すべて絶対値 */
    private CoordinationType coordinationType;

    /** Viewの描画開始Xポジション */
    private String x;

    /** Viewの描画開始Yポジション */
    private String y;

    /** Viewの描画領域幅 */
    private String width;

    /** Viewの描画領域高さ */
    private String height;

    /** デフォルトのフォントサイズ */
    private String defaultFontSize;

    /** 適用後フォントサイズ */
    private String appliedFontSize;

    /** フォントカラー値 */
    private String fontColor;

    /** 行間 */
    private String lineHeight;

    /** このViewの行数 */
    private int lines;

    /** このViewが編集可否 */
    private boolean editable;

    /** このViewに対する字寄せ方式 */
    private Align align;

    /** このViewに対応するID(R.id.XXXより) */
    private int id;

    /** このViewに対して適用するフィルタID */
    private int filterId = -1;

    /** Viewから保存したデータ。TEXTは文字列、IMAGEは各値のMap。 */
    private Object extra;

    /** デフォルト画像の使用可否 */
    private boolean enableUsingDefaultImage;

    /**
     * フォントシャドーパラメーター
     */
    private float shadowRadius = 0f;
    /**
     * The shadow offsets default to zero and the shadow color defaults to black as a hex string.
     */
    private float shadowDx = 0f;
    private float shadowDy = 0f;
    private String shadowColor = "#000000";

    /**
     * フォント名
     */
    private String fontName;

    public static enum CoordinationType {
        /** 絶対値指定のみ */
        ABSOLUTE;
    }

    /**
     * セルタイプのビュータイプ定義。
     */
    public static enum ViewType {
        LAYOUT, IMAGE, TEXT;
    }

    /**
     * 字寄せタイプ定義。
     */
    public static enum Align {
        LEFT, CENTER, RIGHT;
    }

    /**
     * Only the id is set here; every other field keeps its default (null, zero, false, or -1 for
     * filterId) until a setter fills it.
     */
    public ViewModel(int id) {
        this.id = id;
    }

    /**
     * Viewの現在の値をextraに保存する。
     * @param view 対象View
     */
    public void applyToExtra(View view) {
        // TEXT stores the TextView's current CharSequence. IMAGE stores a new HashMap with the
        // PictureView's dim, filter, bitmap, adjustment, sample-state and filter-id values under
        // fixed string keys. For LAYOUT or any other type, extra keeps its previous value. If the
        // View is not of the expected class, the cast throws ClassCastException.
        if (viewType == ViewType.TEXT) {
            TextView tv = (TextView)view;
            extra = tv.getText();
        } else if (viewType == ViewType.IMAGE) {
            Map<String, Object> map = new HashMap<String, Object>();
            PictureView pv = (PictureView)view;
            map.put("enableDim", pv.getEnableDim());
            map.put("enableFilter", pv.isEnableFilter());
            map.put("bitmap", pv.getPicture());
            map.put("adjustment", pv.getAdjustment());
            map.put("sampleState", pv.isSampleState());
            map.put("filterId", pv.getFilterId());
            extra = map;
        }
    }

    /**
     * 参照元Viewの値を反映先Viewへ直接反映する。
     * @param srcView 参照元Viewインスタンス。
     * @param destView 上書き先とするViewインスタンス。
     */
    public void applyToExtraDirect(View srcView, View destView) {
        // Copies the text, the default text color and the typeface. The size is read in pixels,
        // multiplied by 1.5, divided by the display density, multiplied by 0.9375, and passed to
        // setTextSize, which takes sp. For example, 30 px at density 2.0 gives 30 × 1.5 / 2 =
        // 22.5, and 22.5 × 0.9375 = 21.09375.
        if (viewType == ViewType.TEXT) {
            TextView srcTv = (TextView)srcView;
            TextView destTv = (TextView)destView;
            destTv.setText(srcTv.getText());
            destTv.setTextColor(srcTv.getTextColors().getDefaultColor());
            destTv.setTypeface(srcTv.getTypeface());
            DisplayMetrics dm = CardApplication.getInstance().getResources().getDisplayMetrics();
            float textSizeDp = (srcTv.getTextSize() * 1.5F) / dm.density;
            destTv.setTextSize(textSizeDp * 0.9375F);
        } else if (viewType == ViewType.IMAGE) {
            PictureView srcPv = (PictureView)srcView;
            PictureView destPv = (PictureView)destView;
            destPv.enableDim(srcPv.getEnableDim());
            destPv.setEnableFilter(srcPv.isEnableFilter());
            // The destination's filter ID is set to -1 before the picture and adjustment are
            // applied. The source's filter ID is applied only afterwards, so the picture is set
            // while the ID is -1.
            destPv.setFilterId(-1);
            destPv.setPicture(srcPv.getPicture(), srcPv.isSampleState());
            destPv.setAdjustment(srcPv.getAdjustment());
            destPv.setFilterId(srcPv.getFilterId());
        }
    }

    /**
     * 絶対値指定の座標とサイズを倍数計算する。
     * @param widthRatio xの倍率
     * @param heightRatio yの倍率
     */
    public void multiple(float widthRatio, float heightRatio) {
        // Horizontal values use widthRatio and vertical ones use heightRatio. Font size and line
        // height are not changed here and have their own methods.
        multipleX(widthRatio);
        multipleY(heightRatio);
        multipleWidth(widthRatio);
        multipleHeight(heightRatio);
    }

    public void multipleX(float widthRatio) {
        // The string is parsed by TemplateUtils, scaled and written back with a dp suffix. If x
        // parses to 10 and widthRatio is 1.5, x becomes "15.0dp", because String.valueOf keeps the
        // decimal point.
        float fx = TemplateUtils.convertDpStrToDp(x);
        float resultFx = fx * widthRatio;
        x = String.valueOf(resultFx) + "dp";
    }

    public void multipleY(float heightRatio) {
        float fy = TemplateUtils.convertDpStrToDp(y);
        float resultFy = fy * heightRatio;
        y = String.valueOf(resultFy) + "dp";
    }

    public void multipleWidth(float widthRatio) {
        // Only a numeric width is scaled; fill and wrap are kept as they are because they hold no
        // number.
        if (FILL.equals(width) || WRAP.equals(width)) { // width = "fill" or "wrap"の時は何もしない
        } else {
            float fwidth = TemplateUtils.convertDpStrToDp(width);
            float resultFwidth = fwidth * widthRatio;
            width = String.valueOf(resultFwidth) + "dp";
        }
    }

    public void multipleHeight(float heightRatio) {
        // Follows the same rule as multipleWidth, applied to height with heightRatio.
        if (FILL.equals(height) || WRAP.equals(height)) { // height = "fill" or "wrap"の時は何もしない
        } else {
            float fheight = TemplateUtils.convertDpStrToDp(height);
            float resultFheight = fheight * heightRatio;
            height = String.valueOf(resultFheight) + "dp";
        }
    }

    public void multipleFontSize(float ratio) {
        // The default and applied sizes are scaled by the same ratio so they stay in proportion.
        // For example, a value that parses to 12 with ratio 0.5 becomes "6.0sp".
        this.defaultFontSize = multipleFontSizeInternal(ratio, this.defaultFontSize);
        this.appliedFontSize = multipleFontSizeInternal(ratio, this.appliedFontSize);
    }

    private String multipleFontSizeInternal(float ratio, String sizeConstraint) {
        float ffontSize = TemplateUtils.convertSpStrToSp(sizeConstraint);
        float resultFfontSize = ffontSize * ratio;
        String multiplied = String.valueOf(resultFfontSize) + "sp";
        return multiplied;
    }

    public void multipleLineHeight(float ratio) {
        // The value is left unchanged when TemplateUtils.isEmpty reports it as empty; otherwise it
        // is scaled and rewritten with an sp suffix.
        if (!TemplateUtils.isEmpty(lineHeight)) {
            float flineHeight = TemplateUtils.convertSpStrToSp(lineHeight);
            float resultFlineHeight = flineHeight * ratio;
            lineHeight = String.valueOf(resultFlineHeight) + "sp";
        }
    }

    /**
     * Stores the four layout strings unparsed; they are converted to numbers only when a multiple
     * method runs.
     */
    public void setAbsoluteCoordination(String x, String y, String width, String height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public ViewType getViewType() {
        return viewType;
    }

    public void setViewType(ViewType viewType) {
        this.viewType = viewType;
    }

    public String getDefaultImageUrl() {
        return defaultImageUrl;
    }

    public void setDefaultImageUrl(String defaultImageUrl) {
        this.defaultImageUrl = defaultImageUrl;
    }

    public String getDefaultText() {
        return defaultText;
    }

    public void setDefaultText(String defaultText) {
        this.defaultText = defaultText;
    }

    public CoordinationType getCoordinationType() {
        return coordinationType;
    }

    public void setCoordinationType(CoordinationType coordinationType) {
        this.coordinationType = coordinationType;
    }

    public String getX() {
        return x;
    }

    public void setX(String x) {
        this.x = x;
    }

    public String getY() {
        return y;
    }

    public void setY(String y) {
        this.y = y;
    }

    public String getWidth() {
        return width;
    }

    public void setWidth(String width) {
        this.width = width;
    }

    public String getHeight() {
        return height;
    }

    public void setHeight(String height) {
        this.height = height;
    }

    public String getDefaultFontSize() {
        return defaultFontSize;
    }

    public void setDefaultFontSize(String defaultFontSize) {
        this.defaultFontSize = defaultFontSize;
    }

    public String getFontColor() {
        return fontColor;
    }

    public void setFontColor(String fontColor) {
        this.fontColor = fontColor;
    }

    public String getLineHeight() {
        return lineHeight;
    }

    public void setLineHeight(String lineHeight) {
        this.lineHeight = lineHeight;
    }

    public int getLines() {
        return lines;
    }

    public void setLines(int lines) {
        this.lines = lines;
    }

    public boolean isEditable() {
        return editable;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    public Align getAlign() {
        return align;
    }

    public void setAlign(Align align) {
        this.align = align;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    /**
     * Viewに設定されているフィルタIDを返す。
     * @return Viewに設定されているフィルタID。
     */
    public int getFilterId() {
        return filterId;
    }

    /**
     * Viewに対して指定のフィルタIDを設定する。値を保持するだけで、Viewへは反映しない。
     * @param filterId ViewModelに設定するフィルタID。
     */
    public void setFilterId(int filterId) {
        this.filterId = filterId;
    }

    public String getFontName() {
        return fontName;
    }

    public void setFontName(String fontName) {
        this.fontName = fontName;
    }

    public Object getExtra() {
        return extra;
    }

    public void setExtra(Object extra) {
        this.extra = extra;
    }

    public void setEnableUsingDefaultImage(boolean isEnabled) {
        this.enableUsingDefaultImage = isEnabled;
    }

    public boolean getEnableUsingDefaultImage() {
        return this.enableUsingDefaultImage;
    }

    public float getShadowRadius() {
        return shadowRadius;
    }

    public void setShadowRadius(float shadowRadius) {
        this.shadowRadius = shadowRadius;
    }

    public float getShadowDx() {
        return shadowDx;
    }

    public void setShadowDx(float shadowDx) {
        this.shadowDx = shadowDx;
    }

    public float getShadowDy() {
        return shadowDy;
    }

    public void setShadowDy(float shadowDy) {
        this.shadowDy = shadowDy;
    }

    public String getShadowColor() {
        return shadowColor;
    }

    public void setShadowColor(String shadowColor) {
        this.shadowColor = shadowColor;
    }

    public String getAppliedFontSize() {
        return appliedFontSize;
    }

    public void setAppliedFontSize(String appliedFontSize) {
        this.appliedFontSize = appliedFontSize;
    }

    @Override
    protected Object clone() throws CloneNotSupportedException {
        // Makes a shallow copy. String fields are shared, which is harmless because every change
        // replaces the string, but extra is shared by reference. A Map held in extra is therefore
        // the same object in both copies until applyToExtra or setExtra replaces it.
        return super.clone();
    }
}
