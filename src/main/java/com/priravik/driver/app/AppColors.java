package com.priravik.driver.app;

/**
 * Colours set from code (ARGB).
 */
public final class AppColors {

    /** Highlight of a drop target while a zone is dragged: the app's semi-transparent blue. */
    public static final int colorTransparentBlue = AppConstants.colorTransparentBlue;

    private AppColors() {
    }
}
