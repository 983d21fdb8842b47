/*
 * Stand-in for material-dialogs 0.9 (not served): the button a callback is called for.
 */
package com.afollestad.materialdialogs;

public enum DialogAction {
    /**
     * material-dialogs also has NEUTRAL and NEGATIVE.
     */
    POSITIVE
}
