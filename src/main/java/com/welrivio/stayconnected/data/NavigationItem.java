/*
 * Describes one navigation entry: its type, titles, content, flags, rank, date and owning school.
 * The nested enum ties each type to a numeric code and an icon drawable, and getById maps a stored
 * code back to its type. The class is Serializable, so Java serialization writes its fields,
 * including the Joda DateTime and the enum.
 */
package com.welrivio.stayconnected.data;

import com.welrivio.stayconnected.R;

import java.io.Serializable;

import org.joda.time.DateTime;

public class NavigationItem implements Serializable {
	public enum NavigationItemType {
		/**
		 * The fallback type carries 0 instead of an icon resource id.
		 */
		NAV_UNKNOWN(10000, 0),
		NAV_NEWS(10001, R.drawable.ic_flare_black_24dp),
		NAV_EVENTS(10002, R.drawable.ic_event_black_24dp),
		NAV_STAFF(10003, R.drawable.ic_group_black_24dp),
		NAV_SCHOOLS(10004, R.drawable.ic_home_black_24dp),
		NAV_NOTIFICATIONS(10005, R.drawable.ic_error_outline_black_24dp),
		NAV_SETTINGS(10006, R.drawable.ic_settings_black_24dp),
		NAV_PRIVACY(10007, R.drawable.ic_security_black_24dp),
		NAV_WEBLINK(10008, R.drawable.ic_link_black_24dp),
		NAV_CONTENT(10009, R.drawable.ic_content_copy_black_24dp),
		NAV_CONTENTPAGE(10010, R.drawable.ic_view_headline_black_24dp),
		NAV_FORM(10011, R.drawable.ic_chat_bubble_outline_black_24dp);

		public int Id;
		public int IconResourceId;

		NavigationItemType(int id, int iconResourceId) {
			Id = id;
			IconResourceId = iconResourceId;
		}

		/**
		 * Scans all constants in declaration order. getById(10003) returns NAV_STAFF, while a code
		 * that matches none, such as 42, returns NAV_UNKNOWN rather than null.
		 */
		public static NavigationItemType getById(int nav_id) {
			for(NavigationItemType type: NavigationItemType.values()) {
				if (type.Id == nav_id)
					return type;
			}
			return NavigationItemType.NAV_UNKNOWN;
		}
	}

	private static final long serialVersionUID = -9129632239888359512L;

	private int Id;
	/**
	 * A boxed Integer, unlike the other numeric fields, so it can hold null; callers that unbox it
	 * must check first.
	 */
	private Integer ParentId;
	private String Title;
	private String SubTitle;
	private String Icon;
	/**
	 * Holds the enum value directly; a stored numeric code is turned into this value through
	 * getById.
	 */
	private NavigationItemType Type;
	private String Content;
	private boolean IsEnabled;
	private boolean IsSystem;
	private int     Rank;
	private DateTime DateAdded;
	private int     SchoolId;

	public int getId() {
		return Id;
	}

	public void setId(int id) {
		this.Id = id;
	}

	public Integer getParentId() {
		return ParentId;
	}

	public void setParentId(Integer parentId) {
		this.ParentId = parentId;
	}

	public String getTitle() {
		return Title;
	}

	public void setTitle(String title) {
		this.Title = title;
	}

	public String getSubTitle() {
		return SubTitle;
	}

	public void setSubTitle(String subTitle) {
		this.SubTitle = subTitle;
	}

	public String getIcon() {
		return Icon;
	}

	public void setIcon(String icon) {
		this.Icon = icon;
	}

	public NavigationItemType getType() {
		return Type;
	}

	public void setType(NavigationItemType type) {
		this.Type = type;
	}

	public String getContent() {
		return Content;
	}

	public void setContent(String content) {
		this.Content = content;
	}

	public boolean isEnabled() {
		return IsEnabled;
	}

	public void setEnabled(boolean enabled) {
		this.IsEnabled = enabled;
	}

	public boolean isSystem() {
		return IsSystem;
	}

	public void setSystem(boolean system) {
		this.IsSystem = system;
	}

	public int getRank() {
		return Rank;
	}

	public void setRank(int rank) {
		this.Rank = rank;
	}

	public DateTime getDateAdded() {
		return DateAdded;
	}

	public void setDateAdded(DateTime dateAdded) {
		this.DateAdded = dateAdded;
	}

	public int getSchoolId() {
		return SchoolId;
	}

	public void setSchoolId(int id) {
		SchoolId = id;
	}
}
