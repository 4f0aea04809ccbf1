// Stand-in for the app-compat alert dialog and its builder (AndroidX), which no reachable registry serves; written from this app's callers.
package androidx.appcompat.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/** An alert dialog, built on the framework's AlertDialog. */
public class b {

    /** Builder: title, message and up to three buttons, all from resource ids. */
    public static class a {
        private final AlertDialog.Builder builder;

        public a(Context context) {
            builder = new AlertDialog.Builder(context);
        }

        /** Title. */
        public a b(int titleId) {
            builder.setTitle(titleId);
            return this;
        }

        /** Message. */
        public a a(int messageId) {
            builder.setMessage(messageId);
            return this;
        }

        /** Positive button. */
        public a c(int textId, DialogInterface.OnClickListener listener) {
            builder.setPositiveButton(textId, listener);
            return this;
        }

        /** Negative button. */
        public a a(int textId, DialogInterface.OnClickListener listener) {
            builder.setNegativeButton(textId, listener);
            return this;
        }

        /** Neutral button. */
        public a b(int textId, DialogInterface.OnClickListener listener) {
            builder.setNeutralButton(textId, listener);
            return this;
        }

        /** Creates the dialog (not shown yet). */
        public AlertDialog a() {
            return builder.create();
        }
    }
}
