/*
 * Shows one image file full size, loaded by Picasso from a path passed in the launching intent's
 * "ImageUri" extra. A placeholder drawable shows until the load finishes. The info button leaves
 * for HomeActivity and closes this screen.
 */
package com.zalderio.mahindra.xuv500.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.zalderio.mahindra.xuv500.R;
import com.zalderio.mahindra.xuv500.greendriveapp.AppController;
import com.squareup.picasso.Picasso;

import java.io.File;

public class DocumentViewer extends Activity implements View.OnClickListener {
    private ImageView largeImageView;
    public String imageUri;
    private Button infoButton;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_document_viewer);

        largeImageView = (ImageView) findViewById(R.id.iv_largeimage);
        infoButton = (Button) findViewById(R.id.info);
        infoButton.setOnClickListener(this);
        // The extra is used as a plain file path, not parsed as a Uri. It must be present, since
        // new File throws NullPointerException on a null path.
        imageUri = getIntent().getStringExtra("ImageUri");
        File file = new File(imageUri);
        Picasso.with(AppController.appContext).load(file)
                .placeholder(R.drawable.place_holder).into(largeImageView);

    }

    @Override
    public void onClick(View v) {
        switch(v.getId()){
            case R.id.info:
                startActivity(new Intent(this, HomeActivity.class));
                // Finishing removes this viewer from the back stack, so pressing back on the home
                // screen does not return here.
                finish();
                break;
        }
    }
}
