package com.welletro.filebrowserfull.settings;

/**
 * The global session settings, one row of the settings table. Every flag is an int, 1 on and 0
 * off, as stored. A new object has the defaults of the row DatabaseManager seeds: tap sound and
 * auto keyboard on, all else off.
 */
public class ApplicationSettings {
	private int id;
	private int wallpaper = 0;
	private int windowDragging = 0;
	private int menuAnimations = 0;
	private int themes = 0;
	private int hqFonts = 0;
	private int tapSound = 1;
	private int autoKeyboard = 1;
	private int invertScrolling = 0;
	private int swapMouseButtons = 0;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int isWallpaperEnabled() {
		return wallpaper;
	}

	public void setWallpaperEnabled(int wallpaper) {
		this.wallpaper = wallpaper;
	}

	public int isWindowDraggingEnabled() {
		return windowDragging;
	}

	public void setWindowDraggingEnabled(int windowDragging) {
		this.windowDragging = windowDragging;
	}

	public int isMenuAnimationsEnabled() {
		return menuAnimations;
	}

	public void setMenuAnimationsEnabled(int menuAnimations) {
		this.menuAnimations = menuAnimations;
	}

	public int isThemesEnabled() {
		return themes;
	}

	public void setThemesEnabled(int themes) {
		this.themes = themes;
	}

	public int isHQFontsEnabled() {
		return hqFonts;
	}

	public void setHQFontsEnabled(int hqFonts) {
		this.hqFonts = hqFonts;
	}

	public int isTapSoundEnabled() {
		return tapSound;
	}

	public void setTapSoundEnabled(int tapSound) {
		this.tapSound = tapSound;
	}

	public int isAutoKeyboardEnabled() {
		return autoKeyboard;
	}

	public void setAutoKeyboardEnabled(int autoKeyboard) {
		this.autoKeyboard = autoKeyboard;
	}

	public int isInvertScrollingEnabled() {
		return invertScrolling;
	}

	public void setInvertScrollingEnabled(int invertScrolling) {
		this.invertScrolling = invertScrolling;
	}

	public int isSwapMouseButtonsEnabled() {
		return swapMouseButtons;
	}

	public void setSwapMouseButtonsEnabled(int swapMouseButtons) {
		this.swapMouseButtons = swapMouseButtons;
	}
}
