/*
 * Holds the scans shown on a vitals graph and, each time a new scan is added, recomputes per-vital
 * averages, minimums and maximums over every stored scan. Two enums supply display data: the vital
 * type indexes parallel string and drawable arrays by its state number, and the time range gives
 * how many slots fit on one screen. addData reads each scan through ScanResultsValueInterpreter,
 * replaces infinite readings with the scan's limit value, and keeps NaN readings out of sums and
 * extremes. The getters then return the cached results. The date helpers walk the same list and
 * read its first element as the newest scan.
 */
package com.lorsalia.schs.ui.widgets.graph;

import android.content.Context;

import com.lorsalia.schs.R;
import com.lorsalia.schs.contentprovider.adaptors.ScanResultsValueInterpreter;
import com.lorsalia.schs.contentprovider.model.RawScanResultsContentValuesHolder;
import com.lorsalia.schs.utils.AccountUtils;
import com.lorsalia.schs.utils.Constant;

import java.util.ArrayList;
import java.util.Arrays;

public class GraphViewData
{
    /**
     * Each constant's state is its index into the VITALS_* arrays below, so the declaration order
     * here must match the order of those arrays.
     */
    public enum GRAPH_VITALS_TYPE
    {
        BLOOD_PRESSURE(0), HEART_RATE(1), TEMPERATURE(2), SPO2(3);

        int state;

        private GRAPH_VITALS_TYPE(int s)
        {
            state = s;
        }

        int val()
        {
            return state;
        }

        public static GRAPH_VITALS_TYPE getGraphTypeByString(String str)
        {
            // The argument is upper-cased and looked up among the upper-case display strings, so
            // "heart rate" maps to HEART_RATE, while an unknown string yields null and a null
            // argument throws from toUpperCase. The found index is then used on values(), which
            // again relies on the array order matching the enum order.
            int iter = Arrays.asList(VITALS_DISPLAY_STR).indexOf(str.toUpperCase());
            return (iter == -1 ? null : GRAPH_VITALS_TYPE.values()[iter]);
        }

        public String getDisplayString()
        {
            return VITALS_DISPLAY_STR[state];
        }

        public String getUnitString(Context context)
        {
            // Only temperature depends on the account's metric setting. When that setting is
            // metric, the symbol returned here replaces the array's temperature entry; every other
            // type, and the non-metric case, read VITALS_UNIT_STR.
            if (this.state == GRAPH_VITALS_TYPE.TEMPERATURE.state && AccountUtils.getMetrics(context) == Constant.PREFS_METRIC)
            {
                return "\u2103";
            } else
            {
                return VITALS_UNIT_STR[state];
            }
        }

        /**
         * Both icon getters return drawable resource ids from parallel arrays indexed by state.
         */
        public int getDrawableResources()
        {
            return VITALS_DRAWABLE_ICONS[state];
        }

        public int getVitalDrawableResources()
        {
            return VITALS_INDIVIDUAL_ICONS[state];
        }
    }

    public enum GRAPH_VITALS_TIME
    {
        DAY(0), WEEK(1), MONTH(2), YEAR(3);

        int state;

        private GRAPH_VITALS_TIME(int s)
        {
            state = s;
        }

        int val()
        {
            return state;
        }

        /**
         * Gives the number of graph slots one screen shows: 24 for a day, 7 for a week, 31 for a
         * month and 12 for a year. The 0 fallback is reached only by a state outside 0 to 3.
         */
        int getSlotPerScreen()
        {
            int slots = 0;
            switch (state)
            {
                case 0:
                    slots = 24;
                    break;
                case 1:
                    slots = 7;
                    break;
                case 2:
                    slots = 31;
                    break;
                case 3:
                    slots = 12;
                    break;
            }

            return slots;
        }
    }

