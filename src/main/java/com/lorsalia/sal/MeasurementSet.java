/*
 * Carries one set of vital-sign and temperature values, each paired with a _limit field, plus a
 * period count, and formats them as a multi-line report.
 */
package com.lorsalia.sal;

public class MeasurementSet {
    public double hr;
    public double hr_limit;
    public double pr;
    public double pr_limit;
    public double spo2;
    public double spo2_limit;
    public double bp_syst;
    public double bp_syst_limit;
    public double bp_dias;
    public double bp_dias_limit;
    public double bp_map;
    public double bp_map_limit;
    /**
     * This field and the temp_* fields below it, apart from the temp_core pair, have package
     * access only, so code outside this package sees them only through toString.
     */
    double temp_amb_avg; 
    double temp_amb_avg_limit; 
    double temp_skin_avg; 
    double temp_skin_avg_limit; 
    double temp_amb_inst;
    double temp_amb_inst_limit;
    double temp_surf_inst;
    double temp_surf_inst_limit;
    public double temp_core; 
    public double temp_core_limit; 
    double temp_touch_point;
    double temp_touch_point_limit;
    public int period_count;
    
    @Override
    public String toString() {
        // Values print with one decimal place and limits with %g, which gives six significant
        // digits, so a limit of 100 prints as 100.000. Labels are padded so their colons line up,
        // except the longer temp_touch_point label. %% prints a literal percent sign, the last
        // line has no trailing newline, and String.format uses the default locale's decimal
        // separator.
        return new StringBuffer()
            .append(String.format("  period_count: %d periods\n", period_count))
            .append(String.format("            hr: %.1f bpm (limit: %g)\n", hr, hr_limit))
            .append(String.format("            pr: %.1f bpm (limit: %g)\n", pr, pr_limit))
            .append(String.format("          spo2: %.1f %% (limit: %g)\n", spo2, spo2_limit))
            .append(String.format("       bp_syst: %.1f mmHg (limit: %g)\n", bp_syst, bp_syst_limit))
            .append(String.format("       bp_dias: %.1f mmHg (limit: %g)\n", bp_dias, bp_dias_limit))
            .append(String.format("        bp_map: %.1f mmHg (limit: %g)\n", bp_map, bp_map_limit))
            .append(String.format("     temp_core: %.1f K (limit: %g)\n", temp_core, temp_core_limit))
            .append(String.format("  temp_amb_avg: %.1f K (limit: %g)\n", temp_amb_avg, temp_amb_avg_limit))
            .append(String.format(" temp_skin_avg: %.1f K (limit: %g)\n", temp_skin_avg, temp_skin_avg_limit))
            .append(String.format(" temp_amb_inst: %.1f K (limit: %g)\n", temp_amb_inst, temp_amb_inst_limit))
            .append(String.format("temp_surf_inst: %.1f K (limit: %g)\n", temp_surf_inst, temp_surf_inst_limit))
            .append(String.format("temp_touch_point: %.1f K (limit: %g)", temp_touch_point, temp_touch_point_limit))
            .toString();
    }
}
