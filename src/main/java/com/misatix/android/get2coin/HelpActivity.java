/*
 * Shows a three-row help list and acts on taps: the first row opens WebViewerActivity on a fixed
 * help page, and the other two show the license or privacy text in an HTML dialog via loadPage.
 * Row order is shared by HelpAdapter.bindView, which draws the rows, and onListItemClick, which
 * handles them, so both switches must change together. The up button in the action bar finishes
 * the activity.
 */
package com.misatix.android.get2coin;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

public class HelpActivity extends AppCompatActivity {
	/**
	 * Held in a field so the OK button's listener can dismiss it; each loadPage call replaces it
	 * with the newest dialog.
	 */
	AlertDialog mAlert;
	@Override
	protected void onStart() {
		super.onStart();
		// Runs each time the activity becomes visible again, so App.setCurrentActivity is handed
		// this screen on every return to it.
		App.setCurrentActivity(this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		setContentView(R.layout.more_settings);

		HelpAdapter adapter = new HelpAdapter(this, R.layout.contact_picker);
		ListView lv = findViewById(R.id.list);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
									long arg3) {
				onListItemClick((ListView) arg0, arg1, arg2, arg3);
			}
		});
		lv.setAdapter(adapter);
	}

	public void loadPage(String which) {
    	// The language tag picks the file suffix, so for "en-US" a request for "license" looks for
    	// <filesDir>/license.html.en-US.
    	String locale = getResources().getConfiguration().locale.toLanguageTag();
		try {
			InputStream iS;
            // a localized copy in the files dir takes precedence over the bundled resource
            String fileName = getFilesDir().getAbsolutePath() + "/" + which + ".html." + locale;
            File file = new File(fileName);
            if (file.exists()) {
				iS = new BufferedInputStream(new FileInputStream(file));
			} else
				iS = getResources().openRawResource(which.equals("license") ? R.raw.license : R.raw.privacy);
        	// The buffer is sized from available(), with 8192 bytes when that reports zero, and
        	// the loop reads until the stream ends.
        	byte[] b = new byte[iS.available() == 0 ? 8192 : iS.available()];
			while (iS.read(b) != -1) {
			}
			iS.close();
        
			// setCancelable(false) makes back and outside taps do nothing, so the OK button is the
			// only way to close; Html.fromHtml turns the HTML into styled text with link spans.
			mAlert = new AlertDialog.Builder(this).setTitle(R.string.app_name).setMessage(Html.fromHtml(new String(b))).setCancelable(false)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							mAlert.dismiss();
						}
					}).create();
			mAlert.show();
			App.fixDlgStyle(mAlert);
			// The message TextView is looked up only after show(), and it gets LinkMovementMethod
			// so links in the HTML respond to taps.
			TextView tv = mAlert.findViewById(android.R.id.message);
			tv.setMovementMethod(LinkMovementMethod.getInstance());
		} catch (Exception e) {
		}
	
	}
	public void onListItemClick(ListView l, View v, int position, long id) {
        switch (position) {

            case 0:
			    Intent myIntent = new Intent(App.getContext(), WebViewerActivity.class);
			    myIntent.putExtra("EXTRA_OAUTH_URL", "https://www.helpdesk.example/faqs");
                // Starting from the application context rather than this activity requires
                // FLAG_ACTIVITY_NEW_TASK.
                myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			    App.getContext().startActivity(myIntent);
				break;
            case 1:
				loadPage("license");
				break;
			case 2:
				loadPage("privacy");
				break;
		}

	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// android.R.id.home is the up arrow enabled in onCreate; anything else returns false
			// so other handlers may take it.
			case android.R.id.home:
				finish();
				return true;

			default:
				return false;
		}
	}
    /**
     * Holds no data items: getCount fixes the row count at 3, and bindView fills each row from its
     * position alone.
     */
    class HelpAdapter extends ArrayAdapter<String> {
		public HelpAdapter(Context context, int textViewResourceId) {
			super(context, textViewResourceId);
		}
		
		@Override
	   	 public View getView(int position, View convertView, ViewGroup parent) {
			getItemViewType(position);
			// A new settings_row is inflated on every call; convertView is not reused.
			View v = getLayoutInflater().inflate(R.layout.settings_row, parent, false);
			bindView(position,  v);
			return(v);
		}

		@Override
		public int getItemViewType(int position) {
			return(0);
		}

		@Override
		public int getViewTypeCount() {
			return(1);
		}
		@Override
		public int getCount() {
			// Must match the cases in bindView and onListItemClick; rows past position 2 would
			// keep the layout's default image and text.
			return(3);	
		}
		private void bindView(int position, View view) {
			ImageView image = view.findViewById(R.id.image);
			// Clips the image to its view's outline so the icon takes the shape of that outline.
			image.setClipToOutline(true);
			TextView txt = view.findViewById(R.id.name);
			switch (position) {
                case 0:
					image.setImageResource(R.drawable.faqs);
				    txt.setText(getString(R.string.faqs));
					break;
				case 1:
					image.setImageResource(R.drawable.license);
					txt.setText(getString(R.string.license));
					break;
				case 2:
					image.setImageResource(R.drawable.privacy);
					txt.setText(getString(R.string.privacyPolicy));
					break;
			}
		}
	}
}
