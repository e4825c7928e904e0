/*
 * Holds one wallpaper's text fields and, after loadthumb runs, its thumbnail bitmap fetched from
 * the thumb URI.
 */
package com.galtetec.fondos4khd;

import android.graphics.Bitmap;

import com.nostra13.universalimageloader.core.ImageLoader;

//Objeto Background item
public class BGItem {

	public String id;
	public String categoria;
	public String fecha;
	public String likes;
	public String description;
	public String thumb;
	public String image;
	public String descripcion;
	public String keywords;
	public String preview;
	
	public Bitmap image_pic;
	public Bitmap thumb_pic;
	
	void loadthumb()
	{
		ImageLoader il = ImageLoader.getInstance();
		
		// Blocks the calling thread until loading ends; it uses the singleton that
		// App.getImageLoader initialises.
		thumb_pic = il.loadImageSync(thumb);
	}
	
}
