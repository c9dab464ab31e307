/*
 * Runs a step-by-step screen that creates or edits one profile (name, weight, height, birthday,
 * gender) and stores it through the profiles content provider. onCreate loads the chosen profile
 * unless the create extra is set, picks the starting step from the page-number extra, and calls
 * setProfileView. setProfileView swaps in that step's layout and wires its widgets; the widget
 * listeners write values into selectedProfile as they change. moveLeft, moveRight, the Done button
 * and the action-bar back button all call saveProfileData first, so each step change inserts the
 * row once and then updates it. Leaving goes to the scan home screen during first setup, and to
 * settings otherwise.
 */
package com.lorsalia.schs.ui.activities;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.lorsalia.schs.R;
import com.lorsalia.schs.contentprovider.LorsaliaProvider;
import com.lorsalia.schs.contentprovider.database.tables.ProfilesTable;
import com.lorsalia.schs.contentprovider.model.Profiles;
import com.lorsalia.schs.utils.AccountUtils;
import com.lorsalia.schs.utils.Constant;
import com.lorsalia.schs.utils.UnitConversionUtils;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * selectedProfile, m_curr_state and selected_metrics are shared by every listener created in
 * setProfileView, so a rebuild of the view always reads their latest values.
 */
public class ProfilesActivity extends Activity implements View.OnClickListener {

    public static final String TAG = ProfilesActivity.class.getSimpleName();
    /**
     * When true, onCreate skips loading the chosen profile and starts from an empty Profiles
     * object.
     */
    public static final String EXTRA_PROFILE_CREATE = "profileCreate";


    /**
     * Declaration order is the step order: moveLeft and moveRight step by ordinal, and the
     * page-number extra is used as an ordinal. DONE has no layout, so setProfileView logs it and
     * returns.
     */
    public enum PROFILE_CREATION_STATE {
        NEW, SELECT_NAME, SELECT_WEIGHT, SELECT_HEIGHT, SELECT_BIRTHDAY, SELECT_GENDER, DONE
    }

    /**
     * Replaced in onCreate by the step taken from the intent, so this initial value only holds
     * until then.
     */
    private PROFILE_CREATION_STATE m_curr_state = PROFILE_CREATION_STATE.SELECT_NAME;

    /**
     * Holds the layout of exactly one step; setProfileView empties it before inflating the next
     * one.
     */
    FrameLayout container;
    ImageView btn_nav_left, btn_nav_right;
    ImageView img_gbm, img_male, img_female;
    /**
     * Assigned only when the birthday step is built; saveProfileData reads it only while in that
     * step.
     */
    DatePicker birthday_picker;

    /**
     * The profile being edited; its id stays null until saveProfileData inserts it, and is set
     * from then on.
     */
    Profiles selectedProfile;
    /**
     * Holds the unit choice and is also used directly as the position in the unit pickers (0 shows
     * lbs / ft-in, 1 shows kg / cm). The switches compare it with Constant.PREFS_US and
     * PREFS_METRIC, so the layout shown matches the picker only while those constants equal those
     * positions.
     */
    int selected_metrics;


    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        setContentView(R.layout.activity_create_profiles);

        container = (FrameLayout) findViewById(R.id.container);

        Intent intent = getIntent();

        // Default 1 is the ordinal of SELECT_NAME, so a plain launch opens on the name step. A
        // value of 0 opens the NEW list of profiles.
        int pageNumber = intent.getIntExtra("PROFILE_PAGE_NUMBER", 1);
        if (!intent.getBooleanExtra(EXTRA_PROFILE_CREATE, false)) {
            // Load Selected Profile info
            int profile_id = AccountUtils.getChosenProfileId(this);
            ContentResolver cr = getContentResolver();
            // Looks up the single row whose _id equals the chosen profile id; when nothing
            // matches, selectedProfile stays null and is filled by the fallback below.
            Cursor cursor = cr.query(LorsaliaProvider.PROFILES_CONTENT_URI, ProfilesTable.ALL_COLUMNS,
                    "_id=?", new String[]{ Integer.toString(profile_id)}, null );
            if ( cursor != null && cursor.moveToFirst() ) {
                selectedProfile = new Profiles(cursor);
            }
            // Closed on every path, whether or not a row was read.
            if (cursor != null) cursor.close();
        }

