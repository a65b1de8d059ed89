/*
 * Builds an Android view tree from a parsed TemplateModel. inflate starts at the root ViewModel,
 * and inflateElement picks a builder by view type, recursing through layouts into RelativeLayouts
 * of child views. Bitmaps come from the TemplateContext by the file names stored in each model. A
 * model's extra object overrides the manifest defaults: a Map restores picture state, and a
 * CharSequence replaces the text. Each view gets its model's id and the model itself as tag.
 */
package jp.quatenex.linecard.android.template;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;

import java.util.Map;

import jp.quatenex.linecard.android.edit.PictureAdjustment;
import jp.quatenex.linecard.android.util.FontLoader;
import jp.quatenex.linecard.android.util.TemplateUtils;
import jp.quatenex.linecard.android.view.BackButtonHandlableEditText;
import jp.quatenex.linecard.android.view.PictureView;

public class TemplateInflater {
    
    /**
     * A null model yields a null view rather than an exception.
     */
    public static View inflate(Context context, TemplateContext templateContext, TemplateModel templateModel) {
        return (templateModel == null)
                ? null
                : inflateElement(context, templateContext, templateModel, templateModel.getViewModel());
    }
    
    private static View inflateElement(Context context, TemplateContext tplContext, TemplateModel tplModel
            , ViewModel elementModel) {
        View view = null;
        
        // A view type other than LAYOUT, IMAGE or TEXT leaves view null, so that element is
        // dropped; newRelativeLayout skips null children.
        if (elementModel.getViewType() == ViewModel.ViewType.LAYOUT) {
            view = newRelativeLayout(context, tplContext, tplModel, (ViewGroupModel) elementModel);
        } else if (elementModel.getViewType() == ViewModel.ViewType.IMAGE) {
            view = newImageView(context, tplContext, elementModel);
        } else if (elementModel.getViewType() == ViewModel.ViewType.TEXT) {
            view = newTextView(context, tplContext, tplModel, elementModel);
        }

        if (view != null) {
            // Ids come from the model, which JSONTemplateParser numbers from 1 in document order;
            // the tag lets code holding a view get back to its ViewModel.
            view.setId(elementModel.getId());
            view.setTag(elementModel);
        }
        return view;
    }
    
    private static View newRelativeLayout(Context context, TemplateContext tplContext, TemplateModel tplModel
            , ViewGroupModel layoutModel) {
        RelativeLayout view = new RelativeLayout(context);
        // The layout's defaultImageUrl is used as the bitmap's file name, not fetched as a URL.
        Bitmap bitmap = tplContext.getBitmap(layoutModel.getDefaultImageUrl());
        view.setBackgroundDrawable(new BitmapDrawable(bitmap));

        for (int i=0; i < layoutModel.getChildCount(); i++) {
            ViewModel childModel = layoutModel.getChildAt(i);
            View child = inflateElement(context, tplContext, tplModel, childModel);
            if (child != null) {
                // processCoordination builds params only for ABSOLUTE or unset coordination types;
                // for any other type it returns null.
                RelativeLayout.LayoutParams params = processCoordination(context, childModel);
                view.addView(child, params);
            }
        }
        
        return view;
    }
    
    /**
     * Width, height, x and y are each passed through TemplateUtils.convertDpToPx. x and y become
     * left and top margins, placing the child relative to the parent's top-left corner.
     */
    private static RelativeLayout.LayoutParams processCoordination(Context context, ViewModel model) {
        RelativeLayout.LayoutParams params = null;
        if ((model.getCoordinationType() == null) || (model.getCoordinationType() == ViewModel.CoordinationType.ABSOLUTE)) {
            int width = TemplateUtils.convertDpToPx(context, model.getWidth());
            int height = TemplateUtils.convertDpToPx(context, model.getHeight());
            int x = TemplateUtils.convertDpToPx(context, model.getX());
            int y = TemplateUtils.convertDpToPx(context, model.getY());
            
            params = new RelativeLayout.LayoutParams(width, height);
            params.leftMargin = x;
            params.topMargin = y;
        }
        return params;
    }
    