    /**
     * Parallel tables indexed by GRAPH_VITALS_TYPE state; each must keep four entries in the
     * enum's order.
     */
    static final String[] VITALS_DISPLAY_STR = {"BLOOD PRESSURE", "HEART RATE", "TEMPERATURE", "SPO2"};
    static final String[] VITALS_UNIT_STR = {"mmHg", "bpm", "\u2109", "%"};
    static final int[] VITALS_DRAWABLE_ICONS = {R.drawable.ic_blood_pressure,
     R.drawable.ic_heart_rate, R.drawable.ic_temperature, R.drawable.ic_spo2};
    static final int[] VITALS_INDIVIDUAL_ICONS = {R.drawable.ic_history_blood_pressure,
     R.drawable.ic_history_heart_rate, R.drawable.ic_history_temperature, R.drawable.ic_history_spo2};

    /**
     * Scans in insertion order. The date getters read index 0 as the newest scan and the last
     * index as the oldest.
     */
    public ArrayList<RawScanResultsContentValuesHolder> scans = new ArrayList<RawScanResultsContentValuesHolder>();

    /**
     * Cached statistics rebuilt by addData. In any avg, lo or hi field, -1.0 means no real
     * reading. Each *_limit field keeps the limit of the last infinite reading seen, or -1.0 if
     * there was none.
     */
    double avg_hr;
    double avg_bp_sys;
    double avg_bp_dias;
    double avg_temp;
    double avg_spo2;
    double avg_hr_limit;
    double avg_bp_sys_limit;
    double avg_bp_dias_limit;
    double avg_temp_limit;
    double avg_spo2_limit;
    double lo_hr;
    double lo_bp_sys;
    double lo_bp_dias;
    double lo_temp;
    double lo_spo2;
    double hi_hr;
    double hi_bp_sys;
    double hi_bp_dias;
    double hi_temp;
    double hi_spo2;
    int up_color;
    float x_pos;
    float y_pos;
    boolean isNaN;
    /**
     * Per-vital scan counts. Each equals scans.size() after addData, because NaN readings are
     * counted too.
     */
    int data_size_bp;
    int data_size_hr;
    int data_size_temp;
    int data_size_spo2;

    public GraphViewData()
    {
        ;
    }

