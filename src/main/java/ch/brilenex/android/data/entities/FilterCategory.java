/*
 * Value object for one filter category; only the checked flag can change after construction.
 */
package ch.brilenex.android.data.entities;

/**
 * A category of the feeds' "ItemCats" that the user can show or hide. The id is the category id as
 * text; the checked state is kept by DataManager per id.
 */
public class FilterCategory {
	private String id;
	private String title;
	/**
	 * False until setChecked is called.
	 */
	private boolean checked;

	public FilterCategory(String id, String title) {
		this.id = id;
		this.title = title;
	}

	public String getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public boolean isChecked() {
		return checked;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}
}
