/*
 * Previews a bitmap handed over through a static field and, after the user confirms, lists
 * matching share apps as tappable rows. Each row carries a ready explicit ACTION_SEND intent in
 * its tag, with text and subject chosen per app. A tap writes the bitmap as a PNG to external
 * storage and sends the file Uri through that row's intent. On Android 6.0 and later it first asks
 * for storage write permission and remembers the tapped row, so the permission result can replay
 * the tap.
 */
package com.lorsalia.schs.ui.activities;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lorsalia.schs.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.List;

public class ShareActivity extends Activity  implements View.OnClickListener
{
    /**
     * Request code matched in onRequestPermissionsResult.
     */
    public static final  int    STORAGE_PERMISSIONS_REQUEST = 33;
    private static final String TAG                         = ShareActivity.class.getSimpleName();
    /**
     * Must be assigned before this activity starts; it is shown in onCreate and written out on
     * each share tap. If it is null, the save fails and only a toast appears.
     */
    public static        Bitmap bitmap;
    /**
     * Row tapped while the permission was missing; it is replayed once the permission is granted.
     */
    private              View   lastView;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share);
        ((ImageView)findViewById(R.id.imageView)).setImageBitmap(bitmap);
    }

    /**
     * Confirm handler that swaps the confirm panel for the row of targets and builds one row per
     * matching app.
     */
    public void onOkClick(View v)
    {
        findViewById(R.id.confirm_container).setVisibility(View.GONE);
        findViewById(R.id.horizontalScrollView).setVisibility(View.VISIBLE);

        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        shareIntent.setType("image/png");
        PackageManager pm = getPackageManager();
        // Lists every activity that accepts ACTION_SEND with image/png. Only packages whose names
        // contain one of the listed fragments get a row.
        List<ResolveInfo> launchables = pm.queryIntentActivities(shareIntent, 0);

        final LayoutInflater inflater = LayoutInflater.from(this);
        ViewGroup container = (ViewGroup) findViewById(R.id.share_container);
        for (ResolveInfo rInfo : launchables)
        {
            String pn = rInfo.activityInfo.packageName;
            // These are substring tests on the package name, so any package containing one of the
            // fragments qualifies.
            if (pn.contains("email") || pn.contains("twitter") || pn.contains("facebook") ||  pn.contains("mms") ||  pn.contains("android.gm")  ||  pn.contains("android.talk"))
            {
                Drawable ico = rInfo.loadIcon(pm);
                String label = rInfo.loadLabel(pm).toString().trim();
                View view = inflater.inflate(R.layout.share_item, null);
                ((ImageView)view.findViewById(R.id.imageView2)).setImageDrawable(ico);
                ((TextView)view.findViewById(R.id.textView)).setText(label);
                view.setOnClickListener(this);
                // Rows share the container's width equally through the weight of 1 set right after
                // adding.
                container.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                ((LinearLayout.LayoutParams)view.getLayoutParams()).weight = 1;
                // Each row gets its own copy of the base intent, made explicit to that activity so
                // no chooser is needed.
                Intent target = (Intent) shareIntent.clone();
                target.setComponent(new ComponentName(rInfo.activityInfo.packageName, rInfo.activityInfo.name));


                String text;
                if (getIntent().hasExtra("msg"))
                    text = getIntent().getStringExtra("msg");
                else
                    text = "We are the last generation to know so little about our health. Check out my recent Lorsalia Scout scan results.";

                // Facebook text gets a hashtag and Twitter text an at-mention in place of every
                // "Lorsalia". The facebook test comes first, so a package matching both is handled
                // as facebook, and only the other targets get a subject.
                if (pn.contains("facebook"))
                    target.putExtra(Intent.EXTRA_TEXT, text.replace("Lorsalia", "#Lorsalia"));
                else if (pn.contains("twitter"))
                    target.putExtra(Intent.EXTRA_TEXT, text.replace("Lorsalia", "@Lorsalia"));
                else
                {
                    target.putExtra(Intent.EXTRA_TEXT, text);
                    target.putExtra(Intent.EXTRA_SUBJECT, getIntent().hasExtra("subject") ? getIntent().getStringExtra("subject") : "Vitals from Lorsalia Scout");
                }
                // onClick reads this intent back from the tag.
                view.setTag(target);
            }
        }
    }

    public void onCloseClick(View v)
    {
        finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        if (requestCode == STORAGE_PERMISSIONS_REQUEST)
        {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                onClick(lastView);
            else
                new AlertDialog.Builder(this)
                        .setTitle("Storage Permission")
                        .setMessage("New to Android 6.0: Sharing image requires the Storage permission.")
                        .setPositiveButton("OK", new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int whichButton)
                            {}
                        }).show();
        }

    }



    @Override
    public void onClick(View v)
    {
        // Below Android 6.0 the permission is granted at install, so the runtime check only
        // applies from M on.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && this.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            lastView = v;
            requestPermissions(new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, STORAGE_PERMISSIONS_REQUEST);
        }
        else
        {
            // The same file name at the root of external storage is used every time, so each share
            // overwrites the previous image.
            File file = new File(Environment.getExternalStorageDirectory().toString(), "lorsalia-vitals.png");
            try
            {
                OutputStream out = new FileOutputStream(file);
                // PNG is lossless, so the quality argument of 100 has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                out.flush();
                out.close();
            }
            catch (Exception e)
            {
                Log.e(TAG, "Error save vitals image.");
                Toast.makeText(this, "Error Saving Vitals Image", Toast.LENGTH_SHORT).show();
                // Returns without launching, so no share starts when the file could not be
                // written.
                return;
            }
            Uri imageUri = Uri.fromFile(file);
            Intent target = (Intent) v.getTag();
            // A file Uri points the target at the saved image; putExtra replaces any stream left
            // from an earlier tap on the same row.
            target.putExtra(Intent.EXTRA_STREAM, imageUri);
            startActivity(target);
        }
    }
}
