// Stand-in for the app-compat alert dialog and its builder (AndroidX), which no reachable registry serves; written from this app's callers.
package androidx.appcompat.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/** An alert dialog, built on the framework's AlertDialog. */
public class b extends AlertDialog {

    protected b(Context context) {
        super(context);
    }

    /** Builder: title, message and up to three buttons, all from resource ids. */
    public static class a {
        private final Context context;
        private CharSequence title;
        private CharSequence message;
        private CharSequence positiveText;
        private CharSequence negativeText;
        private CharSequence neutralText;
        private DialogInterface.OnClickListener positiveListener;
        private DialogInterface.OnClickListener negativeListener;
        private DialogInterface.OnClickListener neutralListener;

        public a(Context context) {
            this.context = context;
        }

        /** Title. */
        public a b(int titleId) {
            title = context.getText(titleId);
            return this;
        }

        /** Message. */
        public a a(int messageId) {
            message = context.getText(messageId);
            return this;
        }

        /** Positive button. */
        public a c(int textId, DialogInterface.OnClickListener listener) {
            positiveText = context.getText(textId);
            positiveListener = listener;
            return this;
        }

        /** Negative button. */
        public a a(int textId, DialogInterface.OnClickListener listener) {
            negativeText = context.getText(textId);
            negativeListener = listener;
            return this;
        }

        /** Neutral button. */
        public a b(int textId, DialogInterface.OnClickListener listener) {
            neutralText = context.getText(textId);
            neutralListener = listener;
            return this;
        }

        /** Creates the dialog (not shown yet). */
        public b a() {
            b dialog = new b(context);
            if (title != null) {
                dialog.setTitle(title);
            }
            if (message != null) {
                dialog.setMessage(message);
            }
            if (positiveText != null) {
                dialog.setButton(BUTTON_POSITIVE, positiveText, positiveListener);
            }
            if (negativeText != null) {
                dialog.setButton(BUTTON_NEGATIVE, negativeText, negativeListener);
            }
            if (neutralText != null) {
                dialog.setButton(BUTTON_NEUTRAL, neutralText, neutralListener);
            }
            return dialog;
        }
    }
}
