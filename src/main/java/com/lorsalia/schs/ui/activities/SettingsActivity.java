/*
 * Shows the chosen profile's summary and a short list of app settings inside the navigation drawer
 * screen. Setup loads the profile row through the content resolver and aligns its stored unit
 * preference with the app-wide one. It then inflates the settings layout into the drawer's
 * container and wires the views, and only after that can onCreate attach the list adapter. The
 * profile, the unit choice and the found views are shared fields read by the row listeners, the
 * unit toggle and the value display. Taps on profile details hand off to the profile editor at a
 * chosen page and close this screen, while avatar taps go through AvatarChangeUtil.
 */
package com.lorsalia.schs.ui.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.lorsalia.schs.R;
import com.lorsalia.schs.contentprovider.LorsaliaProvider;
import com.lorsalia.schs.contentprovider.database.tables.ProfilesTable;
import com.lorsalia.schs.contentprovider.model.Profiles;
import com.lorsalia.schs.utils.AccountUtils;
import com.lorsalia.schs.utils.AvatarChangeUtil;
import com.lorsalia.schs.utils.Constant;
import com.lorsalia.schs.utils.UnitConversionUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

public class SettingsActivity extends NavigationDrawerBaseActivity
{

    TextView _prName;
    TextView _pr_lastUpdated;
    ImageView _pr_avatar;

    LinearLayout btn_profile_weight;
    LinearLayout
                         btn_profile_height;
    LinearLayout
                         btn_profile_age;
    ListView             settings_listView;
    FrameLayout          m_root_layout;
    ImageView            edit_btn;
    TextView             txt_weight;
    TextView             txt_height;
    TextView txt_age;
    ContentResolver cr;
    /**
     * Filled from the profiles table during setup and read by every display step; it stays null if
     * the query returns no cursor or no row.
     */
    Profiles        profile          = null;
    /**
     * Current unit choice, read from the app preferences during setup. The Units switch is on when
     * this equals Constant.PREFS_METRIC, and the height and weight display branches on it.
     */
    int             metrics_selection;
    /**
     * Loaded from the preferences during setup and written back in onPause.
     */
    boolean         is_shared_data   = true;

    /**
     * Row labels for the settings list. The adapter and the click handler choose behaviour by the
     * label's prefix, so renaming a label changes which branch handles it.
     */
    private        List<String>                prefItems         = new ArrayList<>();
    private        AvatarChangeUtil            avatarChangeUtil;

    private static final String                TAG               = SettingsActivity.class.getSimpleName();
    /**
     * Request code that onRequestPermissionsResult matches before reopening the avatar dialog.
     */
    public static final  int                   STORAGE_PERMISSIONS_REQUEST = 33;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Must run before the adapter is set below, because it inflates the layout and assigns
        // settings_listView, which is null until then.
        setUserBiometricListeners();
        prefItems.addAll(Arrays.asList("Pulse Wave", "Edit Ranges", "Devices", "Units"));

