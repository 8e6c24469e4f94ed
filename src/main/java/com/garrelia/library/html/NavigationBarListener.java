/*
 * Callbacks for changing a navigation bar's title and right-hand button, plus enums naming the
 * button's click behaviours and menu entries.
 */
package com.garrelia.library.html;

import java.util.Map;

public interface NavigationBarListener {
	public void changeNavigationBarTitle(String title);
	public void setRightBarItemText(String text);
	public void setRightBarItemClick(RIGHTBARCLICK clickType);
	public void hideRightBarItem();
	public void setRightBarItemClickParams(Map<String, String> params);
	
	public enum RIGHTBARCLICK {
		DISMISSMODALVIEW, REFRESH, OPENWEBSITE, CALLNATIVEFUNCTION, MENU
	}
	public enum MENUTYPES {
		facebook, email, addContact
	}
}
