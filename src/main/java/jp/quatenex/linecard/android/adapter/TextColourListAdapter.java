/*
 * Supplies a grid of fixed colour swatches for text, one per entry in a constant list of hex
 * strings, and marks at most one of them as selected. Each swatch's background is parsed from its
 * string at bind time. Its mask view's selected state follows selectedItemPosition, which
 * setSelectedItemPosition changes before triggering a redraw. Holders of inflated rows are kept so
 * free() can unbind their wrapper views.
 */
package jp.quatenex.linecard.android.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import jp.quatenex.linecard.android.CardApplication;
import jp.quatenex.linecard.android.R;
import jp.quatenex.linecard.android.util.ViewUtils;

public class TextColourListAdapter extends BaseAdapter {

	/**
	 * Unmodifiable and in display order: a position indexes straight into it, and getItem returns
	 * the hex string itself. Each entry must be a form Color.parseColor accepts, or binding that
	 * row throws.
	 */
	private static final List<String> COLOUR_LIST = Collections
			.unmodifiableList(Arrays.asList("#000000", "#565656", "#a2a2a2",
					"#ffffff", "#f5e455", "#f9911e", "#ff8397", "#f05a5b",
					"#ed1266", "#ff282d", "#8497c8", "#8649b3", "#a5f5ff",
					"#16c2f4", "#0080b3", "#475fc2", "#264d80", "#162c87",
					"#49bc9c", "#00a38a", "#79c70b", "#3f5800", "#006c1c",
					"#a3610a", "#7b4835", "#8d3f3f", "#750b18", "#42281f"));

	private LayoutInflater layoutInflater = (LayoutInflater) CardApplication
			.getInstance().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

	/**
	 * -1 matches no position, so no swatch starts out selected.
	 */
	private int selectedItemPosition = -1;

	/**
	 * Holds holders rather than rows, because free() unbinds each holder's wrapper view.
	 */
	private List<ColourItemViewHolder> views = new ArrayList<ColourItemViewHolder>();

	// -------------------------------------------------------
	// overrides
	// -------------------------------------------------------

	@Override
	public int getCount() {
		return COLOUR_LIST.size();
	}

	@Override
	public String getItem(int position) {
		return COLOUR_LIST.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		ColourItemViewHolder holder = null;

		if (row == null) {
			row = layoutInflater.inflate(R.layout.item_text_colour_item, null);
			holder = new ColourItemViewHolder(row);
			row.setTag(holder);
			views.add(holder);
		} else {
			holder = (ColourItemViewHolder) row.getTag();
		}

		String colourStr = COLOUR_LIST.get(position);
		// The swatch carries its own colour string as its tag.
		holder.colourItem.setTag(colourStr);
		holder.colourItem.setBackgroundColor(Color.parseColor(colourStr));
		// Set on every bind so a recycled row drops the selection left over from its previous
		// position.
		holder.colourItemMaskView.setSelected(position == selectedItemPosition);

		return row;
	}

	// -------------------------------------------------------
	// methods
	// -------------------------------------------------------

	public void free() {
		for (ColourItemViewHolder viewHolder : views) {
			ViewUtils.unbindReferences(viewHolder.colourItemViewWrapper);
		}
		// After this, inflating a new row would dereference the null inflater, so call it only
		// once the adapter is no longer shown.
		this.layoutInflater = null;
	}

	// -------------------------------------------------------
	// getter / setter
	// -------------------------------------------------------

	public int getSelectedItemPosition() {
		return selectedItemPosition;
	}

	/**
	 * Passing -1 clears the selection; the redraw re-runs getView so each mask picks up the new
	 * state.
	 */
	public void setSelectedItemPosition(int selectedItemPosition) {
		this.selectedItemPosition = selectedItemPosition;
		notifyDataSetChanged();
	}

	// -------------------------------------------------------
	// inner classes
	// -------------------------------------------------------

	private class ColourItemViewHolder {

		private final View colourItemViewWrapper;
		private final TextView colourItem;
		private final TextView colourItemMaskView;

		public ColourItemViewHolder(View baseView) {
			super();
			this.colourItemViewWrapper = ViewUtils.findViewById(baseView,
					R.id.colourItemViewWrapper);
			this.colourItem = (TextView) ViewUtils.findViewById(baseView,
					R.id.colourItem);
			this.colourItemMaskView = (TextView) ViewUtils.findViewById(
					baseView, R.id.colourItemMaskView);
			// Starts unselected; getView sets the real state on each bind.
			this.colourItemMaskView.setSelected(false);
		}

	}

}
