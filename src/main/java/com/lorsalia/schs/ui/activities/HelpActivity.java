/*
 * Lists the help topics and sends each tapped row to its target. onCreate inflates the list into
 * the base container, and onStart calls setupListView. HelpTextActivity overrides setupListView to
 * reuse the same screen for one topic's questions. Rows 0 to 4 open HelpTextActivity with the row
 * index as the topic, rows 5 and 6 open WebviewActivity on a policy page, and row 7 starts an
 * email to support.
 */
package com.lorsalia.schs.ui.activities;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lorsalia.schs.R;

public class HelpActivity extends NavigationDrawerBaseActivity {
	private static final String TAG = HelpActivity.class.getSimpleName();

	/**
	 * Row order matters: indexes 0 to 4 are passed to HelpTextActivity as topic numbers and must
	 * line up with its question and answer tables, and 5 to 7 must match the fixed cases in
	 * setupListView.
	 */
	public static final String[] help_items = { "General", "Blood Pressure", "Heart Rate", "Temperature", "SpO2",
		"Privacy Policy", "Terms of Use", "Support" };

	protected ListView help_listView;
	protected FrameLayout m_root_layout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		m_root_layout = (FrameLayout) findViewById(R.id.container);
		getLayoutInflater().inflate(R.layout.fragment_help,
				m_root_layout, true);
		
		// Kept in a field so that setupListView, including the subclass override, can fill the
		// list once onStart runs.
		help_listView = (ListView) m_root_layout.findViewById(R.id.list_help_items);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Runs on every start, so the adapter and click listener are rebuilt each time.
		setupListView();
	}

	protected void setupListView() {
		help_listView.setAdapter(new HelpListAdapter(this, R.id.list_help_items,
				help_items));

		help_listView
		.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = null;
				switch (position) {
				case 5: // Privacy Page
					intent = new Intent(HelpActivity.this, WebviewActivity.class);
		            intent.putExtra("destination_url", "http://r.vitals-app.example/PrivacyPolicy/Scout/SCHS");
		            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		            startActivity(intent);
					break;
				case 6: // Terms of use Page
					intent = new Intent(HelpActivity.this, WebviewActivity.class);
		            intent.putExtra("destination_url", "http://r.vitals-app.example/TermsOfUse/Scout/SCHS");
		            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		            startActivity(intent);
					break;
				case 7: // Support email
					// ACTION_SEND typed as message/rfc822 makes the chooser offer mail apps, with
					// the support address and subject filled in.
					Intent emailIntent = new Intent(Intent.ACTION_SEND);
					/* Fill it with Data */
					emailIntent.setType("message/rfc822");
					emailIntent.putExtra(Intent.EXTRA_EMAIL,
							new String[] { "support@vitals-app.example" });
					emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Help needed");
					emailIntent.putExtra(Intent.EXTRA_TEXT, "");

					/* Send it off to the Activity Chooser */
					try {
						startActivity(Intent.createChooser(emailIntent,
								"Send mail to Lorsalia support using ..."));
					} catch (ActivityNotFoundException e) {
						Toast.makeText(getApplicationContext(),
								"There are no email clients installed.",
								Toast.LENGTH_SHORT).show();

						AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
								HelpActivity.this);

						// set title
						alertDialogBuilder.setTitle("Email not configured");

						// set dialog message
						alertDialogBuilder
						.setMessage(
								"Oops! Looks like you don't have email setup on this phone. Email support@vitals-app.example for help.")
								.setCancelable(false)
								.setPositiveButton("OK",
										new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int id) {
										dialog.dismiss();
									}
								});
						// create alert dialog
						AlertDialog alertDialog = alertDialogBuilder.create();

						// show it
						alertDialog.show();
					}
					break;
				case 0:
				case 1:
				case 2:
				case 3:
				// The row position itself becomes the topic index that HelpTextActivity reads back
				// from HELP_TEXT.
				case 4: // Help text Page
					intent = new Intent(HelpActivity.this, HelpTextActivity.class);
					intent.putExtra(HelpTextActivity.HELP_TEXT, position);
					startActivity(intent);
					break;
				}
			}
		});
	}
	
	/**
	 * Sets this screen's action bar title just before restoreActionBar is called, each time the
	 * options menu is built.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		m_action_bar_title = "HELP";
		restoreActionBar();
		return super.onCreateOptionsMenu(menu);
	}

	private class HelpListAdapter extends ArrayAdapter<String> {

		public HelpListAdapter(Context context, int resource, String[] objects) {
			super(context, resource, objects);

		}

		/**
		 * Reuses a recycled row when one is given and otherwise inflates help_item_row; the label
		 * always comes from help_items at the same position, and the font asset is loaded on every
		 * call.
		 */
		public View getView(int position, View v, ViewGroup parent) {

			if (v == null) {
				// This a new view we inflate the new layout
				LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = inflater.inflate(R.layout.help_item_row, null);
			}

			TextView tw = (TextView) v.findViewById(R.id.txt_help_item);
			tw.setText(help_items[position]);
			tw.setTypeface(Typeface.createFromAsset(getAssets(),
					"fonts/klavika-light.otf"));
			return v;
		}
	}
}
