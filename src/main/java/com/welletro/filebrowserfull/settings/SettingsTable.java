package com.welletro.filebrowserfull.settings;

/**
 * The settings table created in DatabaseManager. The indices follow the column order of its
 * create statement, because getSettings reads a full row by index.
 */
public class SettingsTable {
	public static final String NAME = "settings";
	static public enum Columns {
		ID(0, "id"),
		EnableWallpaper(1, "wallpaper"),
		EnableWindowDragging(2, "win_drag"),
		EnableMenuAnimation(3, "menu_anim"),
		EnableThemes(4, "themes"),
		EnableHQFonts(5, "hq_fonts"),
		EnableTapSound(6, "tap_sound"),
		EnableAutoKeyboard(7, "auto_keyboard"),
		EnableInvertScrolling(8, "invert_scrolling"),
		EnableSwapMouseButtons(9, "swap_mouse_buttons");

		public final int index;
		public final String name;

		Columns(final int index, final String name){
			this.index = index;
			this.name = name;
		}
	}
}
