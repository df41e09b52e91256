/*
 * Pairs a school id and title with a navigation item, and defines value equality so headers can be
 * compared or used as keys in hash-based collections.
 */
package com.welrivio.stayconnected.data;

public class NavHeader {
	private int		SchoolId;
	private String	Title;
	private NavigationItem Item;
	
	public NavHeader(int schoolId, String title, NavigationItem item) {
		setSchoolId(schoolId);
		setTitle(title);
		setItem(item);
	}
	
	public int getSchoolId() {
		return SchoolId;
	}
	
	public void setSchoolId(int schoolId) {
		SchoolId = schoolId;
	}
	
	public String getTitle() {
		return Title;
	}
	
	public void setTitle(String title) {
		Title = title;
	}

	public NavigationItem getItem() {
		return Item;
	}

	public void setItem(NavigationItem item) {
		Item = item;
	}



	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;

		NavHeader navHeader = (NavHeader) o;

		if (SchoolId != navHeader.SchoolId)
			return false;
		if (!Title.equals(navHeader.Title))
			return false;
		// NavigationItem does not override equals, so this holds only when both headers reference
		// the same item object, or both have none.
		return Item != null ? Item.equals(navHeader.Item) : navHeader.Item == null;

	}

	@Override
	public int hashCode() {
		int result = SchoolId;
		// Combines fields with the usual 31 multiplier in the same order as equals; for SchoolId 5
		// and a null Item, the result is (155 + title hash) * 31.
		result = 31 * result + Title.hashCode();
		result = 31 * result + (Item != null ? Item.hashCode() : 0);
		return result;
	}
}