    public void addData(RawScanResultsContentValuesHolder scanResult)
    {
        // A scan equal to one already stored, by the holder's equals, is ignored and leaves every
        // statistic unchanged.
        if (scans.contains(scanResult) == false)
        {
            scans.add(scanResult);

            // Statistics are recomputed over all stored scans; infinite readings are replaced by their limit value.
            double sum_hr = 0.0;
            double sum_bp_sys = 0.0;
            double sum_bp_dias = 0.0;
            double sum_spo2 = 0.0;
            double sum_temp = 0.0;

            int i = 0;
            // Per-vital counts of NaN readings. Each average divides by data_size minus this
            // count.
            int nan_data_size_hr = 0;
            int nan_data_size_bp_sys = 0;
            int nan_data_size_bp_dias = 0;
            int nan_data_size_spo2 = 0;
            int nan_data_size_temp = 0;

            // Resetting every field here makes each call's results depend only on the current
            // list, not on earlier calls.
            data_size_hr = 0;
            data_size_bp = 0;
            data_size_spo2 = 0;
            data_size_temp = 0;

            avg_hr = -1.0;
            avg_bp_sys = -1.0;
            avg_bp_dias = -1.0;
            avg_temp = -1.0;
            avg_spo2 = -1.0;

            avg_hr_limit = -1.0;
            avg_bp_sys_limit = -1.0;
            avg_bp_dias_limit = -1.0;
            avg_temp_limit = -1.0;
            avg_spo2_limit = -1.0;

            lo_hr = -1.0;
            lo_bp_sys = -1.0;
            lo_bp_dias = -1.0;
            lo_temp = -1.0;
            lo_spo2 = -1.0;

            hi_hr = -1.0;
            hi_bp_sys = -1.0;
            hi_bp_dias = -1.0;
            hi_temp = -1.0;
            hi_spo2 = -1.0;

            double val;
            double val_dias;
            for (RawScanResultsContentValuesHolder scanRslt : scans)
            {
                ScanResultsValueInterpreter scanResultValue = new ScanResultsValueInterpreter(scanRslt);

                val = scanResultValue.getBp_syst();
                val_dias = scanResultValue.getBp_dias();

                // An infinite reading is replaced by the scan's limit before any counting. That
                // limit is also stored in avg_bp_sys_limit, so a later infinite scan overwrites an
                // earlier scan's limit.
                if (Constant.isInfinite(val))
                {
                    val = avg_bp_sys_limit = scanResultValue.getBp_syst_limit();
                }

                if (Constant.isInfinite(val_dias))
                {
                    val_dias = avg_bp_dias_limit = scanResultValue.getBp_dias_limit();
                }

                // The first real reading seeds hi and lo; until then they stay -1.0 (no data).
                // NaN readings are counted separately and never touch the sum, lo or hi.
                if (data_size_bp == nan_data_size_bp_sys)
                {
                    hi_bp_sys = lo_bp_sys = (Constant.isNaN(val) ? -1.0 : val);
                }

                // Example for systolic readings NaN, 120, 110: the first pass seeds -1.0 and
                // counts one NaN, the second seeds hi and lo with 120, and the third lowers lo to
                // 110. The average becomes 230 / (3 - 1) = 115.
                if (Constant.isNaN(val))
                {
                    nan_data_size_bp_sys++;
                } else
                {
                    sum_bp_sys += val;
                    lo_bp_sys = (lo_bp_sys < val) ? lo_bp_sys : val;
                    hi_bp_sys = (hi_bp_sys > val) ? hi_bp_sys : val;
                }

                // Diastolic shares data_size_bp with systolic but keeps its own NaN count, so one
                // side can be seeded and averaged while the other is still empty.
                if (data_size_bp == nan_data_size_bp_dias)
                {
                    hi_bp_dias = lo_bp_dias = (Constant.isNaN(val_dias) ? -1.0 : val_dias);
                }

                if (Constant.isNaN(val_dias))
                {
                    nan_data_size_bp_dias++;
                } else
                {
                    sum_bp_dias += val_dias;
                    lo_bp_dias = (lo_bp_dias < val_dias) ? lo_bp_dias : val_dias;
                    hi_bp_dias = (hi_bp_dias > val_dias) ? hi_bp_dias : val_dias;
                }

                // Incremented only after both blood pressure halves, because the seed tests above
                // compare against the number of scans already processed.
                ++data_size_bp;

                // Heart rate, temperature and SpO2 below follow the same steps with their own
                // counters: replace an infinite reading, seed, accumulate, count.
                val = scanResultValue.getHeart_rate();

                if (Constant.isInfinite(val))
                {
                    val = avg_hr_limit = scanResultValue.getHeart_rate_limit();
                }

                if (data_size_hr == nan_data_size_hr)
                {
                    hi_hr = lo_hr = (Constant.isNaN(val) ? -1.0 : val);
                }

                if (Constant.isNaN(val))
                {
                    nan_data_size_hr++;
                } else
                {
                    sum_hr += val;
                    lo_hr = (lo_hr < val) ? lo_hr : val;
                    hi_hr = (hi_hr > val) ? hi_hr : val;
                }

                ++data_size_hr;

                // Temperature is read through the interpreter here, while the per-vital date
                // helpers test getTemp_core on the raw holder.
                val = scanResultValue.getTemperature();

                if (Constant.isInfinite(val))
                {
                    val = avg_temp_limit = scanResultValue.getTemperature_limit();
                }

                if (data_size_temp == nan_data_size_temp)
                {
                    hi_temp = lo_temp = (Constant.isNaN(val) ? -1.0 : val);
                }

                if (Constant.isNaN(val))
                {
                    nan_data_size_temp++;
                } else
                {
                    sum_temp += val;
                    lo_temp = (lo_temp < val) ? lo_temp : val;
                    hi_temp = (hi_temp > val) ? hi_temp : val;
                }

                ++data_size_temp;

                val = scanResultValue.getSpo2();

                if (Constant.isInfinite(val))
                {
                    val = avg_spo2_limit = scanResultValue.getSpo2_limit();
                }

                if (data_size_spo2 == nan_data_size_spo2)
                {
                    hi_spo2 = lo_spo2 = (Constant.isNaN(val) ? -1.0 : val);
                }

                if (Constant.isNaN(val))
                {
                    ++nan_data_size_spo2;
                } else
                {
                    sum_spo2 += val;
                    lo_spo2 = (lo_spo2 < val) ? lo_spo2 : val;
                    hi_spo2 = (hi_spo2 > val) ? hi_spo2 : val;
                }

                ++data_size_spo2;

                ++i;
            }

            // Each average divides only by the non-NaN count and becomes -1.0 when every reading
            // was NaN, which also avoids dividing by zero. The outer check keeps the -1.0 reset
            // when the count is zero.
            if (data_size_hr > 0)
            {
                avg_hr = ((data_size_hr == nan_data_size_hr) ? -1.0 : sum_hr/(data_size_hr - nan_data_size_hr));
            }

            if (data_size_bp > 0)
            {
                // Systolic and diastolic share the scan count but divide by their own non-NaN
                // counts.
                avg_bp_sys = ((data_size_bp == nan_data_size_bp_sys) ? -1.0 : sum_bp_sys/(data_size_bp - nan_data_size_bp_sys));
                avg_bp_dias = ((data_size_bp == nan_data_size_bp_dias) ? -1.0 : sum_bp_dias/(data_size_bp - nan_data_size_bp_dias));
            }

            if (data_size_spo2 > 0)
            {
                avg_spo2 = ((data_size_spo2 == nan_data_size_spo2) ? -1.0 : sum_spo2/(data_size_spo2 - nan_data_size_spo2));
            }

            if (data_size_temp > 0)
            {
                avg_temp = ((data_size_temp == nan_data_size_temp) ? -1.0 : sum_temp/(data_size_temp - nan_data_size_temp));
            }
        }
    }

