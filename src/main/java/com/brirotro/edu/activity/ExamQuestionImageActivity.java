/*
 * Shows one question image full screen: the "url" extra is loaded with Picasso into a zoomable
 * TouchImageView, and the default gallery drawable is used as both placeholder and error image.
 */
package com.brirotro.edu.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import com.brirotro.edu.utils.TouchImageView;
import com.brirotro.skipsschool.R;

public class ExamQuestionImageActivity extends AppCompatActivity {
    private TouchImageView imageView;

    String imageUrl = "";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_exam_question_image);
        // Set by ExamPlayActivity to the tapped attachment's path.
        imageUrl = getIntent().getStringExtra("url");
        imageView = (TouchImageView) findViewById(R.id.touchImageView);
        RequestCreator requestCreator =  Picasso.with(this).load(imageUrl);
        requestCreator.placeholder(R.drawable.ic_gallery_default_image);
        requestCreator.error(R.drawable.ic_gallery_default_image);
        requestCreator.into(imageView);
    }
}
