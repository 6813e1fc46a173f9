/*
 * Lists the server URLs from the server_url array resource. Tapping one saves that URL string in
 * the default shared preferences under server_key and closes the screen.
 */
package com.jalvivio.client.android.app.activity;

import android.app.ListActivity;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.jalvivio.client.android.app.R;

/**
 * Debug builds only: lists the server URLs; picking one stores it under "server_key" and closes.
 */
public class ServerSelectionActivity extends ListActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initialUISetup();
	}

	public void initialUISetup() {
		// Must precede setListAdapter, which sets the content view.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
				getResources().getStringArray(R.array.server_url)));
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// commit writes synchronously before finish, so the choice is already stored when the
		// previous screen resumes.
		PreferenceManager.getDefaultSharedPreferences(this).edit()
				.putString("server_key", (String) l.getItemAtPosition(position)).commit();
		finish();
	}
}
