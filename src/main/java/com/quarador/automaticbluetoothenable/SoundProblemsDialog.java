/*
 * Dialog fragment that lets the user choose whether any sound should be routed, stored as the
 * route_any_sound boolean. It preselects the first radio button when the saved value is true or
 * missing, and the second when it is false. On submit it writes the choice back with a synchronous
 * commit and dismisses itself.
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

public class SoundProblemsDialog extends DialogFragment{
	SharedPreferences prefsy;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
	    // get the root layout
	    final View rootView = inflater.inflate(R.layout.fragment_sound_problems_dialog, container, false);

	    // get the objects from the view
	    Button submitButton = (Button)rootView.findViewById(R.id.submitButton);
	    final RadioGroup surveyRadioGroup = (RadioGroup)rootView.findViewById(R.id.moodRadioGroup);

	    //setting default value
	    prefsy = PreferenceManager.getDefaultSharedPreferences(getActivity());
	    // A missing key counts as true, so first use selects index 0.
	    boolean route_any_sound = prefsy.getBoolean("route_any_sound", true);
	    int selected_radio = 0;

	    if(!route_any_sound)
	    {
		    selected_radio = 1;
	    }

	    // Checks by the child's view id, so the layout's group must hold at least two children.
	    surveyRadioGroup.check(surveyRadioGroup.getChildAt(selected_radio).getId());

	    // attach listener to submit button
	    submitButton.setOnClickListener(new View.OnClickListener() {

	        @Override
	        public void onClick(final View v) {

	            // find out which the radioButton is checked
	            int selectedId = surveyRadioGroup.getCheckedRadioButtonId();

	            final RadioButton selectedRadioButton = (RadioButton)rootView.findViewById(selectedId);

	            //this will return the index of the particular radio button from the group.
	            int idx = surveyRadioGroup.indexOfChild(selectedRadioButton);
	            // Only index 1 stores false; every other index, including -1 when nothing is
	            // checked, stores true.
	            boolean route_any_sound = true;

	            if(idx == 1)
	            	route_any_sound = false;

	            prefsy.edit().putBoolean("route_any_sound", route_any_sound).commit();

	            dismiss();
	        }

	    });

	    return rootView;
	}
}
