package com.jalsalix.fb.profile;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;

import com.jalsalix.fb.R;
import com.jalsalix.fb.ui.TouchImageView;

import galralio.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Crops a picked photo for the avatar. The intent's data is the photo; the user pans and zooms it
 * inside a square frame, and Done writes the framed square as a JPEG to the Uri in
 * MediaStore.EXTRA_OUTPUT and returns RESULT_OK with that Uri in the same extra.
 */
public class PhotoCropperActivity extends Activity implements View.OnClickListener {

    private static final String TAG = PhotoCropperActivity.class.getSimpleName();

    private TouchImageView imageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.photo_cropper);

        imageView = (TouchImageView) findViewById(R.id.photo_cropper_image);
        findViewById(R.id.photo_cropper_done).setOnClickListener(this);
        findViewById(R.id.photo_cropper_cancel).setOnClickListener(this);

        Bitmap photo = null;
        try {
            InputStream in = getContentResolver().openInputStream(getIntent().getData());
            try {
                photo = BitmapFactory.decodeStream(in);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            Logger.error(TAG, "Could not read the photo", e);
        }
        if (photo == null) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        // The bitmap's size must be known before zooming is enabled, for the first fit.
        imageView.setImageBitmap(photo);
        imageView.setZoomEnabled(true);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.photo_cropper_done) {
            Uri output = (Uri) getIntent().getParcelableExtra(MediaStore.EXTRA_OUTPUT);
            try {
                saveFrame(output);
                setResult(RESULT_OK, new Intent().putExtra(MediaStore.EXTRA_OUTPUT, output));
            } catch (IOException e) {
                Logger.error(TAG, "Could not write the cropped photo", e);
                setResult(RESULT_CANCELED);
            }
        } else {
            setResult(RESULT_CANCELED);
        }
        finish();
    }

    /**
     * The framed square is what the image view shows, so it is drawn into a bitmap of the view's
     * size.
     */
    private void saveFrame(Uri output) throws IOException {
        Bitmap cropped = Bitmap.createBitmap(imageView.getWidth(), imageView.getHeight(), Bitmap.Config.ARGB_8888);
        imageView.draw(new Canvas(cropped));
        OutputStream out = getContentResolver().openOutputStream(output);
        try {
            cropped.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } finally {
            out.close();
        }
    }
}
