/*
 * Feeds a list view with category rows, each showing the category's description and, when the
 * shared-preferences cache holds a positive new-item count for that category, a badge with that
 * count. Rows are inflated once, given a view holder in their tag and then recycled. Every
 * inflated row is also kept, so free() can unbind them all when the screen is torn down.
 */
package jp.quatenex.linecard.android.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jp.quatenex.linecard.android.CardApplication;
import jp.quatenex.linecard.android.R;
import jp.quatenex.linecard.android.resources.CategoryModel;
import jp.quatenex.linecard.android.util.ViewUtils;

public class CategoryListAdapter extends BaseAdapter {

	private LayoutInflater layoutInflater = (LayoutInflater) CardApplication
			.getInstance().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

	/**
	 * Grows by one on each inflation and is never trimmed; it exists so free() can reach every
	 * row.
	 */
	private List<View> views = new ArrayList<View>();

	// -------------------------------------------------------
	// externals
	// -------------------------------------------------------

	private List<CategoryModel> items = new ArrayList<CategoryModel>();

	/**
	 * Read on every bind, so a count written by other code appears the next time a row is drawn.
	 */
	SharedPreferences packageCache = CardApplication.getInstance()
			.getSharedPreferences(CardApplication.SHARED_PREF_CARD_PACKAGE_CACHE, Context.MODE_PRIVATE);

	// -------------------------------------------------------
	// overrides
	// -------------------------------------------------------

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public CategoryModel getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids shift when items are added or removed.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		CategoryItemViewHolder holder = null;

		if (row == null) {
			// Recycled rows skip this branch and reuse the holder stored in their tag, so the id
			// lookups run once per row.
			row = layoutInflater.inflate(R.layout.item_category_item, null);
			holder = new CategoryItemViewHolder(row);
			row.setTag(holder);
			views.add(row);
		} else {
			holder = (CategoryItemViewHolder) row.getTag();
		}
		holder.getTextView().setText(items.get(position).getDescription());

		// The key is the category followed by "_newCount"; a category "xmas" reads key
		// "xmas_newCount". A missing key yields 0, which hides the badge.
		int newCount = packageCache.getInt(items.get(position).getCategory()
				+ "_" + "newCount", 0);
		// Visibility is set in both branches because a recycled row may still show a badge from
		// its earlier item.
		if (newCount > 0) {
			holder.getNewBadgeTextView().setText(String.valueOf(newCount));
			holder.getNewBadgeTextView().setVisibility(View.VISIBLE);
		} else {
			holder.getNewBadgeTextView().setVisibility(View.GONE);
		}
		return row;
	}

	// -------------------------------------------------------
	// methods
	// -------------------------------------------------------

	public List<CategoryModel> getItems() {
		// Returns the live list, so changes made through it act on the adapter directly.
		return items;
	}

	/**
	 * None of the mutators call notifyDataSetChanged, so the list redraws only when the caller
	 * notifies.
	 */
	public void add(CategoryModel item) {
		this.items.add(item);
	}

	public void clear() {
		this.items.clear();
	}

	public void setItems(List<CategoryModel> items) {
		// Keeps the caller's list itself, so later changes to that list show up here.
		this.items = items;
	}

	public void free() {
		for (View view : views) {
			ViewUtils.unbindReferences(view);
		}
		// After this, inflating a new row would dereference the null inflater, so call it only
		// once the adapter is no longer shown.
		layoutInflater = null;
	}

	// -------------------------------------------------------
	// inner classes
	// -------------------------------------------------------

	public static class CategoryItemViewHolder {

		private final View baseView;
		private final TextView textView;
		private final TextView newBadgeTextView;

		public CategoryItemViewHolder(View baseView) {
			this.baseView = baseView;
			this.textView = (TextView) ViewUtils.findViewById(baseView,
					R.id.categoryItemTextView);
			this.newBadgeTextView = (TextView) ViewUtils.findViewById(baseView,
					R.id.categoryItemNewBadge);
		}

		public View getBaseView() {
			return baseView;
		}

		public TextView getTextView() {
			return textView;
		}

		public TextView getNewBadgeTextView() {
			return newBadgeTextView;
		}

	}

}
