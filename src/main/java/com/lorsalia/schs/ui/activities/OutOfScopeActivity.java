/*
 * Shows the out-of-scope layout in the drawer activity's container and replaces the shared action
 * bar with a title and a back button that closes the screen.
 */
package com.lorsalia.schs.ui.activities;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import com.lorsalia.schs.R;

public class OutOfScopeActivity extends NavigationDrawerBaseActivity {
    /**
     * This hides the base field of the same name: this class's restoreActionBar reads "OUT OF
     * SCOPE", while base code such as changeLeftButtonToBackButton still reads the base field.
     */
    public String m_action_bar_title = "OUT OF SCOPE";
    ViewGroup m_root_layout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        m_root_layout = (FrameLayout) findViewById(R.id.container);
        getLayoutInflater().inflate(R.layout.out_of_scope, m_root_layout, true);
        Intent intent = getIntent();
        intent.getExtras();
    }

    /**
     * Replaces the action bar with one showing a back button.
     */
    @Override
    public void restoreActionBar() {
        // The base onCreateOptionsMenu reaches this override; it inflates a new bar on every call
        // and ignores the left_drawable, right_drawable and custom right view state.
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        View actionBarView = getLayoutInflater().inflate(R.layout.lorsalia_action_bar, null);
        TextView title = (TextView) actionBarView.findViewById(R.id.txt_nav_title);
        title.setText(m_action_bar_title);

        ImageButton back_btn = (ImageButton) actionBarView.findViewById(R.id.nav_action_left_btn);
        back_btn.setImageResource(R.drawable.nav_back);
        back_btn.setBackgroundColor(getResources().getColor(R.color.transparent));
        back_btn.setVisibility(View.VISIBLE);
        back_btn
                .setOnClickListener
                        (new View.OnClickListener() {
                             @Override
                             public void onClick(View v) {
                                 // Calls finish directly rather than onBackPressed.
                                 finish();
                             }
                         }
                        );
        actionBar.setCustomView(actionBarView);
    }

}
