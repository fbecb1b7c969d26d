/*
 * Builds an icon tint step by step and applies it in one pass. on wraps the menu, the two setters
 * record colour and alpha, and apply walks every item and skips those without an icon. Alpha
 * starts fully opaque, so leaving it unset only recolours.
 */
package com.dratavel.edu;

import android.app.Activity;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.Menu;

/**
 * Tints the icons of a menu: MenuTint.on(menu).setMenuItemIconColor(c).setMenuItemIconAlpha(a).apply(activity).
 */
public class MenuTint {
	private final Menu mMenu;
	private int mColour;
	private int mAlpha = 0xFF;

	private MenuTint(Menu menu) {
		mMenu = menu;
	}

	public static MenuTint on(Menu menu) {
		return new MenuTint(menu);
	}

	public MenuTint setMenuItemIconColor(int colour) {
		mColour = colour;
		return this;
	}

	public MenuTint setMenuItemIconAlpha(int alpha) {
		mAlpha = alpha;
		return this;
	}

	public void apply(Activity activity) {
		for (int i = 0; i < mMenu.size(); i++) {
			Drawable icon = mMenu.getItem(i).getIcon();
			if (icon != null) {
				// mutate gives the icon its own state, so the filter does not reach other holders
				// of the same drawable; SRC_ATOP keeps the icon's shape and paints the colour over
				// it.
				icon.mutate().setColorFilter(mColour, PorterDuff.Mode.SRC_ATOP);
				icon.setAlpha(mAlpha);
			}
		}
	}
}