        // Reached in create mode or when no row matched. A new Profiles has a null id, so the
        // first saveProfileData inserts a row.
        if (selectedProfile == null) {
            selectedProfile = new Profiles();
        }

        // Looks up the step by ordinal; for example, page number 3 gives SELECT_HEIGHT.
        m_curr_state = PROFILE_CREATION_STATE.values()[pageNumber];
        // Read after the profile is loaded and before the first build, because the weight and
        // height layouts depend on it.
        selected_metrics = AccountUtils.getMetrics(this);
        setProfileView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Only the name step gets focus and the keyboard here; setProfileView hides soft input for
        // every other step.
        if (m_curr_state == PROFILE_CREATION_STATE.SELECT_NAME) {
            EditText txt_profile_name = (EditText) this.findViewById(R.id.txt_profile_name);
            txt_profile_name.requestFocus();
            showKeyboard(txt_profile_name);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Replaces the action bar with a custom view. While the profile is not complete it shows a
        // SETUP title and no back button, so first setup can only be left through the steps.
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        LayoutInflater inflator = getLayoutInflater();

        View actionBarView = inflator.inflate(R.layout.lorsalia_action_bar, null);
        if (!AccountUtils.isProfileComplete(this)) {
            TextView txt_title = (TextView) actionBarView.findViewById(R.id.txt_nav_title);
            txt_title.setText("SETUP");
        } else {
            final ImageButton back_btn = (ImageButton) actionBarView.findViewById(R.id.nav_action_left_btn);
            back_btn.setImageResource(R.drawable.nav_back);
            back_btn.setBackgroundColor(getResources().getColor(R.color.transparent));
            back_btn.setVisibility(View.VISIBLE);
            back_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Saves before leaving so the values of the current step are not lost when
                    // going back to settings.
                    saveProfileData();
                    onDoneOrBack();
                }
            });
        }
        actionBar.setCustomView(actionBarView);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View view) {

        // Single dispatcher for every view this activity registers itself on in setProfileView.
        switch (view.getId()) {

            case R.id.btn_nav_left: {
                moveLeft();
            }
            break;


            case R.id.btn_nav_right: {
                moveRight();
            }
            break;
            // The gender label and its icon share one handler, so tapping either one selects the
            // same gender.
            case R.id.txt_gender_male:
            case R.id.img_male: {
                selectedMale();

            }
            break;
            case R.id.txt_gender_female:
            case R.id.img_female: {
                selectedFemale();

            }
            break;

            case R.id.btn_done: {
                saveProfileData();
                onDoneOrBack();
            }
            break;

            // The add-profile entry on the NEW screen advances by one ordinal, to SELECT_NAME.
            case R.id.add_profile_layout: {
                moveRight();
            }
            break;
        }

    }

    private final void setProfileView() {


        // Clearing first keeps only one step's layout in the container, so the findViewById
        // lookups below resolve to that step's widgets.
        container.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(this);

        switch (m_curr_state) {
            case NEW: {
                inflater.inflate(R.layout.fragment_start_create_profile, container, true);
            }
            break;
            case SELECT_NAME: {
                inflater.inflate(R.layout.fragment_select_name, container, true);
            }
            break;
            case SELECT_WEIGHT: {
                View view = inflater.inflate(R.layout.fragment_select_weight, container, true);
                TextView txt_weight_label = (TextView) view.findViewById(R.id.txt_weight_piker_label);
                switch (selected_metrics) {
                    case Constant.PREFS_US: {
                        txt_weight_label.setText("lbs");
                    }
                    break;
                    case Constant.PREFS_METRIC: {
                        txt_weight_label.setText("kg");
                    }
                    break;
                }
            }
            break;
            case SELECT_HEIGHT: {
                switch (selected_metrics) {
                    case Constant.PREFS_US: {
                        inflater.inflate(R.layout.fragment_select_height, container, true);
                    }
                    break;
                    case Constant.PREFS_METRIC: {
                        inflater.inflate(R.layout.fragment_select_height_metrics, container, true);
                    }
                    break;
                }
            }
            break;
            case SELECT_BIRTHDAY: {
                inflater.inflate(R.layout.fragment_select_birthday, container, true);
            }
            break;
            case SELECT_GENDER: {
                inflater.inflate(R.layout.fragment_select_gender, container, true);
            }
            break;
            // Reached for DONE; returns before any listeners are wired, leaving the container
            // empty.
            default: {
                Log.e(TAG, "INVALID STATE: " + m_curr_state);
                return;
            }
        }

        // Looked up after inflating because the arrows belong to the step layouts. They may be
        // absent, and then the lookups return null.
        btn_nav_left = (ImageView) findViewById(R.id.btn_nav_left);
        btn_nav_right = (ImageView) findViewById(R.id.btn_nav_right);

        // Only arrows that are visible in the current layout get a click handler.
        if (btn_nav_left != null && btn_nav_left.getVisibility() == View.VISIBLE) {
            btn_nav_left.setOnClickListener(this);
        }

        if (btn_nav_right != null && btn_nav_right.getVisibility() == View.VISIBLE) {
            btn_nav_right.setOnClickListener(this);
        }

        switch (m_curr_state) {
            case NEW: {
                View add_profile = findViewById(R.id.add_profile_layout);
                add_profile.setOnClickListener(this);

                img_gbm = (ImageView) findViewById(R.id.img_gbm);
                // The image's background must be a frame animation drawable for this cast and
                // start to work.
                AnimationDrawable frameAnimation = (AnimationDrawable) img_gbm.getBackground();
                frameAnimation.start();

                LinearLayout icon_holder = (LinearLayout) findViewById(R.id.profile_holder_layout);
                // Load a list of profiles
                ContentResolver cr = getContentResolver();
                Cursor pr_cursor = cr.query(LorsaliaProvider.PROFILES_CONTENT_URI, ProfilesTable.ALL_COLUMNS,
                        null, null, null);
                if ( pr_cursor != null && pr_cursor.moveToFirst() ) {
                    do {
                        View pr_view = getLayoutInflater().inflate(R.layout.profile_icon_layout, null);
                        // The row's _id is stored as the view tag so the click handler can tell
                        // which profile was tapped.
                        pr_view.setTag(pr_cursor.getInt( pr_cursor.getColumnIndex("_id") ));
                        TextView pr_name = (TextView) pr_view.findViewById(R.id.txt_prof_sum_name);
                        pr_name.setText(pr_cursor.getString(pr_cursor.getColumnIndex("profile_name")));
                        // Inserting at index 1 keeps the holder's first child in place and puts
                        // each later row ahead of the earlier ones, so profiles appear in reverse
                        // cursor order after that first child.
                        icon_holder.addView( pr_view, 1 );
                        pr_view.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Log.i(TAG, "User Select Profile ID: " + v.getTag());   // profile ID
                                // Opens whatever intent AccountUtils builds for the tapped id;
                                // this screen stays open.
                                startActivity(AccountUtils.getProfileSelectedIntent(getApplicationContext(), (Integer)v.getTag()));
                            }
                        });
                        
                    } while ( pr_cursor.moveToNext() );
                }
                if (pr_cursor != null) pr_cursor.close();
            } break;
            case SELECT_NAME: {
                final EditText txt_profile_name = (EditText) this.findViewById(R.id.txt_profile_name);
                // Prefills the saved name, or clears the field when the profile has none yet.
                if (txt_profile_name != null && selectedProfile.getProfile_name() != null) {
                    txt_profile_name.setText(selectedProfile.getProfile_name());
                } else {
                    txt_profile_name.setText("");
                }
                assert txt_profile_name != null;
                // The keyboard's Go action copies the text into the profile and advances, the same
                // as the right arrow. Returning true marks the action consumed.
                txt_profile_name.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                        boolean handled = false;

                        if (actionId == EditorInfo.IME_ACTION_GO) {

                            if (txt_profile_name != null) {
                                selectedProfile.setProfile_name(txt_profile_name.getText().toString());
                            }

                            moveRight();
                            handled = true;
                        }
                        return handled;
                    }
                });

                // Paired with the requestFocus in onResume so the keyboard comes up on this step.
                showKeyboard(txt_profile_name);
            }
            break;
            case SELECT_WEIGHT: {
                final TextView txt_weight = (TextView) findViewById(R.id.txt_weight);

                final NumberPicker wp = (NumberPicker) findViewById(R.id.weight_picker);
                wp.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
                final NumberPicker wmp = (NumberPicker) findViewById(R.id.weight_metric_picker);
                wmp.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

                // Two-position unit wheel; its position is written back into selected_metrics.
                wmp.setMaxValue(1);
                wmp.setMinValue(0);
                wmp.setValue(selected_metrics);
                wmp.setDisplayedValues(new String[] {"lbs", "kg"});
                // Changing units rebuilds the whole step, so the weight wheel is re-ranged and
                // relabelled for the new unit from the weight already stored in kg.
                wmp.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                    @Override
                    public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                        selected_metrics = wmp.getValue();
                        setProfileView();
                        hideKeyboard(wmp);
                    }
                });

                switch (selected_metrics) {
                    case Constant.PREFS_US: {
                        // Pound range 84 to 441; the stored weight is kept in kg and converted
                        // only for display.
                        wp.setMaxValue(441);
                        wp.setMinValue(84);

                        // set default weight
                        int weight = (int) Math.round(UnitConversionUtils.convertKgToLbs(selectedProfile.getWeight()));
                        // Clamps into the wheel's range so setValue gets a value in range; for
                        // example, a result of 60 shows as 84.
                        if (weight < 84) {
                            weight = 84;
                        } else if (weight > 441) {
                            weight = 441;
                        }
                        wp.setValue(weight);
                        txt_weight.setText(wp.getValue() + " lbs");

                        wp.setWrapSelectorWheel(true);
                        wp.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                            @Override
                            public void onValueChange(NumberPicker numberPicker, int oldVal, int newVal) {
                                // Converts back to kg on each change, so the profile always holds
                                // kg whichever unit is shown.
                                selectedProfile.setWeight(UnitConversionUtils.convertLbsToKg(wp.getValue()));
                                txt_weight.setText(wp.getValue() + " lbs");
                                hideKeyboard(wp);
                            }
                        });
                    }
                    break;
                    case Constant.PREFS_METRIC: {
                        // Kilogram range 38 to 200; this is the unit the profile stores.
                        wp.setMaxValue(200);
                        wp.setMinValue(38);

                        // Same clamping as the pound branch; for example, 30 kg starts the wheel
                        // at 38 and 250 kg starts it at 200. The profile's weight changes only
                        // when the wheel moves, so a clamped start value is shown but not written.
                        double weight = selectedProfile.getWeight();
                        if (weight < 38) {
                            weight = 38;
                        } else if (weight > 200) {
                            weight = 200;
                        }
                        // Rounds to the nearest whole kg, so 70.6 shows as 71.
                        wp.setValue((int) Math.round(weight));
                        txt_weight.setText(wp.getValue() + " kg");

                        wp.setWrapSelectorWheel(true);
                        wp.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                            @Override
                            public void onValueChange(NumberPicker numberPicker, int oldVal, int newVal) {
                                selectedProfile.setWeight(wp.getValue());
                                txt_weight.setText(wp.getValue() + " kg");
                                hideKeyboard(wp);
                            }
                        });
                    }
                    break;
                }
            }
            break;
            case SELECT_HEIGHT: {
                final NumberPicker hmp = (NumberPicker) findViewById(R.id.height_metric_picker);
                hmp.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
                hmp.setMaxValue(1);
                hmp.setMinValue(0);
                hmp.setValue(selected_metrics);
                hmp.setDisplayedValues(new String[] {"ft-in", "cm"});
                // Same rebuild-on-unit-change pattern as the weight step, here switching between
                // the feet-inches layout and the centimetre layout.
                hmp.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                    @Override
                    public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                        selected_metrics = hmp.getValue();
                        setProfileView();
                        hideKeyboard(hmp);
                    }
                });

                switch (selected_metrics) {
                    case Constant.PREFS_US: {
                        final NumberPicker ht_ft = (NumberPicker) findViewById(R.id.height_picker_ft);
                        ht_ft.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
                        final NumberPicker ht_in = (NumberPicker) findViewById(R.id.height_picker_in);
                        ht_in.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
                        final TextView txt_height = (TextView) findViewById(R.id.txt_height);

                        // Builds the labels 4', 5' and 6' for wheel values 4 to 6, and 0" to 11"
                        // for inches.
                        final String feetArray[] = new String[3];
                        for (int i = 4, j = 0; i <=6; i++, j++) {
                            feetArray[j] = String.valueOf(i) + "'";
                        }
                        final String inchesArray[] = new String[12];
                        for (int i = 0; i < 12; i++) {
                            inchesArray[i] = String.valueOf(i) + "\"";
                        }

                        ht_ft.setMaxValue(6);
                        ht_ft.setMinValue(4);
                        ht_ft.setDisplayedValues(feetArray);


                        ht_in.setMaxValue(11);
                        ht_in.setMinValue(0);
                        ht_in.setDisplayedValues(inchesArray);

                        // Wrap is off so the feet and inch wheels stop at their ends instead of
                        // cycling.
                        ht_ft.setWrapSelectorWheel(false);
                        ht_in.setWrapSelectorWheel(false);

                        // The stored height is in cm and is clamped to 140 to 210 before
                        // conversion; that range is what the feet wheel and the 4-foot inch limit
                        // are built around.
                        double height = selectedProfile.getHeight();
                        if (height < 140) {
                            height = 140;
                        } else if (height > 210){
                            height = 210;
                        }
                        double in_val = UnitConversionUtils.convertCmToIn(height);

                        // Splits whole inches into feet and inches; for example, 170 cm is about
                        // 66.9 in, which truncates to 66 and gives 5 ft 6 in.
                        double convert_val[] = inToft_in(in_val);

                        ht_ft.setValue( (int) convert_val[0] );
                        ht_in.setValue( (int) convert_val[1] );

                        // 140 cm is about 55.1 in, which gives 4 ft 7 in, so at 4 feet the inch
                        // wheel starts at 7 and its labels are cut to the five values 7 to 11.
                        if (ht_ft.getValue() == 4) {
                            ht_in.setMinValue(7);
                            ht_in.setDisplayedValues(new String[]{"7\"" , "8\"" , "9\"" , "10\"" , "11\""});
                            if (ht_in.getValue() < 7) {
                                ht_in.setValue(7);
                            }
                        }

                        txt_height.setText(ht_ft.getValue() + "ft, " + ht_in.getValue() + "in");

                        ht_ft.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                            @Override
                            public void onValueChange(NumberPicker numberPicker, int oldVal, int newVal) {
                                // Entering 4 feet raises the value to 7 before narrowing the
                                // range, and then sets the five labels to match that range.
                                if (oldVal != 4 && newVal == 4) {
                                    if (ht_in.getValue() < 7) {
                                        ht_in.setValue(7);
                                    }
                                    ht_in.setMinValue(7);
                                    ht_in.setDisplayedValues(new String[]{"7\"" , "8\"" , "9\"" , "10\"" , "11\""});
                                } else {
                                    ht_in.setDisplayedValues(inchesArray);
                                    ht_in.setMinValue(0);
                                }
                                txt_height.setText(ht_ft.getValue() + "ft, " + ht_in.getValue() + "in");
                                hideKeyboard(ht_ft);
                                // Stores total inches converted to cm; for example, 5 ft 6 in is
                                // 66 in. Both wheels write the same way, so the profile matches
                                // whichever one moved last.
                                selectedProfile.setHeight(UnitConversionUtils.convertInToCm(ht_ft.getValue() * 12 + ht_in.getValue()));
                            }
                        });
                        ht_in.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                            @Override
                            public void onValueChange(NumberPicker numberPicker, int oldVal, int newVal) {

                                txt_height.setText(ht_ft.getValue() + "ft, " + ht_in.getValue() + "in");
                                hideKeyboard(ht_in);
                                selectedProfile.setHeight(UnitConversionUtils.convertInToCm(ht_ft.getValue() * 12 + ht_in.getValue()));
                            }
                        });
                    }
                    break;
                    case Constant.PREFS_METRIC: {
                        final NumberPicker ht_cm = (NumberPicker) findViewById(R.id.height_picker_metrics);
                        ht_cm.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
                        ht_cm.setWrapSelectorWheel(false);
                        final TextView txt_height_cm = (TextView) findViewById(R.id.txt_height_cm);

                        ht_cm.setMaxValue(210);
                        ht_cm.setMinValue(140);

                        // Clamps to the wheel's 140 to 210 range before setting it.
                        double height = selectedProfile.getHeight();
                        if (height < ht_cm.getMinValue()) {
                            height = 140;
                        } else if (height > ht_cm.getMaxValue()){
                            height = 210;
                        }
                        // Truncates rather than rounds, so 175.9 cm shows as 175.
                        ht_cm.setValue((int) height);

                        txt_height_cm.setText(ht_cm.getValue() + " cm");

                        ht_cm.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                            @Override
                            public void onValueChange(NumberPicker numberPicker, int oldVal, int newVal) {
                                txt_height_cm.setText(ht_cm.getValue() + " cm");
                                hideKeyboard(ht_cm);
                                selectedProfile.setHeight(ht_cm.getValue());
                            }
                        });
                    }
                    break;
                }
            }
            break;
            case SELECT_BIRTHDAY: {
                final TextView txt_birthday = (TextView) findViewById(R.id.txt_years_old);
                birthday_picker = (DatePicker)findViewById(R.id.brithday_picker);

                // The latest allowed birthday is the current moment minus 18 years.
                Calendar c = Calendar.getInstance();
                c.set(Calendar.YEAR, c.get(Calendar.YEAR) - 18);
                birthday_picker.setMaxDate(c.getTimeInMillis());
                // Reuses the same Calendar to set a fixed earliest date, January 1 of the year
                // given here.
                c.set(Calendar.YEAR, 1915);
                c.set(Calendar.MONTH, Calendar.JANUARY);
                c.set(Calendar.DAY_OF_MONTH, 1);
                birthday_picker.setMinDate(c.getTimeInMillis());

                // The birthday is stored as a double of epoch milliseconds; it is turned into a
                // long to position the picker and the label.
                long pre_selected_birthday = new Double(selectedProfile.getBirthday()).longValue();
                c.setTimeInMillis(pre_selected_birthday);
                birthday_picker.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
                txt_birthday.setText(DateFormat.format("MMM dd, yyyy", c.getTime()));

                // init re-sends the picker's current date, so the only change it makes is
                // attaching the listener.
                birthday_picker.init(birthday_picker.getYear(), birthday_picker.getMonth(), birthday_picker.getDayOfMonth(), new DatePicker.OnDateChangedListener() {
                    @Override
                    public void onDateChanged(DatePicker datePicker, int year, int monthOfYear, int dayOfMonth) {
                        // Keeps the stored time of day and swaps in the picked date, but only for
                        // the label. The profile's birthday is written from the picker in
                        // saveProfileData.
                        long pre_selected_birthday = new Double(selectedProfile.getBirthday()).longValue();
                        Calendar c =  GregorianCalendar.getInstance();
                        c.setTimeInMillis(pre_selected_birthday);
                        c.set(Calendar.YEAR, datePicker.getYear());
                        c.set(Calendar.MONTH, datePicker.getMonth());
                        c.set(Calendar.DAY_OF_MONTH, datePicker.getDayOfMonth());
                        txt_birthday.setText(DateFormat.format("MMM dd, yyyy", c.getTime()));
                    }
                });
            }
            break;
            case SELECT_GENDER: {
                img_male = (ImageView)findViewById(R.id.img_male);
                img_female = (ImageView)findViewById(R.id.img_female);

                img_male.setOnClickListener(this);
                img_female.setOnClickListener(this);
                findViewById(R.id.txt_gender_male).setOnClickListener(this);
                findViewById(R.id.txt_gender_female).setOnClickListener(this);

                // Restores an earlier choice by running the same handler as a tap, which also
                // reveals the Done button.
                if (selectedProfile.getGender() != null) {
                    if (selectedProfile.getGender() == Profiles.SubjectGender.SubjectGenderMale) {
                        selectedMale();
                    } else if (selectedProfile.getGender() == Profiles.SubjectGender.SubjectGenderFemale) {
                        selectedFemale();
                    }
                }
                Button btn_done = (Button) findViewById(R.id.btn_done);
                btn_done.setOnClickListener(this);
            }
            break;
        }

        // Keeps the soft keyboard hidden on every step except the name step.
        if (m_curr_state != PROFILE_CREATION_STATE.SELECT_NAME) {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        }

    }

    /**
     * Shows the male icon as selected and the female one as not, stores the gender, then reveals
     * Done. img_male and img_female are set only in the gender step, so this is called only from
     * there.
     */
    private void selectedMale() {
        img_male.setBackground(getResources().getDrawable(R.drawable.icon_male_selected));
        img_female.setBackground(getResources().getDrawable(R.drawable.icon_female_deselected));

        ((TextView) findViewById(R.id.txt_gender_male)).setTextColor(Color.WHITE);
        ((TextView) findViewById(R.id.txt_gender_female)).setTextColor(getResources().getColor(R.color.PROFILE_GENDER_UNSELECTED_WHITE));
        selectedProfile.setGender(Profiles.SubjectGender.SubjectGenderMale);
        show_btn_done();
    }

    private void selectedFemale() {
        img_male.setBackground(getResources().getDrawable(R.drawable.icon_male_deselected));
        img_female.setBackground(getResources().getDrawable(R.drawable.icon_female_selected));

        ((TextView) findViewById(R.id.txt_gender_female)).setTextColor(Color.WHITE);
        ((TextView) findViewById(R.id.txt_gender_male)).setTextColor(getResources().getColor(R.color.PROFILE_GENDER_UNSELECTED_WHITE));
        selectedProfile.setGender(Profiles.SubjectGender.SubjectGenderFemale);
        show_btn_done();
    }

    /**
     * Starts the next screen as a new task and finishes this one, so this screen is not kept
     * behind it.
     */
    public void onDoneOrBack() {
        // On first setup continue to scan home, otherwise return to settings
        Intent intent;
        // While setup is incomplete the chosen profile name is also saved before going to the scan
        // home screen.
        if (!AccountUtils.isProfileComplete(this)) {
            AccountUtils.setChosenProfileName(this, selectedProfile.getProfile_name());
            intent = new Intent(this, ScanHomeActivity.class);
        } else {
            intent = new Intent(this, SettingsActivity.class);
        }

        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
        finish();
    }

    private void moveLeft() {
        Log.d(TAG, "Move left from: " + m_curr_state);
        // Saves before changing step so edits made in the current step are kept.
        saveProfileData();

        if (m_curr_state == PROFILE_CREATION_STATE.SELECT_NAME) {
            onDoneOrBack();
        } else {
            try {
                // From NEW the ordinal would be -1; the exception is caught, the state stays NEW
                // and the view is rebuilt as it was.
                m_curr_state = PROFILE_CREATION_STATE.values()[m_curr_state.ordinal() - 1];
            } catch (Throwable e) {
                Log.e(TAG, "Can not go left at state" + m_curr_state);
            }
            setProfileView();
        }
    }

    private void moveRight() {
        Log.d(TAG, "Move Right from state: " + m_curr_state);
        // The save runs before the empty-name check, so the row is written even when the check
        // then keeps the user on the name step.
        saveProfileData();
        try {
            if (m_curr_state == PROFILE_CREATION_STATE.SELECT_NAME) {
                EditText txt_profile_name = (EditText) findViewById(R.id.txt_profile_name);
                // An empty name shows an alert and returns without advancing or rebuilding the
                // view.
                if ( TextUtils.isEmpty(txt_profile_name.getText().toString()) ) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle("Invalid name").setMessage("Please enter a valid name.").show();
                    return;
                }
                hideKeyboard(findViewById(R.id.txt_profile_name));
            }
            // Past the last ordinal the lookup throws; the catch leaves the state unchanged and
            // the view is rebuilt for that same step.
            m_curr_state = PROFILE_CREATION_STATE.values()[m_curr_state.ordinal()+1];
        } catch (Throwable e) {
            Log.e(TAG, "Can not go right at state" + m_curr_state);
        }
        setProfileView();
    }

    public void saveProfileData() {
        // Only the name and birthday are read from widgets here; weight, height and gender are
        // written by their listeners as they change.
        switch (m_curr_state) {
            case SELECT_NAME: {
                selectedProfile.setProfile_name(((EditText)findViewById(R.id.txt_profile_name)).getText().toString());
            } break;
            case SELECT_BIRTHDAY: {
                // Starts from the current moment and replaces only the date, so the stored
                // birthday keeps the time of day at which it was saved.
                Calendar calendar = Calendar.getInstance();
                calendar.set(Calendar.DAY_OF_MONTH, birthday_picker.getDayOfMonth());
                calendar.set(Calendar.MONTH, birthday_picker.getMonth());
                calendar.set(Calendar.YEAR, birthday_picker.getYear());
                selectedProfile.setBirthday(calendar.getTimeInMillis());
            } break;
        }

        Log.d(TAG, "SELECTED METRICS: " + selected_metrics);
        // The unit choice is saved both as an app preference and on the profile each time.
        AccountUtils.setPrefsMetrics(this, selected_metrics);
        selectedProfile.setUnit_preference(selected_metrics);

        // First save: the created and modified times are set equal, the row is inserted, and the
        // new id is parsed from the last segment of the returned URI. For example, a URI ending in
        // 12 gives id 12.
        if (selectedProfile.getId() == null) {
            selectedProfile.setDate_created( new Double(System.currentTimeMillis()) );
            selectedProfile.setDate_modified( selectedProfile.getDate_created() );

            Uri uri = getContentResolver().insert( LorsaliaProvider.PROFILES_CONTENT_URI,
                    selectedProfile.getContentValues());
            int id = Integer.parseInt( uri.getLastPathSegment() );
            selectedProfile.setId( (long) id );

            // Makes the new profile the chosen one and sets its id, so every later call takes the
            // update branch.
            AccountUtils.setChosenProfileId(this, id);
        } else {
            String id = selectedProfile.getId().toString();
            selectedProfile.setDate_modified( new Double(System.currentTimeMillis()) );
            // Updates only the row whose _id matches, after refreshing its modified time.
            getContentResolver().update( LorsaliaProvider.PROFILES_CONTENT_URI, selectedProfile.getContentValues(),
                    "_id=?", new String[]{id}
            );
        }
    }

    protected void show_btn_done() {
        // Does something only on the gender step; it swaps the disclosure text for a DONE button
        // in the font loaded from assets.
        if (m_curr_state == PROFILE_CREATION_STATE.SELECT_GENDER) {
            findViewById(R.id.txt_disclosure).setVisibility(View.INVISIBLE);

            Button v = (Button) findViewById(R.id.btn_done);
            Typeface typeface = Typeface.createFromAsset(getAssets(), "fonts/klavika-bold.otf");

            v.setText("DONE");
            v.setTypeface(typeface);

            // The slide-up animation plays only the first time the button appears, not on each
            // later gender tap.
            if (v.getVisibility() != View.VISIBLE) {
                Animation animation = AnimationUtils.loadAnimation(this, R.anim.slide_up_bottom);
                v.startAnimation(animation);
                v.setVisibility(View.VISIBLE);
            }
        }
    }

    protected void hideKeyboard(View v) {
        getApplicationContext();
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses the given view's window token. HIDE_NOT_ALWAYS leaves a keyboard open if it was
        // shown with the forced flag.
        imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    protected void showKeyboard(View v) {
         InputMethodManager imm = (InputMethodManager)this.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(v, 0);
    }

    /**
     * The cast applies before the division, so inches are truncated to whole numbers first; for
     * example, 82.7 gives 6 feet and 10 inches.
     */
    private final double[] inToft_in(double inches) {
        return new double[]{(int) inches / 12, (int) inches % 12};
    }

}
