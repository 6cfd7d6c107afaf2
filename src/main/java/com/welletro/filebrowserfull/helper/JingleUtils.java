package com.welletro.filebrowserfull.helper;

import com.welletro.filebrowserfull.utils.StringUtils;

/**
 * Checks made before a Jingle (Google Talk) login.
 */
public final class JingleUtils {

    private JingleUtils() {
    }

    /**
     * False when either value is empty or blank, or the username is not an e-mail address (has no
     * "@"), the same checks WizardActivity makes before its login.
     */
    public static boolean hasValidCredentials(String username, String password) {
        return StringUtils.isNotEmptyOrNull(username, password) && username.contains("@");
    }
}
