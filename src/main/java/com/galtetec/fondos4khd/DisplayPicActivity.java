package com.galtetec.fondos4khd;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.galtetec.fondos4khd.crop.CropImage;

/**
 * Muestra la vista previa de un fondo y abre la pantalla de recorte para ponerlo de fondo de
 * pantalla.
 */
public class DisplayPicActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_display_pic);

		// Only the preview URL is shown here. The full image URL in "IMAGE" is passed on unread by
		// openCrop.
		ImageView picture = (ImageView) findViewById(R.id.picture);
		((App) getApplication()).getImageLoader().displayImage(
				getIntent().getStringExtra("PREVIEW"), picture);
	}

	/**
	 * The crop screen gets the full image, not the preview shown in this activity.
	 */
	public void openCrop(View view) {
		Intent intent = new Intent(this, CropImage.class);
		intent.putExtra(CropImage.IMAGE_URL, getIntent().getStringExtra("IMAGE"));
		startActivity(intent);
	}
}
