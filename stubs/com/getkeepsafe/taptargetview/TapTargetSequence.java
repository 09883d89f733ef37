// Stand-in for com.getkeepsafe.taptargetview.TapTargetSequence (TapTargetView): the served
// releases (1.13+) need AndroidX, which is not served. Only the members the app calls. Each
// target in turn is shown as a plain Dialog just below its view, holding the title and the
// description in the target's colours; a tap on that content steps on (onSequenceStep(target,
// true)), and after the last target onSequenceFinish() is called. Cancelling the dialog (back, or
// a tap outside it when considerOuterCircleCanceled) steps on with targetClicked false when
// continueOnCancel, else ends the sequence with onSequenceCanceled(target).
package com.getkeepsafe.taptargetview;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TapTargetSequence {
    public interface Listener {
        void onSequenceFinish();

        void onSequenceStep(TapTarget lastTarget, boolean targetClicked);

        void onSequenceCanceled(TapTarget lastTarget);
    }

    private final Activity activity;
    private final List<TapTarget> targets = new ArrayList<>();
    private Listener listener;
    private boolean continueOnCancel;
    private boolean considerOuterCircleCanceled;
    private int index = -1;

    public TapTargetSequence(Activity activity) {
        this.activity = activity;
    }

    public TapTargetSequence targets(TapTarget... targets) {
        this.targets.addAll(Arrays.asList(targets));
        return this;
    }

    public TapTargetSequence listener(Listener listener) {
        this.listener = listener;
        return this;
    }

    public TapTargetSequence continueOnCancel(boolean status) {
        continueOnCancel = status;
        return this;
    }

    public TapTargetSequence considerOuterCircleCanceled(boolean status) {
        considerOuterCircleCanceled = status;
        return this;
    }

    public void start() {
        index = -1;
        showNext();
    }

    private void showNext() {
        index++;
        if (index >= targets.size()) {
            if (listener != null)
                listener.onSequenceFinish();
            return;
        }
        final TapTarget target = targets.get(index);
        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        int textColor = activity.getResources().getColor(target.textColorRes);
        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setBackgroundColor(activity.getResources().getColor(target.outerCircleColorRes));
        int pad = Math.round(16 * activity.getResources().getDisplayMetrics().density);
        content.setPadding(pad, pad, pad, pad);
        TextView title = new TextView(activity);
        title.setText(target.title);
        title.setTextSize(20);
        title.setTextColor(textColor);
        TextView description = new TextView(activity);
        description.setText(target.description);
        description.setTextColor(textColor);
        content.addView(title);
        content.addView(description);
        content.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.setOnCancelListener(null);
                dialog.dismiss();
                if (listener != null)
                    listener.onSequenceStep(target, true);
                showNext();
            }
        });
        dialog.setContentView(content);
        dialog.setCanceledOnTouchOutside(considerOuterCircleCanceled);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface d) {
                if (continueOnCancel) {
                    if (listener != null)
                        listener.onSequenceStep(target, false);
                    showNext();
                } else if (listener != null) {
                    listener.onSequenceCanceled(target);
                }
            }
        });

        // Place the dialog just below the target view.
        int[] location = new int[2];
        target.view.getLocationOnScreen(location);
        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        params.y = location[1] + target.view.getHeight();
        dialog.getWindow().setAttributes(params);
        dialog.show();
    }
}