    /**
     * The per-vital counts include scans whose reading was NaN, so for every type they equal
     * scans.size().
     */
    public int getNumScans(GRAPH_VITALS_TYPE type)
    {
        int ret = 0;
        switch (type)
        {
            case BLOOD_PRESSURE:
                ret = data_size_bp;
                break;
            case HEART_RATE:
                ret = data_size_hr;
                break;
            case TEMPERATURE:
                ret = data_size_temp;
                break;
            case SPO2:
                ret = data_size_spo2;
                break;
            default:
                ret = scans.size();
                break;
        }

        return ret;
    }

    public double getDateOfFirstScan()
    {
        // The oldest scan is the last element; an empty list returns 0.
        return (scans.size() == 0 ? 0 : scans.get(scans.size() - 1).getDate_created());
    }

    public double getDateOfLastScan()
    {
        // The newest scan is index 0; an empty list returns 0.
        return (scans.size() == 0 ? 0 : scans.get(0).getDate_created());
    }

    /**
     * Starts from the first scan's date, and then each scan with a non-NaN reading of the chosen
     * vital overwrites it. The result is the date of the last list element carrying that vital, or
     * the first element's date if none does. An empty list gives 0.0.
     */
    public double getDateOfFirstScan(GRAPH_VITALS_TYPE vitalType)
    {
        double date = 0.0;
        for (RawScanResultsContentValuesHolder rawScan : scans)
        {
            // The 0.0 test seeds the date only on the first pass; a scan dated 0.0 would let the
            // next scan reseed it.
            date = (date == 0.0 ? rawScan.getDate_created() : date);
            switch (vitalType)
            {
                case BLOOD_PRESSURE:
                    if (!Constant.isNaN(rawScan.getBp_syst()))
                    {
                        date = rawScan.getDate_created();
                    }
                    break;
                case HEART_RATE:
                    if (!Constant.isNaN(rawScan.getHeart_rate()))
                    {
                        date = rawScan.getDate_created();
                    }
                    break;
                case TEMPERATURE:
                    if (!Constant.isNaN(rawScan.getTemp_core()))
                    {
                        date = rawScan.getDate_created();
                    }
                    break;
                case SPO2:
                    if (!Constant.isNaN(rawScan.getSpo2()))
                    {
                        date = rawScan.getDate_created();
                    }
                    break;
            }
        }

        return date;
    }