        settings_listView.setAdapter(new ArrayAdapter<String>(this,
                                                              R.id.list_setting_items,
                                                              prefItems)
        {

            // Builds a fresh row on every call and does not reuse v. Units and Pulse Wave rows get
            // the switch layout, the others get the plain row, and every row gets its label.
            @Override
            public View getView(int position, View v, ViewGroup parent)
            {
                LayoutInflater inflater     = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                String         prefItem     = prefItems.get(position);
                View           settings_row;
                if (prefItem.startsWith("Units"))
                {
                    settings_row = inflater.inflate(R.layout.setting_item_row_switch, null);
                    Switch settingSwitch = (Switch) settings_row.findViewById(R.id.setting_row_swtich);
                    // The switch state is derived from metrics_selection rather than stored on its
                    // own, so every rebuilt row shows the current choice.
                    settingSwitch.setChecked(metrics_selection == Constant.PREFS_METRIC);
                    settingSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
                    {
                        @Override
                        public void onCheckedChanged(CompoundButton settingSwitch, boolean checked)
                        {
                            // The parent row is passed so that toggleUnitsPreferences can find
                            // this switch again. Its setChecked there sets the value the switch
                            // already holds, and CompoundButton only notifies on a real change, so
                            // this listener is not re-entered.
                            toggleUnitsPreferences((View) settingSwitch.getParent());
                        }
                    });
                }
                else if (prefItem.startsWith("Pulse"))
                {
                    settings_row = inflater.inflate(R.layout.setting_item_row_switch, null);
                    final Switch sw = (Switch) settings_row.findViewById(R.id.setting_row_swtich);
                    sw.setChecked(AccountUtils.getPpgWaveVisible(SettingsActivity.this));
                    sw.setTextOn("on");
                    sw.setTextOff("off");
                    sw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
                    {
                        @Override
                        public void onCheckedChanged(CompoundButton settingSwitch, boolean checked)
                        {
                            // Turning the wave on goes through the confirmation dialog, which
                            // stores the final choice; turning it off is stored at once.
                            if(sw.isChecked())
                            {
                                DialogFragment fragment = InfoDialogFragment.newInstance(sw);
                                fragment.show(getFragmentManager().beginTransaction(), "dialog");
                            }
                            else
                                AccountUtils.setPrefsPpgWaveVisible(SettingsActivity.this, false);
                        }
                    });
                }
                else
                    settings_row = inflater.inflate(R.layout.setting_item_row, null);
                ((TextView) settings_row.findViewById(R.id.txt_setting_item)).setText(prefItem);
                return settings_row;
            }
        });

        settings_listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                String prefItem = prefItems.get(position);

                if (prefItem.startsWith("Pulse"))
                {
                    Switch sw = (Switch) view.findViewById(R.id.setting_row_swtich);
                    // Flipping the switch fires its listener first, so turning it on opens the
                    // dialog. The next line then stores the new state immediately, and a cancel in
                    // the dialog later flips the switch back and stores off.
                    sw.setChecked(!sw.isChecked());
                    AccountUtils.setPrefsPpgWaveVisible(SettingsActivity.this, sw.isChecked());
                }
                else if (prefItem.startsWith("Edit"))
                {
                    Intent intent = new Intent(SettingsActivity.this,AlertSettingsActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);            //start settings preference activity
                }
                else if (prefItem.startsWith("Devices"))
                {
                    Intent intent = new Intent(SettingsActivity.this, DeviceManagerActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }
                else if (prefItem.startsWith("Units"))
                {
                    // Flips the Units switch, whose listener does the rest.
                    ((Switch) view.findViewById(R.id.setting_row_swtich)).toggle();
                }
            }
        });
    }

    protected void toggleUnitsPreferences(View view)
    {
        // Alternates the value between 0 and 1. The new choice is saved before the height and
        // weight labels are redrawn.
        metrics_selection = (metrics_selection + 1) % 2;
        AccountUtils.setPrefsMetrics(SettingsActivity.this, metrics_selection);
        setUserBiometricVals();
        if (view != null)
        {
            Switch settingSwitch = (Switch) view.findViewById(R.id.setting_row_swtich);
            settingSwitch.setChecked(metrics_selection == Constant.PREFS_METRIC);
        }
    }

    /**
     * Whole screen setup, run from onCreate. It loads the data first, then the layout and
     * listeners, then the displayed values, which need both the profile and the found views.
     */
    protected void setUserBiometricListeners()
    {
        int profile_id = AccountUtils.getChosenProfileId(this);
        cr = getContentResolver();
        // Fetches the row for the profile id kept in the account preferences; if several rows
        // match, only the first is used.
        Cursor cursor = cr.query(LorsaliaProvider.PROFILES_CONTENT_URI, ProfilesTable.ALL_COLUMNS, "_id=?", new String[] { Integer.toString(profile_id) }, null);
        if (cursor != null)
        {
            if (cursor.moveToFirst())
            {
                profile = new Profiles(cursor);
            }
            cursor.close();
        }
        metrics_selection = AccountUtils.getMetrics(this);
        // When the profile's stored unit differs from the app-wide one, the profile row is
        // rewritten with the app value and a fresh modification time in milliseconds, held as a
        // Double like the other time fields.
        if (profile.getUnit_preference() != metrics_selection)
        {
            //keep the stored profile's unit preference consistent with the app preference
            profile.setUnit_preference(metrics_selection);
            String id = profile.getId().toString();
            profile.setDate_modified(new Double(System.currentTimeMillis()));
            cr.update(LorsaliaProvider.PROFILES_CONTENT_URI, profile.getContentValues(), "_id=?", new String[] { id });
        }
        is_shared_data = AccountUtils.isShareData(this);

        m_root_layout = (FrameLayout) findViewById(R.id.container);
        // The settings layout is attached inside the drawer's container, so every later lookup
        // searches m_root_layout.
        getLayoutInflater().inflate(R.layout.fragment_settings, m_root_layout, true);

        edit_btn = (ImageView) m_root_layout.findViewById(R.id.btn_edit_profile);
        edit_btn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                startActivityWithAnimation(ProfilesActivity.class);
                finish();
            }
        });

        settings_listView = (ListView)       m_root_layout.findViewById(R.id.list_setting_items);

        _prName           = (TextView)       m_root_layout.findViewById(R.id.txt_setting_profile_name);
        _pr_avatar        = (ImageView)      m_root_layout.findViewById(R.id.img_setting_avatar);
        _pr_lastUpdated   = (TextView)       m_root_layout.findViewById(R.id.txt_setting_profile_lastupdated);
        txt_age           = (TextView)       m_root_layout.findViewById(R.id.txt_user_profile_age);

        btn_profile_weight      = (LinearLayout)   m_root_layout.findViewById(R.id.btn_profile_weight);
        btn_profile_weight.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The enum ordinal travels as the PROFILE_PAGE_NUMBER extra so the editor opens on
                // the weight step. Height, birthday and name taps do the same with their own step,
                // and each one finishes this screen afterwards.
                startActivityWithAnimation(ProfilesActivity.class, ProfilesActivity.PROFILE_CREATION_STATE.SELECT_WEIGHT.ordinal());
                finish();
            }
        });
        btn_profile_height              = (LinearLayout)   m_root_layout.findViewById(R.id.btn_profile_height);
        btn_profile_height.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                startActivityWithAnimation(ProfilesActivity.class, ProfilesActivity.PROFILE_CREATION_STATE.SELECT_HEIGHT.ordinal());
                finish();
            }
        });
        btn_profile_age              = (LinearLayout)   m_root_layout.findViewById(R.id.btn_profile_age);
        btn_profile_age.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                startActivityWithAnimation(ProfilesActivity.class, ProfilesActivity.PROFILE_CREATION_STATE.SELECT_BIRTHDAY.ordinal());
                finish();
            }
        });
        // A saved avatar file takes priority. Without one, a drawable matching the profile's
        // gender is shown, and for any other gender value the layout's own image stays.
        Bitmap bitmap = getAvatar();
        if (bitmap != null)
            _pr_avatar.setImageBitmap(bitmap);
        else if (profile.getGender() == Profiles.SubjectGender.SubjectGenderMale)
            _pr_avatar.setImageDrawable(getResources().getDrawable(R.drawable.male_profile_avatar));
        else if (profile.getGender() == Profiles.SubjectGender.SubjectGenderFemale)
            _pr_avatar.setImageDrawable(getResources().getDrawable(R.drawable.female_profile_avatar));
        setUserBiometricVals();

        Calendar c1 = GregorianCalendar.getInstance();
        // The birthday is stored as milliseconds in a double; the calendar splits it into year,
        // zero-based month and day for getAge.
        c1.setTimeInMillis(new Double(profile.getBirthday()).longValue());
        txt_age.setText(Integer.toString(getAge(c1.get(Calendar.YEAR), c1.get(Calendar.MONTH), c1.get(Calendar.DAY_OF_MONTH))));

        _prName.setText(profile.getProfile_name());

        Date result_day = new Date(new Double(profile.getDate_created()).longValue());
        // The pattern uses the device's default locale. The creation time, not the modification
        // time, is put on a second line in bold black through Html.fromHtml.
        SimpleDateFormat f = new SimpleDateFormat("MMMM dd, yyyy");
        String s = "<br/>" + "<font color='black'><b>" + f.format(result_day) + "</b></font>";
        _pr_lastUpdated.setText(Html.fromHtml("User Since" + s));
        _pr_lastUpdated.setGravity(Gravity.CENTER_HORIZONTAL);

        //init avatar util
        avatarChangeUtil = new AvatarChangeUtil(this);
        _pr_avatar.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (!isDrawerOpen())
                    avatarChangeUtil.dialog.show();
            }
        });
        _prName.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                startActivityWithAnimation(ProfilesActivity.class, ProfilesActivity.PROFILE_CREATION_STATE.SELECT_NAME.ordinal());
                finish();
            }
        });
    }

    /**
     * Needs m_root_layout and profile, so it can only run after setup has inflated the layout and
     * loaded the row. It looks both labels up again on each call.
     */
    protected void setUserBiometricVals()
    {
        txt_weight        = (TextView)       m_root_layout.findViewById(R.id.txt_profile_weight);
        txt_height        = (TextView)       m_root_layout.findViewById(R.id.txt_profile_height);

        StringBuilder builder = new StringBuilder();
        // A value matching neither case leaves both labels unchanged.
        switch (metrics_selection)
        {
            case Constant.PREFS_US:
                // Height is kept in centimetres; it is converted to inches and then split, so a
                // result of about 70.1 in shows as 5'10".
                int[] ft_in = inToft_in(UnitConversionUtils.convertCmToIn(profile.getHeight()));
                builder.append(ft_in[0]);
                builder.append("'");
                builder.append(ft_in[1]);
                builder.append("\"");
                txt_height.setText(builder.toString());
                txt_weight.setText(Math.round(UnitConversionUtils.convertKgToLbs(profile.getWeight())) + " lbs");
                break;
            case Constant.PREFS_METRIC:
                txt_height.setText(Math.round(profile.getHeight()) + " cm");
                txt_weight.setText(Math.round(profile.getWeight()) + " kg");
                builder.append("kg");
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode,int resultCode,Intent data)
    {
        try
        {
            // Every activity result is passed to the avatar helper; a null bitmap leaves the
            // current image in place.
            final Bitmap bitmap = avatarChangeUtil.process_onActivity_results(requestCode, resultCode, data);
            if (bitmap != null)
                _pr_avatar.setImageBitmap(bitmap);
        }
        catch (IOException e)
        {
            Log.e(TAG, "Error loading avatar", e);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        if (requestCode == STORAGE_PERMISSIONS_REQUEST)
        {
            // A grant reopens the avatar dialog. A denial only shows a notice whose OK button does
            // nothing beyond closing it.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                avatarChangeUtil.dialog.show();
            else
                new AlertDialog.Builder(this)
                        .setTitle("Storage Permission")
                        .setMessage("New to Android 6.0: Photo capture requires the Storage permission.")
                        .setPositiveButton("OK", new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int whichButton)
                            {}
                        }).show();
        }
    }

    protected void onPause()
    {
        super.onPause();
        // Persists the share-data flag read during setup each time the screen pauses.
        AccountUtils.setPrefsIsShareData(this, is_shared_data);
    }

    public boolean onCreateOptionsMenu(Menu menu)
    {
        // restoreActionBar reads this title field, so it must be assigned before that call.
        m_action_bar_title = "SETTINGS";
        restoreActionBar();
        return super.onCreateOptionsMenu(menu);
    }

    public int[] inToft_in(double in)
    {
        // The cast binds before the division, so the fraction is dropped first: 70.9 in becomes
        // 70, giving {5, 10}.
        return new int[]{(int) in / 12, (int) in % 12};
    }

    /*
     * getAvatar
     * @purpose: reads in image and converts to Bitmap
     * */
    private Bitmap getAvatar()
    {
        Bitmap res = null;
        File filesDir = this.getFilesDir();
        Log.d(TAG, "File path: " + filesDir.getAbsoluteFile());
        File dest = new File(filesDir, "avatar.png");

        try
        {
            FileInputStream fis = new FileInputStream(dest);
            // decodeStream yields null for undecodable data, which the caller treats like a
            // missing avatar.
            res = BitmapFactory.decodeStream(fis);
            fis.close();
        }
        catch (FileNotFoundException e)
        {
            Log.d(TAG, "User has not yet set avatar !");
        }
        catch (Exception e)
        {
            Log.d(TAG, "Error loading avatar", e);
        }
        return res;
    }

    /*
     * getAge
     * @purpose: get user's age (in years)
     * */
    public int getAge(int _year, int _month, int _day)
    {
        // Today's fields are read before the same calendar is reset to the birth date, so one
        // instance serves both.
        GregorianCalendar cal = new GregorianCalendar();
        int y, m, d, age;

        y = cal.get(Calendar.YEAR);
        m = cal.get(Calendar.MONTH);
        d = cal.get(Calendar.DAY_OF_MONTH);
        cal.set(_year, _month, _day);
        age = y - cal.get(Calendar.YEAR);
        // Subtracts one when this year's birthday is still ahead. For example, a 30-year gap with
        // a birth month after the current month, or the same month with a later day, gives 29.
        if ((m < cal.get(Calendar.MONTH)) || ((m == cal.get(Calendar.MONTH)) && (d < cal.get(Calendar.DAY_OF_MONTH))))
        {
            --age;
        }
        // A birth date in the future would give a negative age, which is shown as 0.
        if(age < 0)
        {
            age = 0;
        }

        return age;
    }

    /**
     * Starts c with the page index extra and a slide transition; any exception from the launch is
     * caught and ignored.
     */
    public void startActivityWithAnimation(Class<?> c, int pageNumber)
    {
        try
        {
            Intent intent = new Intent(SettingsActivity.this, c);
            intent.putExtra("PROFILE_PAGE_NUMBER", pageNumber);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        }
        catch(Exception e)
        {
        }
    }

    /**
     * DialogFragment shown when the pulse wave display is switched on. Confirming keeps
     * it on, cancelling switches the toggle back off.
     */
    public static class InfoDialogFragment extends DialogFragment implements View.OnClickListener
    {
        /**
         * Set only through newInstance; the no-argument constructor leaves it null, as when the
         * system recreates the dialog. The recreated screen's switch then already shows the
         * stored off state.
         */
        private Switch switchView;

        /**
         * Static convenience method used to initialize an InfoDialogFragment
         * bound to the given switch. Use this instead of a new() call.
         * @return InfoDialogFragment object
         */
        public static InfoDialogFragment newInstance(Switch switchView)
        {
            InfoDialogFragment dialogFragment = new InfoDialogFragment();
            dialogFragment.switchView = switchView;
            return dialogFragment;
        }

        public InfoDialogFragment()
        {

        }

        @Override public void onCreate(Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState)
        {
            // Reuses the default dialog but removes its title bar and makes the window background
            // transparent, so only the inflated layout shows.
            Dialog dialog = super.onCreateDialog(savedInstanceState);
            // request a window without the title
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

            return dialog;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
        {
            View view = inflater.inflate(R.layout.fragment_ppg_dialog, container, false);
            view.findViewById(R.id.ok_button).setOnClickListener(this);
            view.findViewById(R.id.cancel_button).setOnClickListener(this);
            return view;
        }

        @Override
        public void onStart()
        {
            super.onStart();
            // getDialog is null when the fragment is not shown as a dialog, so the window is only
            // resized when one exists.
            Dialog dialog = getDialog();
            if (dialog != null)
            {
                // set the dialog to fill the screen
                dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            }

        }

        /**
         * Cancel flips the bound switch back off, which also runs the switch's listener and stores
         * off. The preference is then set to true only for OK, and the dialog closes.
         */
        public void onClick(View view)
        {
            if (view.getId() == R.id.cancel_button)
            {
                if (switchView != null)
                    switchView.toggle();
            }
            AccountUtils.setPrefsPpgWaveVisible(getActivity(),view.getId() == R.id.ok_button);
            dismiss();
        }
    }

}
