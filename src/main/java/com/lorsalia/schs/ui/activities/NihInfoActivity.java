/*
 * Shows reference information for one vital sign, chosen by the NIH_TO_SHOW extra, inside the base
 * drawer activity's container frame, with a back button instead of the menu button. onCreate picks
 * the title and the layout to inflate, then showWarning reads IS_CUSTOM and, when it is true,
 * opens a dialog at the bottom of the screen warning that customized ranges may not apply.
 */
package com.lorsalia.schs.ui.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.lorsalia.schs.R;

/**
 * m_action_bar_title is set in onCreate according to the info shown.
 */
public class NihInfoActivity extends NavigationDrawerBaseActivity {

    /**
     * Intent extra key whose value is one of BP_NIH, HR_NIH, TEMP_NIH or SPO2_NIH.
     */
    public final static String NIH_TO_SHOW = "nih_to_show";
    private final static String TAG = NihInfoActivity.class.getSimpleName();
    public static final String IS_CUSTOM = "is_custom";
    /**
     * Codes 0 to 3 select the layout in onCreate; BP_NIH is also the default when the extra is
     * missing.
     */
    public final static int BP_NIH = 0;
    public final static int HR_NIH = 1;
    public final static int TEMP_NIH = 2;
    public final static int SPO2_NIH = 3;
    protected FrameLayout m_root_layout;

    int nih_to_shown;
    boolean is_custom;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only the field changes here; the back arrow appears when restoreActionBar runs later,
        // and that same call picks up the title set below.
        setBackButtonEnable();

        nih_to_shown = getIntent().getIntExtra(NIH_TO_SHOW, BP_NIH);
        // With NO_MENU_DRAWABLE, restoreActionBar leaves the right button unconfigured.
        right_drawable = NO_MENU_DRAWABLE;

        // Any other code inflates nothing, leaving the container empty and the title at the base
        // default "HOME".
        switch (nih_to_shown) {
            case BP_NIH:
                m_action_bar_title = "BLOOD PRESSURE";
                // root inflated over this layout
                m_root_layout = (FrameLayout) findViewById(R.id.container);
                // With attachToRoot set to true, the layout is added as a child of the container
                // frame.
                getLayoutInflater().inflate(R.layout.nih_bp, m_root_layout, true);

                break;
            case HR_NIH:
                m_action_bar_title = "HEART RATE";
                // root inflated over this layout
                m_root_layout = (FrameLayout) findViewById(R.id.container);
                getLayoutInflater().inflate(R.layout.nih_hr, m_root_layout, true);
                break;
            case TEMP_NIH:
                m_action_bar_title = "TEMPERATURE";
                // root inflated over this layout
                m_root_layout = (FrameLayout) findViewById(R.id.container);
                getLayoutInflater().inflate(R.layout.nih_temp, m_root_layout, true);
                break;
            case SPO2_NIH:
                m_action_bar_title = "SPO2";
                // root inflated over this layout
                m_root_layout = (FrameLayout) findViewById(R.id.container);
                getLayoutInflater().inflate(R.layout.nih_spo2, m_root_layout, true);
                break;
        }
        // The warning check runs whichever layout was chosen.
        showWarning(nih_to_shown);
    }

    private void showWarning(int nih) {
        // Defaults to false, so no dialog appears when the extra is absent.
        this.is_custom = getIntent().getBooleanExtra(IS_CUSTOM, false);
        if (this.is_custom) {
            final String[] items = {"You have customized your ranges. These values may not apply to you.","OK"};
            // Two rows: the message in grey, then OK in red; the cast to TextView requires the
            // root of R.layout.camera_txt_item to be a TextView.
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.camera_txt_item, items) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    // Get the Item from ListView
                    View view = super.getView(position, convertView, parent);
                    TextView tv = (TextView) view;
                    switch (position) {
                        case 0 :
                            tv.setTextColor(getResources().getColor(R.color.GREY));
                            break;
                        case 1:
                            tv.setTextColor(getResources().getColor(R.color.RED));
                            break;
                    }
            return tv;
        }
    };

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setCancelable(true);
            // Tapping either row dismisses the dialog; OK has no separate action.
            builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int item) {
                    dialog.dismiss();
                }
            });

            AlertDialog dialog = builder.create();
            // The title feature is removed on the created dialog, before show.
            dialog.requestWindowFeature(dialog.getWindow().FEATURE_NO_TITLE);
            // Anchors the dialog at the bottom centre and applies the slide-up animation style.
            dialog.getWindow().getAttributes().gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
            dialog.getWindow().getAttributes().windowAnimations = R.style.bottom_slide_up_dialog_animation;
            dialog.show();
        }
    }
}
