/*
 * Shows one goods image in a zoomable PhotoView, loaded by Glide from the URL that
 * StringUtils.getImageUrl builds from the "goodsid" extra (0 when absent). A tap on the photo
 * closes the screen.
 */
package com.fensatra.t1fy.activity;

import android.os.Bundle;
import android.view.View;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.fensatra.resources.R;

import app.order3.StringUtils;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

public class ImageDetail extends BaseActivity {
    private PhotoView photoView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        photoView = findViewOrThrow(R.id.imageView);
        PhotoViewAttacher photoViewAttacher=new PhotoViewAttacher(photoView, true);
        loadImage(StringUtils.getImageUrl(Integer.toString(getIntent().getIntExtra("goodsid", 0))));
        photoViewAttacher.setOnPhotoTapListener(new PhotoViewAttacher.OnPhotoTapListener() {
            @Override
            public void onPhotoTap(View view, float x, float y) {
                finish();
            }
        });
    }

    @Override
    protected void initToolbar() {}

    @Override
    protected void setContentLayout() {
        setContentView(R.layout.imageviewer);
    }

    private void loadImage(String imageUrl) {
        // DiskCacheStrategy.RESULT keeps the transformed image on disk, so reopening the same
        // goods skips decoding it again.
        Glide.with(this).load(imageUrl)
                .diskCacheStrategy(DiskCacheStrategy.RESULT)
                .into(photoView);
    }
}
