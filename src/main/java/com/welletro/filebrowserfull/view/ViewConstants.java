package com.welletro.filebrowserfull.view;

/**
 * Shared by the View screens (ViewEditActivity, ViewConnectActivity). Neither reads a member of
 * it, so it declares none.
 */
public interface ViewConstants {
}