    private static View newImageView(Context context, TemplateContext templateContext, ViewModel modelElement) {
        PictureView view = new PictureView(context);
        view.setFilterId(modelElement.getFilterId());

        // A default picture is set only when the model names one and the context holds that
        // bitmap. The editable flag is passed as setPicture's second argument.
        if (!TemplateUtils.isEmpty(modelElement.getDefaultImageUrl())) {
            Bitmap bitmap = templateContext.getBitmap(modelElement.getDefaultImageUrl());
            if (bitmap != null) {
                if (modelElement.isEditable())
                    view.setPicture(bitmap, true);
                else
                    view.setPicture(bitmap, false);
            }
        }
        
        // 
        // Picture state passed in as extra overrides the defaults.
        //
        if (modelElement.getExtra() instanceof Map) {
			// The map must hold all six keys with these types: a missing Boolean or Integer value
			// fails on unboxing with NullPointerException, and a wrong type throws
			// ClassCastException.
			@SuppressWarnings("unchecked")
			Map<String, Object> props = (Map<String, Object>) modelElement.getExtra();
			boolean enableDim = ((Boolean) props.get("enableDim")).booleanValue();
			boolean enableFilter = ((Boolean) props.get("enableFilter")).booleanValue();
			Bitmap bitmap = (Bitmap) props.get("bitmap");
			PictureAdjustment adjustment = (PictureAdjustment) props.get("adjustment");
			boolean sampleState = ((Boolean) props.get("sampleState")).booleanValue();
			int filterId = ((Integer) props.get("filterId")).intValue();
			
			view.enableDim(enableDim);
			view.setEnableFilter(enableFilter);
			// The filter is set to -1 before the picture and adjustment are applied, and the saved
			// filterId only afterwards; this replaces the manifest filterId set above.
			view.setFilterId(-1);
			view.setPicture(bitmap, sampleState);
			view.setAdjustment(adjustment);
			view.setFilterId(filterId);
        }
        return view;
    }
    
    private static EditText newTextView(Context context, TemplateContext templateContext, TemplateModel tplModel
            , ViewModel modelElement) {
        BackButtonHandlableEditText res = new BackButtonHandlableEditText(context);
        // Keeps the EditText's default input type bits and only adds the no-suggestions flag.
        int defaultFlags = res.getInputType();
        defaultFlags |= InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
        res.setInputType(defaultFlags);
        res.setPadding(0, 0, 0, 0);
        res.setBackgroundColor(Color.TRANSPARENT);
        res.setText(modelElement.getDefaultText());
        res.setDefaultText(modelElement.getDefaultText());
        res.setLines(modelElement.getLines());
        res.setSingleLine(false);
        // The font size string is turned into a number by TemplateUtils.convertSpStrToSp;
        // TextView.setTextSize(float) reads that value as sp.
        res.setTextSize(TemplateUtils.convertSpStrToSp(modelElement.getDefaultFontSize()));
        // Color.parseColor throws IllegalArgumentException for a string it cannot parse; this
        // applies to both the font colour and the shadow colour.
        res.setTextColor(Color.parseColor(modelElement.getFontColor()));
        res.setShadowLayer(modelElement.getShadowRadius(), modelElement.getShadowDx()
                , modelElement.getShadowDy(), Color.parseColor(modelElement.getShadowColor()));
        res.setTypeface(FontLoader.loadFont(context, FontLoader.FontType.fromName(modelElement.getFontName())));
        res.setEllipsize(TextUtils.TruncateAt.END);
        
        // With no align, only CENTER_HORIZONTAL is set and vertical placement stays at the
        // default, whereas each of LEFT, CENTER and RIGHT also adds TOP.
        int gravity = Gravity.CENTER_HORIZONTAL;
        if (modelElement.getAlign() == ViewModel.Align.LEFT) {
            gravity = Gravity.LEFT | Gravity.TOP;
        } else if (modelElement.getAlign() == ViewModel.Align.CENTER) {
            gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
        } else if (modelElement.getAlign() == ViewModel.Align.RIGHT) {
            gravity = Gravity.RIGHT | Gravity.TOP;
        }
        res.setGravity(gravity);
        
        // text passed in as extra replaces the default text
        if(modelElement.getExtra() instanceof CharSequence){
        	res.setText((CharSequence)modelElement.getExtra());
        }
        return res;
    }
}
