/*
 * Shows one dialog over the lock screen, chosen by the intent that starts the activity: a text
 * message or an image file. The activity finishes when that dialog is closed. onCreate wakes the
 * screen, holds a partial wake lock and sends the TASK extra to showPopup or showImagePopup. Each
 * dialog's button or cancel listener calls finish. onDestroy then releases the lock taken in
 * onCreate.
 */
package com.telrovia.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.WindowManager;
import android.widget.ImageView;

import com.telrovia.demo.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class AlertDialogActivity extends Activity {

    /**
     * Set by showPopup to the dialog it last built and showed.
     */
    AlertDialog alertDialog = null;
    /**
     * Acquired in onCreate and released in onDestroy, so the CPU stays running while the dialog is
     * up.
     */
    private PowerManager.WakeLock wakeLock;

    /**
     * The one button is labelled Cancel and both dismisses the dialog and finishes the activity,
     * so closing the message also ends the activity.
     */
    public void showPopup(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(R.drawable.ic_nfc_black_18dp);
        builder.setTitle("Popup message");
        builder.setMessage(message);
        builder.setPositiveButton("Cancel", new android.content.DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                finish();
            }
        });
        alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Maps the rotation label to degrees. A label that matches none of the four texts leaves the
     * angle at 0.
     */
    public void showImagePopup(String imagePath, String rotation) {
        int myRotation = 0;
        if(rotation.equals("No rotation")) {
            myRotation = 0;
        }
        if(rotation.equals("90 degrees rotation")) {
            myRotation = 90;
        }
        if(rotation.equals("180 degrees rotation")) {
            myRotation = 180;
        }
        if(rotation.equals("270 degrees rotation")) {
            myRotation = 270;
        }
        Dialog popupImage = new Dialog(AlertDialogActivity.this);
        popupImage.setContentView(R.layout.popup_image_layout);
        // Cancelling, for example with back or a tap outside the dialog, finishes the activity
        // just like the message button does.
        popupImage.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dialog.dismiss();
                finish();
            }
        });
        ImageView popUpImg = (ImageView) popupImage.findViewById(R.id.popupimgId);
        Uri imageUri = Uri.fromFile(new File(imagePath));
        try {
            Bitmap bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), imageUri);
            // Only landscape bitmaps are rotated. A 4000x3000 image with "90 degrees rotation"
            // becomes 3000x4000, while a 3000x4000 image is shown as it was loaded.
            if(bitmap.getWidth() > bitmap.getHeight()) {
                Matrix matrix = new Matrix();
                matrix.postRotate(myRotation);
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            }
            popUpImg.setImageBitmap(bitmap);
        } catch (FileNotFoundException e) {
            popupImage.dismiss();
            finish();
        } catch (IOException e) {
            popupImage.dismiss();
            finish();
        }
        popupImage.show();
    }

    @Override
    public void onBackPressed() {
        Log.v(getClass().getName(), "onBackPressed()");
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Portrait orientation is forced only below Android 8.0.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        if (wakeLock == null) {
            PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "AlertDialogActivity");
            wakeLock.acquire();
        }
        // These flags let the dialog appear over the lock screen, dismiss a non-secure keyguard,
        // turn the screen on and keep it on.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        // Zero for both animations makes the activity appear without a transition.
        overridePendingTransition(0, 0);
        Intent intent = getIntent();
        if(intent != null ) {
            // TASK chooses the dialog. POPUP reads MESSAGE, and IMAGE reads IMAGEPATH and
            // ROTATION.
            String task = intent.getStringExtra("TASK");
            if(task.equals("POPUP")) {
                String message = intent.getStringExtra("MESSAGE");
                showPopup(message);
            }
            if(task.equals("IMAGE")) {
                String imagePath = intent.getStringExtra("IMAGEPATH");
                String rotation = intent.getStringExtra("ROTATION");
                showImagePopup(imagePath, rotation);
            }
        } else {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the wake lock acquired in onCreate.
        if(wakeLock != null){
            wakeLock.release();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