    /**
     * Returns the date of the first list element with a non-NaN reading for the vital. If no scan
     * has one, it falls back to the first element's date, and an empty list gives 0.0.
     */
    public double getDateOfLastScan(GRAPH_VITALS_TYPE vitalType)
    {
        double date = 0.0;
        for (RawScanResultsContentValuesHolder rawScan : scans)
        {
            date = (date == 0.0 ? rawScan.getDate_created() : date);
            switch (vitalType)
            {
                case BLOOD_PRESSURE:
                    if (!Constant.isNaN(rawScan.getBp_syst()))
                    {
                        date = rawScan.getDate_created();
                        // This break leaves only the switch, not the loop.
                        break;
                    } else
                    {
                        // This continue skips the loop-ending break below and moves on to the next
                        // scan.
                        continue;
                    }
                case HEART_RATE:
                    if (!Constant.isNaN(rawScan.getHeart_rate()))
                    {
                        date = rawScan.getDate_created();
                        break;
                    } else
                    {
                        continue;
                    }
                case TEMPERATURE:
                    if (!Constant.isNaN(rawScan.getTemp_core()))
                    {
                        date = rawScan.getDate_created();
                        break;
                    } else
                    {
                        continue;
                    }
                case SPO2:
                    if (!Constant.isNaN(rawScan.getSpo2()))
                    {
                        date = rawScan.getDate_created();
                        break;
                    } else
                    {
                        continue;
                    }
                default:
                    continue;
            }
            // Reached only after a match, since every NaN case continues. It stops the loop, so
            // the first matching scan wins.
            break;
        }

        return date;
    }

    public double getAvg_hr()
    {
        return avg_hr;
    }

    public double getAvg_spo2()
    {
        return avg_spo2;
    }

    /**
     * The lo and hi getters return -1.0 until a non-NaN reading of that vital has been added.
     */
    public double getLo_hr()
    {
        return lo_hr;
    }

    public double getLo_bp_sys()
    {
        return lo_bp_sys;
    }

    public double getLo_bp_dias()
    {
        return lo_bp_dias;
    }

    public double getLo_temp()
    {
        return lo_temp;
    }

    public double getLo_spo2()
    {
        return lo_spo2;
    }

    public double getHi_hr()
    {
        return hi_hr;
    }

    public double getHi_bp_sys()
    {
        return hi_bp_sys;
    }

    public double getHi_bp_dias()
    {
        return hi_bp_dias;
    }

    public double getHi_temp()
    {
        return hi_temp;
    }

    public double getHi_spo2()
    {
        return hi_spo2;
    }

    public double getAvg_bp_dias()
    {
        return avg_bp_dias;
    }

    public double getAvg_bp_sys()
    {
        return avg_bp_sys;
    }

    public double getAvg_temp()
    {
        return avg_temp;
    }

    /**
     * The limit getters return the limit of the last infinite reading found in the latest addData
     * pass, or -1.0 when no reading was infinite.
     */
    public double getAvg_hr_limit()
    {
        return avg_hr_limit;
    }

    public double getAvg_spo2_limit()
    {
        return avg_spo2_limit;
    }

    public double getAvg_bp_dias_limit()
    {
        return avg_bp_dias_limit;
    }

    public double getAvg_bp_sys_limit()
    {
        return avg_bp_sys_limit;
    }

    public double getAvg_temp_limit()
    {
        return avg_temp_limit;
    }

}
