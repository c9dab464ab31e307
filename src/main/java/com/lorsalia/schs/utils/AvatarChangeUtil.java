/*
 * Builds, in the constructor, a two-item dialog that starts either the camera or an image picker,
 * each with its own request code. The camera writes its photo to a fixed file on external storage.
 * The activity must pass its onActivityResult into process_onActivity_results. That method reads
 * the image from that file or from the returned content URI, decodes it, crops it to a 256-pixel
 * square and writes it as PNG into the app's files directory. The dialog and the result handler
 * share photoFile and the request codes, so the two must stay in step.
 */
package com.lorsalia.schs.utils;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import com.lorsalia.schs.ui.activities.SettingsActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Lets the user pick a new avatar. dialog offers to take a photo or to choose one from the
 * gallery; the activity shows it and forwards its onActivityResult to process_onActivity_results,
 * which saves the image as Constant.AVATAR_FILE_NAME in the app's files directory.
 */
public class AvatarChangeUtil {

    /**
     * process_onActivity_results compares against these codes, so they must differ from any other
     * request code the activity uses, or an unrelated result would be read as an avatar.
     */
    private static final int REQUEST_CAMERA = 1;
    private static final int REQUEST_GALLERY = 2;
    /**
     * Edge length in pixels of the square avatar, passed to extractThumbnail as both width and
     * height.
     */
    private static final int AVATAR_SIZE = 256;

    public AlertDialog dialog;
    private final Activity activity;
    // The camera app writes the photo here, so taking a photo needs the storage permission
    private final File photoFile = new File(Environment.getExternalStorageDirectory(), "lorsalia-avatar.jpg");

    public AvatarChangeUtil(final Activity activity) {
        this.activity = activity;
        dialog = new AlertDialog.Builder(activity)
                .setItems(new String[]{"Take Photo", "Choose from Gallery"}, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int which) {
                        // Index 1 is the gallery entry. Index 0, the photo entry, falls through to
                        // the permission check, so the order of the item array and these tests
                        // must match.
                        if (which == 1) {
                            activity.startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), REQUEST_GALLERY);
                        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                            // On a grant the activity shows the dialog again
                            activity.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, SettingsActivity.STORAGE_PERMISSIONS_REQUEST);
                        } else {
                            // EXTRA_OUTPUT makes the camera app write the full image to photoFile
                            // instead of returning it in the result intent, which is why the
                            // REQUEST_CAMERA branch reads the file.
                            activity.startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                                    .putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile)), REQUEST_CAMERA);
                        }
                    }
                }).create();
    }

    /**
     * Returns the new avatar, already saved, or null for another request or a cancel.
     */
    public Bitmap process_onActivity_results(int requestCode, int resultCode, Intent data) throws IOException {
        InputStream in;
        // A cancelled result returns null before the request code is looked at, so neither source
        // is opened.
        if (resultCode != Activity.RESULT_OK)
            return null;
        else if (requestCode == REQUEST_CAMERA)
            in = new FileInputStream(photoFile);
        else if (requestCode == REQUEST_GALLERY)
            in = activity.getContentResolver().openInputStream(data.getData());
        else
            return null;

        // decodeStream yields null for bytes that are not a decodable image; the stream is closed
        // before that check, so it is released on both outcomes.
        Bitmap bitmap = BitmapFactory.decodeStream(in);
        in.close();
        if (bitmap == null)
            throw new IOException("Not an image");
        // A square centre crop, small enough for the avatar view
        bitmap = ThumbnailUtils.extractThumbnail(bitmap, AVATAR_SIZE, AVATAR_SIZE);

        // Overwrites any earlier avatar file; PNG is lossless, so the quality argument of 100 has
        // no effect.
        FileOutputStream out = new FileOutputStream(new File(activity.getFilesDir(), Constant.AVATAR_FILE_NAME));
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        return bitmap;
    }
}
