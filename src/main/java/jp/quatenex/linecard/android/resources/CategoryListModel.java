package jp.quatenex.linecard.android.resources;

import java.util.ArrayList;
import java.util.List;

/**
 * Model class holding the parsed category list and the version of its format.
 */
public class CategoryListModel {

	private int version;

	/**
	 * The list itself is handed out, so callers fill it in place.
	 */
	private final List<CategoryModel> categoryList = new ArrayList<CategoryModel>();

	public void setVersion(int version) {
		this.version = version;
	}

	public List<CategoryModel> getCategoryList() {
		return categoryList;
	}
}
