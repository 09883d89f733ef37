// Stand-in for es.dmoral.toasty.Toasty (Toasty library), which is not served on Maven Central.
// Only the members the app calls: success, warning and Config. A Toasty is a plain Toast whose
// text is the message, tinted with the colours set through Config where the Toast has a view (no icon).
package es.dmoral.toasty;

import android.content.Context;
import android.graphics.PorterDuff;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

public class Toasty {
    // Set by Config.apply(); until then a Toasty looks like the framework's plain Toast.
    private static Integer successColor, warningColor, textColor;

    public static Toast success(Context context, CharSequence message, int duration, boolean withIcon) {
        return custom(context, message, duration, successColor);
    }

    public static Toast warning(Context context, CharSequence message, int duration, boolean withIcon) {
        return custom(context, message, duration, warningColor);
    }

    private static Toast custom(Context context, CharSequence message, int duration, Integer tint) {
        Toast toast = Toast.makeText(context, message, duration);
        View view = toast.getView();
        if (view != null) {
            if (tint != null && view.getBackground() != null)
                view.getBackground().mutate().setColorFilter(tint, PorterDuff.Mode.SRC_IN);
            View text = view.findViewById(android.R.id.message);
            if (textColor != null && text instanceof TextView)
                ((TextView) text).setTextColor(textColor);
        }
        return toast;
    }

    public static class Config {
        private Integer successColor = Toasty.successColor;
        private Integer warningColor = Toasty.warningColor;
        private Integer textColor = Toasty.textColor;

        public static Config getInstance() {
            return new Config();
        }

        public Config setSuccessColor(int color) {
            successColor = color;
            return this;
        }

        public Config setWarningColor(int color) {
            warningColor = color;
            return this;
        }

        public Config setTextColor(int color) {
            textColor = color;
            return this;
        }

        public void apply() {
            Toasty.successColor = successColor;
            Toasty.warningColor = warningColor;
            Toasty.textColor = textColor;
        }
    }
}
