package com.welletro.filebrowserfull.fragments;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.welletro.filebrowserfull.R;

import java.util.Arrays;
import java.util.List;

/**
 * Left menu of the settings screen. Each row index selects the SettingsType with the same ordinal
 * in the right pane.
 */
public class ApplicationSettingsLeft extends ListFragment {
	LayoutInflater applicationSettingsLeftinflater;
    ArrayAdapter<String> adapter;
	private String [] settings;
	

	
	/**
	 * Row 0 is checked by default because the right pane opens on the AutoDiscoSetup page.
	 */
	@Override
	// method that is called when the activity starts
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	    
		//populate the left menu buttons
		setUpButtons();
		
		// set the values for the list of buttons
		ListView lv = getListView();
		// set the background 
		lv.setSelector(R.drawable.tablet_list_selector);
		// enable only one element to be selected at one time
		lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		// set identical colors for the list elements
		lv.setCacheColorHint(Color.WHITE);
		// set as default the "Auto Discovery Setup" settings
		lv.setItemChecked(0, true);

	}

	 /**
	  * Keep this order in step with SettingsType: 0 AutoDiscoSetup, 1 GeneralSettings, 2 Help.
	  */
	 public void setUpButtons()
	 {
		 // setup the buttons that will be populated in the left menu
		 settings = new String[] {	
									getActivity().getResources().getString(R.string.auto_descovery_setup),
									getActivity().getResources().getString(R.string.settings),
									getActivity().getResources().getString(R.string.help)};	
		 								
		
		 // wrap the settings array into a list 
		 List<String> bottomList = Arrays.asList(settings);
		 
		 // populate the list 
		adapter = new ButtonLooksArrayAdapter(getActivity(), 
					R.layout.tablet_settings_row, bottomList); 
		setListAdapter(adapter);
				
		adapter.notifyDataSetChanged();
	 }
	
	@Override
	// detects which item from the menu list was pressed
	// takes a int position as parameter for detection
    public void onListItemClick(ListView l, View v, int position, long id) {
		l.setItemChecked(position, true);
        setSelection(position);
        // Save the general settings before show() replaces the right pane, because commitSettings
        // reads the toggles and slider of the page that is currently held.
        ApplicationSettingsRight.commitSettings();
        // The row position indexes SettingsType.values() directly, so the rows and the enum
        // constants must match in order and count. Any other position throws
        // ArrayIndexOutOfBoundsException.
        ApplicationSettingsRight.SettingsType.values()[position].show();
    }

	/**
	 * A specialization of the ArrayAdapter for settings buttons.
	 */
	private class ButtonLooksArrayAdapter extends ArrayAdapter<String> {
		/** The buttons of the list. */
		private List<String> buttons;
		private LayoutInflater li;

		/**
		 * Constructs this look using the specified <code>Context</code> and
		 * list <code>Objects</code>.
		 * 
		 */
		public ButtonLooksArrayAdapter(Context context, int textViewResourceId,
				List<String> objects) {
			super(context, textViewResourceId, objects);
			this.buttons = objects;
			this.li = LayoutInflater.from(context);
		}

		/**
		 * This is called for every row in the list.
		 * 
		 * @param position
		 *            The position of the row in the list.
		 * @param convertView
		 *            The row to be (re)used if not null.
		 * @param parent
		 *            The parent ViewGroup.
		 * @return The row view.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final TextView buttonName;
			// A recycled row keeps its TextView in the tag, so findViewById runs only once for
			// each inflated row.
			if (convertView == null) {
				// inflate the button name
				convertView = li.inflate(R.layout.tablet_settings_row, null);
				
				buttonName = (TextView) convertView.findViewById(R.id.button_name);
		
				convertView.setTag(buttonName);
			} else {
				// set the button name according to the convertView's Tag
				buttonName = (TextView)convertView.getTag();
			}

			//set the text for the button name
			buttonName.setText(this.buttons.get(position));
			return convertView;
		}
	}
}
