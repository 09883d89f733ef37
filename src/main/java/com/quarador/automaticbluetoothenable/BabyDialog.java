/*
 * Dialog fragment that sets the "baby_looping" preference from a radio group. On creation it
 * checks the child at the stored position (default 2). On submit it parses the checked button's
 * label as an integer, saves it and dismisses the dialog.
 */
package com.quarador.automaticbluetoothenable;

import android.app.DialogFragment;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;

public class BabyDialog extends DialogFragment {

    SharedPreferences prefsy;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final View rootView = inflater.inflate(
                R.layout.fragment_baby_dialog, container, false);
        Button submitButton = (Button) rootView.findViewById(R.id.submitButton);
        final RadioGroup surveyRadioGroup = (RadioGroup) rootView.findViewById(R.id.moodRadioGroup);

        prefsy = PreferenceManager.getDefaultSharedPreferences(getActivity());

        int selected_radio = prefsy.getInt("baby_looping",2);

        // The stored value is used as a child position, e.g. 2 checks the third radio button. The
        // value must therefore be a valid index in moodRadioGroup, or getChildAt returns null.
        surveyRadioGroup.check(surveyRadioGroup.getChildAt(selected_radio).getId());

        submitButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                /*
                 * When Submit is hit, find out which option is selected and store
                 * its numeric label as the "baby_looping" preference.
                 */
                int selectedId = surveyRadioGroup.getCheckedRadioButtonId();
                RadioButton selectedRadioButton = (RadioButton) rootView.findViewById(selectedId);

                // Each button's label text must be a plain integer; otherwise parseInt throws
                // NumberFormatException.
                int baby_looping = Integer.parseInt(selectedRadioButton.getText().toString());

                prefsy.edit().putInt("baby_looping", baby_looping).commit();

                dismiss();
            }
        });
        return rootView;
    }
}
