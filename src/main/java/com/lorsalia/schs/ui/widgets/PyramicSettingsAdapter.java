/*
 * Shows each vital-sign name as a list row with an icon, a summary of the latest reading, a unit
 * label and a small trend graph. The constructor reads every scan result once, newest first. It
 * keeps the first one as the latest reading and wraps each one in its own GraphViewData; every
 * row's graph is given that same list. Each row's icon and vital type come from where its label
 * sits in pyramic_items. Row ids come from each label's index in the list given to the
 * constructor, so an id follows its label when rows are reordered.
 */
package com.lorsalia.schs.ui.widgets;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.text.SpannableStringBuilder;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorsalia.schs.R;
import com.lorsalia.schs.contentprovider.LorsaliaProvider;
import com.lorsalia.schs.contentprovider.adaptors.ScanResultsValueInterpreter;
import com.lorsalia.schs.contentprovider.database.tables.ScanResultsTable;
import com.lorsalia.schs.contentprovider.model.RawScanResultsContentValuesHolder;
import com.lorsalia.schs.ui.widgets.graph.GraphViewData;
import com.lorsalia.schs.ui.widgets.graph.LorsaliaGraphOverview;
import com.lorsalia.schs.utils.AccountUtils;
import com.lorsalia.schs.utils.Constant;
import com.lorsalia.schs.utils.FormatUtils;
import com.lorsalia.schs.utils.UnitConversionUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class PyramicSettingsAdapter extends ArrayAdapter<String> {

	Activity m_Activity;
	List<String> list; 
	ContentResolver cr;
	/**
	 * One GraphViewData per scan-result row, newest first, built once in the constructor; every
	 * row's graph receives this same list.
	 */
	ArrayList<GraphViewData> graph_datas;
	 
	public static final String[] pyramic_items = {"BLOOD PRESSURE", "HEART RATE", "TEMPERATURE", "SPO2"};
	public static final int[] pyramic_drawable = { R.drawable.ic_blood_pressure, R.drawable.ic_heart_rate, R.drawable.ic_temperature, R.drawable.ic_spo2 };
	/**
	 * Newest scan result, or null when the query returned no rows; getVitalStyleString reads it
	 * for every row's summary.
	 */
	RawScanResultsContentValuesHolder last_scan_result;
	final int INVALID_ID = -1;
	/**
	 * Maps each label to its index in the constructor's list, giving getItemId an id that does not
	 * depend on the row's current position.
	 */
	HashMap<String, Integer> mIdMap = new HashMap<String, Integer>();
	 
	public PyramicSettingsAdapter(Context context, int textViewResourceId, List<String> objects) {
		super(context, textViewResourceId, objects);
		cr = context.getContentResolver();
		graph_datas = new ArrayList<GraphViewData>();
		m_Activity = (Activity) context;
		
        // Sorted newest first, so the cursor's first row is the latest scan.
        Cursor cursor = cr.query(LorsaliaProvider.SCANRESULTS_CONTENT_URI, ScanResultsTable.ALL_COLUMNS, null, null, "date_created DESC");
        if (cursor != null && cursor.moveToFirst()) {
        	last_scan_result = new RawScanResultsContentValuesHolder(cursor);
        } 
		// Every row, the first included, becomes its own single-entry GraphViewData; an empty
		// cursor adds nothing, and the cursor is closed once the walk ends.
		if (cursor!=null) {
			if (cursor.moveToFirst()) {
				do {
					GraphViewData m_data = new GraphViewData();
					m_data.addData(new RawScanResultsContentValuesHolder(cursor));
					graph_datas.add(m_data);
				} while (cursor.moveToNext());
			}
			cursor.close();
		}
		
		list = objects; 
		// A label that appears twice keeps the index of its last occurrence.
		for (int i = 0; i < objects.size(); ++i) {
            mIdMap.put(objects.get(i), i);
        }

	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) m_Activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.settings_pyramic_item_row, null);
		TextView tw = (TextView) view.findViewById(R.id.txt_graph_title); 
		tw.setText(list.get(position));
		// The label's index in pyramic_items selects both the icon and, through
		// GRAPH_VITALS_TYPE.values(), the vital type, so the two arrays and the enum order must
		// line up; e.g. "TEMPERATURE" gives 2, which picks ic_temperature and values()[2].
		int item_index = Arrays.asList(pyramic_items).indexOf(list.get(position));
		ImageView img = (ImageView) view.findViewById(R.id.img_pyramic_item);
		img.setImageDrawable(m_Activity.getResources().getDrawable(pyramic_drawable[item_index]));
		
		// SET DESCRIPTION TEXT
		TypefaceTextView vitals_overview = (TypefaceTextView) view.findViewById(R.id.txt_vitals_overview);
		TextView vitals_sys_dia = (TextView) view.findViewById(R.id.resultCellSysDia);
		TextView vitals_unit = (TextView) view.findViewById(R.id.txt_vitals_label);
		vitals_overview.setText(getVitalStyleString(GraphViewData.GRAPH_VITALS_TYPE.values()[item_index]));
		vitals_unit.setText(GraphViewData.GRAPH_VITALS_TYPE.values()[item_index].getUnitString(getContext()));
		// Only blood pressure shows the systolic/diastolic cell; INVISIBLE keeps the cell's space
		// in the layout.
		vitals_sys_dia.setVisibility(GraphViewData.GRAPH_VITALS_TYPE.values()[item_index] == GraphViewData.GRAPH_VITALS_TYPE.BLOOD_PRESSURE ? View.VISIBLE : View.INVISIBLE);
		TextView vitals_label = (TextView) view.findViewById(R.id.txt_vitals_label);
		vitals_label.setText(getVitalsLabel(GraphViewData.GRAPH_VITALS_TYPE.values()[item_index]));
		
		LorsaliaGraphOverview graph_short = (LorsaliaGraphOverview) view.findViewById(R.id.lorsalia_graph_short);
		graph_short.setGraphType(GraphViewData.GRAPH_VITALS_TYPE.values()[item_index]);
		graph_short.setGraphData(graph_datas);
		
		if(item_index == 4 || item_index == 5) {
			view.setEnabled(false);
			view.setAlpha(0.5f);
		} else {
			view.setAlpha(1.0f);
		}
		
		return view;
	}
	
	@Override
	public long getItemId(int position) {
        if (position < 0 || position >= mIdMap.size()) {
            return INVALID_ID;
        }
		return mIdMap.get(getItem(position));
	}
	
	@Override
	public boolean hasStableIds() {
		return true;
	}
	
	/**
	 * Returns the list given to the constructor, in its current order.
	 */
	public List<String> getPyramicOrder() {
		return list;
	}
	
	/**
	 * Builds a row's summary from the latest scan. Blood pressure supplies systolic and diastolic
	 * values with their limits; the other types fill only value1 and value1_limit and leave value2
	 * and value2_limit at 0.
	 */
	private SpannableStringBuilder getVitalStyleString(GraphViewData.GRAPH_VITALS_TYPE g_type) {
		ScanResultsValueInterpreter sc = new ScanResultsValueInterpreter(last_scan_result);
		
		////// CONVERSION VALUES HERE //////
		double value1 = 0, value2 = 0, value1_limit = 0, value2_limit = 0;
		switch(g_type) {
			case BLOOD_PRESSURE:
				value1 = sc.getBp_syst();
				value2 = sc.getBp_dias();
				value1_limit = sc.getBp_syst_limit();
				value2_limit = sc.getBp_dias_limit();
				break;
			case HEART_RATE:
				value1 = sc.getHeart_rate();
				value1_limit = sc.getHeart_rate_limit();
				break;
			case SPO2:
				value1 = sc.getSpo2();
				value1_limit = sc.getSpo2_limit();
				break;
			case TEMPERATURE:
				value1 = sc.getTemperature();
				value1_limit = sc.getTemperature_limit();
				break;
			default:
				break;
		}
		double value1_for_formatting = value1;
		double value1_limit_for_formatting = value1_limit;
		// Temperature and its limit are converted to kelvin before formatting: from Celsius under
		// the metric setting, otherwise from Fahrenheit. Both results pass through float
		// precision.
		if (g_type == GraphViewData.GRAPH_VITALS_TYPE.TEMPERATURE) {
			if (AccountUtils.getMetrics(getContext()) == Constant.PREFS_METRIC) {
				value1_for_formatting = (float) UnitConversionUtils.convertCelsiusToKelvin(value1_for_formatting);
				value1_limit_for_formatting = (float) UnitConversionUtils.convertCelsiusToKelvin(value1_limit_for_formatting);
			} else {
				value1_for_formatting = (float) UnitConversionUtils.convertFahrenheitToKelvin(value1_for_formatting);
				value1_limit_for_formatting = (float) UnitConversionUtils.convertFahrenheitToKelvin(value1_limit_for_formatting);
			}
		}
		// The last argument is 50 dp converted to pixels by dpToPx.
		return FormatUtils.getVitalStyleString(getContext(), g_type, value1_for_formatting, value2, value1_limit_for_formatting, value2_limit, dpToPx(50));
	}
	
	/**
	 * Returns the unit suffix with a leading space. Temperature follows the account's metric
	 * setting, and a type outside these cases yields null.
	 */
	private String getVitalsLabel(GraphViewData.GRAPH_VITALS_TYPE g_type) {
		String label = null;
		switch(g_type) {
		case BLOOD_PRESSURE:
			label = " mmHg";
			break;
		case HEART_RATE:
			label = " bpm";
			break;
		case SPO2:
			label = " %";
			break;
		case TEMPERATURE:
			if (AccountUtils.getMetrics(getContext()) == Constant.PREFS_METRIC)
				label = " °C";
			else 
				label = " °F";
			break;
		default:
			break;
		}
			
		return label;
	}
	public List<String> getList() {
		return list;
	}
	
	/**
	 * Null when no scan results existed when the adapter was built.
	 */
	public RawScanResultsContentValuesHolder getLastScanResult() {
		return last_scan_result;
	}
	
	/**
	 * Scales by the screen's horizontal dpi over the 160 dpi baseline and rounds; e.g. 50 dp at
	 * 320 xdpi gives 100 px.
	 */
	public int dpToPx(int dp) {
	    DisplayMetrics displayMetrics = getContext().getResources().getDisplayMetrics();
	    return Math.round(dp * (displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));
	}
}
