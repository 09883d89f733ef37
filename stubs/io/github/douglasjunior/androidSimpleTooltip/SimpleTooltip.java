// Stand-in for io.github.douglasjunior.androidSimpleTooltip.SimpleTooltip (android-simple-tooltip),
// which is not served on Maven Central. Only the members the app calls: the Builder and show/dismiss.
// The tooltip is a PopupWindow holding a TextView of the text, placed above (Gravity.TOP) or below
// the anchor view; a tap on it dismisses it. The overlay and animation options are taken, not drawn.
package io.github.douglasjunior.androidSimpleTooltip;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

public class SimpleTooltip {
    private final Builder builder;
    private PopupWindow popup;

    private SimpleTooltip(Builder builder) {
        this.builder = builder;
    }

    public void show() {
        View anchor = builder.anchorView;
        TextView text = new TextView(builder.context);
        text.setText(builder.text);
        text.setTextColor(builder.textColor);
        text.setBackgroundColor(Color.DKGRAY);
        int pad = Math.round(8 * builder.context.getResources().getDisplayMetrics().density);
        text.setPadding(pad, pad, pad, pad);
        text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        popup = new PopupWindow(text, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        popup.setOutsideTouchable(true);
        popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        text.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        // In this stub any gravity but Gravity.TOP shows the tooltip below the anchor, whereas the
        // library also places it at the start, end or centre; for TOP, a 48 px anchor and a 30 px
        // tooltip give yoff -78, which lifts the tooltip above the anchor.
        int yoff = builder.gravity == Gravity.TOP ? -(anchor.getHeight() + text.getMeasuredHeight()) : 0;
        popup.showAsDropDown(anchor, 0, yoff);
    }

    public void dismiss() {
        if (popup != null)
            popup.dismiss();
    }

    public static class Builder {
        private final Context context;
        private View anchorView;
        private CharSequence text = "";
        private int gravity = Gravity.BOTTOM;
        private int textColor = Color.WHITE;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder anchorView(View anchorView) {
            this.anchorView = anchorView;
            return this;
        }

        public Builder text(CharSequence text) {
            this.text = text;
            return this;
        }

        public Builder gravity(int gravity) {
            this.gravity = gravity;
            return this;
        }

        public Builder textColor(int textColor) {
            this.textColor = textColor;
            return this;
        }

        public Builder animated(boolean animated) {
            return this;
        }

        public Builder transparentOverlay(boolean transparentOverlay) {
            return this;
        }

        public SimpleTooltip build() {
            return new SimpleTooltip(this);
        }
    }
}
