/*
 * Shows the questions for one help topic and opens each answer in a dialog. It reuses
 * HelpActivity's screen: the inherited onCreate builds the list, and this onCreate reads the topic
 * index from the intent and shows its title. The inherited onStart then calls the overridden
 * setupListView. The topic index picks a question array and an answer array that are paired by
 * position, so tapping a question shows the answer at the same index.
 */
package com.lorsalia.schs.ui.activities;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.lorsalia.schs.R;

public class HelpTextActivity extends HelpActivity {
	public static final String HELP_TEXT = "com.lorsalia.help_text";

	/**
	 * Topic index from the HELP_TEXT extra, defaulting to 0 (General); it indexes help_items,
	 * allQuesArray and allAnsArray, so it must be from 0 to 4.
	 */
	public int m_help_text_type;

	/**
	 * Each question array has an answer array of the same length (2, 7, 6, 4 and 5 entries), and
	 * they are matched index by index.
	 */
	public static final Integer[] help_general_ques = { R.string.help_general_q1,
		R.string.help_general_q2 };
	public static final Integer[] help_general_ans = { R.string.help_general_a1, R.string.help_general_a2 };

	public static final Integer[] help_bp_ques = { R.string.help_bp_q1, R.string.help_bp_q2, R.string.help_bp_q3,
		R.string.help_bp_q4, R.string.help_bp_q5, R.string.help_bp_q6, R.string.help_bp_q7 };
	public static final Integer[] help_bp_ans = { R.string.help_bp_a1, R.string.help_bp_a2, R.string.help_bp_a3, R.string.help_bp_a4,
		R.string.help_bp_a5, R.string.help_bp_a6, R.string.help_bp_a7 };

	public static final Integer[] help_hr_ques = { R.string.help_hr_q1, R.string.help_hr_q2, R.string.help_hr_q3, R.string.help_hr_q4,
		R.string.help_hr_q5, R.string.help_hr_q6 };
	public static final Integer[] help_hr_ans = { R.string.help_hr_a1, R.string.help_hr_a2, R.string.help_hr_a3, R.string.help_hr_a4,
		R.string.help_hr_a5, R.string.help_hr_a6 }; 

	public static final Integer[] help_temp_ques = { R.string.help_temp_q1, R.string.help_temp_q2, R.string.help_temp_q3,
		R.string.help_temp_q4 };
	public static final Integer[] help_temp_ans = { R.string.help_temp_a1, R.string.help_temp_a2, R.string.help_temp_a3,
		R.string.help_temp_a4 }; 

	public static final Integer[] help_spo2_ques = { R.string.help_spo2_q1, R.string.help_spo2_q2, R.string.help_spo2_q3,
		R.string.help_spo2_q4, R.string.help_spo2_q5 };
	public static final Integer[] help_spo2_ans = { R.string.help_spo2_a1, R.string.help_spo2_a2, R.string.help_spo2_a3,
		R.string.help_spo2_a4, R.string.help_spo2_a5 }; 

	/**
	 * The numeric values match the topic indexes used by help_items, allQuesArray and allAnsArray.
	 */
	public enum HELP_TEXT_TYPE {
		GENERAL(0), BP(1), HR(2), TEMP(3), SPO2(4);

		int state;
		private HELP_TEXT_TYPE(int value) {
			state = value;
		}

		int val() {
			return state;
		}

	};

	/**
	 * The order must follow help_items 0 to 4: General, Blood Pressure, Heart Rate, Temperature,
	 * SpO2.
	 */
	Integer [][] allQuesArray = { help_general_ques, help_bp_ques, help_hr_ques, help_temp_ques, help_spo2_ques }; 
	Integer [][] allAnsArray = { help_general_ans, help_bp_ans, help_hr_ans, help_temp_ans, help_spo2_ans }; 

	Integer[] m_ques_array;
	Integer[] m_ans_array;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setBackButtonEnable();
		right_drawable=NO_MENU_DRAWABLE;

		// Read after super.onCreate has built the list and before onStart calls setupListView,
		// which depends on it.
		m_help_text_type = getIntent().getIntExtra(HELP_TEXT, 0);

		TextView tw = (TextView) findViewById(R.id.txt_help_title);
		tw.setVisibility(View.VISIBLE);
		tw.setText(help_items[m_help_text_type]);
		tw.setTypeface(Typeface.createFromAsset(getAssets(),
				"fonts/klavika-bold.otf"));
		View v = findViewById(R.id.line_view_1);
		v.setVisibility(View.VISIBLE);
	}

	protected void setupListView() {
		// Picks the topic's paired arrays; a topic index outside 0 to 4 would throw here.
		m_ques_array = allQuesArray[m_help_text_type];
		m_ans_array = allAnsArray[m_help_text_type];
		help_listView.setAdapter(new HelpTextAdapter(this, R.id.list_help_items,
				m_ques_array));

		help_listView
		.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> adapterView, View v,
					int pos, long row_id) {

				Dialog dialog = new Dialog(HelpTextActivity.this);

				// requestWindowFeature has to come before setContentView.
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

				dialog.setContentView(R.layout.help_info_called_out);
				TextView help_text = (TextView) dialog
						.findViewById(R.id.txt_help_text);
				// Only the last setMovementMethod and setText take effect, so the answer shows as
				// rendered HTML with clickable links.
				help_text.setMovementMethod(new ScrollingMovementMethod()); 
				help_text.setMovementMethod(new LinkMovementMethod());
				help_text.setText(m_ans_array[pos]);
				help_text.setText(Html.fromHtml(getResources().getString(m_ans_array[pos])));

				dialog.show();

			}
		});

	}

	private class HelpTextAdapter extends ArrayAdapter<Integer> {

		public HelpTextAdapter(Context context, int resource, Integer[] objects) {
			super(context, resource, objects);
		}

		/**
		 * Each row shows the question string for its position, looked up from the resource id
		 * stored in m_ques_array.
		 */
		public View getView(int position, View v, ViewGroup parent) {

			if (v == null) {
				// This a new view we inflate the new layout
				LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = inflater.inflate(R.layout.help_item_detail_row, null);
			}

			TextView tw = (TextView) v.findViewById(R.id.txt_help_item);
			tw.setText(getString(m_ques_array[position]));
			tw.setTypeface(Typeface.createFromAsset(getAssets(),
					"fonts/klavika-light.otf"));
			return v;
		}
	}
}
