/*
 * Stand-in for material-dialogs 0.9 (not served): a real dialog on the platform's AlertDialog.
 * The positive button calls the onPositive callback; the negative button closes the dialog.
 */
package com.afollestad.materialdialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.annotation.NonNull;

public class MaterialDialog {

    public interface SingleButtonCallback {
        void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which);
    }

    public static class Builder {
        private final AlertDialog.Builder builder;
        /**
         * The library's MaterialDialog is itself a Dialog; this object is not tied to the
         * AlertDialog on screen, so the instance passed to onPositive and returned by show cannot
         * dismiss or change it.
         */
        private final MaterialDialog materialDialog = new MaterialDialog();
        private CharSequence positiveText;
        private SingleButtonCallback onPositive;

        public Builder(@NonNull Context context) {
            builder = new AlertDialog.Builder(context);
        }

        public Builder title(@NonNull CharSequence title) {
            builder.setTitle(title);
            return this;
        }

        public Builder content(@NonNull CharSequence content) {
            builder.setMessage(content);
            return this;
        }

        public Builder negativeText(@NonNull CharSequence text) {
            builder.setNegativeButton(text, null);
            return this;
        }

        public Builder positiveText(@NonNull CharSequence text) {
            positiveText = text;
            return this;
        }

        public Builder onPositive(@NonNull SingleButtonCallback callback) {
            onPositive = callback;
            return this;
        }

        public MaterialDialog show() {
            builder.setPositiveButton(positiveText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface d, int which) {
                    if (onPositive != null) {
                        onPositive.onClick(materialDialog, DialogAction.POSITIVE);
                    }
                }
            });
            builder.show();
            return materialDialog;
        }
    }
}
