/*
 * Top-level list menu: tapping the first item opens the query screen with an extra telling it
 * where it was started from, the second opens the auto-update setting, and any other position does
 * nothing.
 */
package com.lenovo.fota;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

public class fota extends ListActivity {
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
	}

	@Override
	protected void onListItemClick(ListView lv, View v, int position, long id) {
		
		if (position == 0) {
			Intent i = new Intent(this, fotaquyndl.class);
			i.putExtra("com.lenovo.fota", "start from query");
			startActivity(i);
		} else if (position == 1) {
		    startActivity(new Intent(this, fotaautoupdate.class));
		}
	}
}
