package jp.quatenex.linecard.android.resources;

/**
 * Model class representing a card category: its key in the template list and the name shown for
 * it. Two models are equal when both fields are equal.
 */
public class CategoryModel {

	private String category;
	private String description;

	public CategoryModel() {

	}

	public CategoryModel(String category, String description) {
		this.category = category;
		this.description = description;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof CategoryModel)) {
			return false;
		}
		CategoryModel other = (CategoryModel) o;
		return (category == null ? other.category == null : category.equals(other.category))
				&& (description == null ? other.description == null : description.equals(other.description));
	}

	@Override
	public int hashCode() {
		int result = 17;
		result = 31 * result + (category == null ? 0 : category.hashCode());
		result = 31 * result + (description == null ? 0 : description.hashCode());
		return result;
	}
}
