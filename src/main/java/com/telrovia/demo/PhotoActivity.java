/*
 * Decodes the image file named by the "ImagePath" extra and shows it in the photo view. When
 * decoding returns null, as for a missing or unreadable file, the view keeps what the layout gave
 * it. The screen is locked to portrait below Android O.
 */
package com.telrovia.demo;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ImageView;

public class PhotoActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Bitmap bmp = null;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
            setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        ImageView imageView = (ImageView) findViewById(R.id.photoId);
        Intent intent = getIntent();
        String path = intent.getStringExtra("ImagePath");
        bmp = BitmapFactory.decodeFile(path);
        if(bmp != null)
            imageView.setImageBitmap(bmp);
    }

}
