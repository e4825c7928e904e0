package com.galtetec.fondos4khd;

import android.app.Application;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Environment;

import com.galtetec.fondos4khd.util.Utils;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

/**
 * Clase principal de la App
 * 
 */
public class App extends Application {

	public static final String TAG = "APP";
	
	public static final String BASE_URL = "http://backend.example";
	
	
	
	/**INICIALIZA GCM**/
	
	//El Sender ID de nuestro proyecto
    public static final String SENDER_ID = "message";
	public static final String  PROPERTY_REG_ID = "registration_id";
    public  static  final String EXTRA_MESSAGE = "message";
	
    /**INICIALIZA APP**/
    
    //variable para conocer si el dispositivo tiene servicios de Google compatibles
    boolean isGooglePlayServicesAvailable = false;
    
    //Registration_id del dispositivo
    String regid;
    
    //instancia de google cloud messaging para el dispositivo
    GoogleCloudMessaging gcm;
    
    //recursos de la app
	public static Resources Res;

	//instancia de app
	private static App instance;
	
	//es tablet?
	private boolean isTablet = false;
	
	//la imagen actual que se muestra al usuario
	public static Bitmap currentLoadedBitmap;
	
	//Email del usuario del dispositivo
	public static  String UserEmail;
	
	//nombre de la app
	public static String app_name = "fondos4k";
	
	//obtine la instancia de la App
	public static App getInstance() {
		return instance;
	}

	//imageLoader de la app, se crea bajo demanda
	private ImageLoader imageLoader;

	//retorna si es tablet
	public boolean isTablet() {
		return isTablet;
	}
	
	//retorna la instancia del imageLoader
	public ImageLoader getImageLoader() {
		// Built once on first call and kept afterwards; later calls return the same loader and
		// skip init, so the options and cache set here hold for the whole process.
		if (imageLoader == null) {
			int default_img = R.drawable.img_not_found;
			// RGB_565 uses two bytes per pixel instead of four, so a 3840x2160 image decodes to
			// about 16 MB rather than 33 MB; memory caching is off and only the disk cache keeps
			// images.
			DisplayImageOptions options = new DisplayImageOptions.Builder()
					.bitmapConfig(Bitmap.Config.RGB_565)
					.imageScaleType(ImageScaleType.EXACTLY)
					.showImageForEmptyUri(default_img)
					.showImageOnFail(default_img)
					.cacheInMemory(false)
					.cacheOnDisk(true)
					.displayer(new FadeInBitmapDisplayer(500))
					.build();
			// Disk cache lives in the app's internal cache directory with no size limit, so cached
			// images are only removed when the system or the user clears that directory.
			UnlimitedDiscCache c = new UnlimitedDiscCache(getCacheDir());
			ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
					this).defaultDisplayImageOptions(options).diskCache(c)
					.build();
			imageLoader = ImageLoader.getInstance();
			imageLoader.init(config);
		}
		return imageLoader;
	}

	static Context context; 
	
	@Override
	public void onCreate() {
		// Res, instance and context are assigned before anything else, so getInstance() and these
		// statics are only non-null once onCreate has run.
		Res = getResources();
		instance =  this;
		context=getApplicationContext();
		
		/*
		 * Se verifica (1) con Utils.isOnline que hay acceso a la red
		 * y (2) con GooglePlayServiceUtil.isGooglePlayServicesAvailable que los servicio de Google esten disponibles
		 */
		if(Utils.isOnline(context) && GooglePlayServicesUtil.isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS){
			//los servicios de Google estan disponibles
			isGooglePlayServicesAvailable = true;
		}

		//Limpiar el directorio temporal
		cleanTmp();
		
		// Initializes the shared ImageLoader singleton here so that code using
		// ImageLoader.getInstance() directly, such as BGItem, finds it configured.
		getImageLoader();
		
		super.onCreate();
	}

	//asigna la imagen actual que se muestra al usuario
	public void setCurrentLoadedBitmap(Bitmap currentLoadedBitmap) {
		// The field is static, so this setter and the getter share one bitmap across every App
		// reference.
		this.currentLoadedBitmap = currentLoadedBitmap;
	}

	//obtine la imagen actual que visualiza el usuario
	public Bitmap getCurrentLoadedBitmap(){
		return currentLoadedBitmap;
	}
	
	//Asignar si es tablet
	public void setTablet(boolean isTablet) {
		this.isTablet = isTablet; 
	}
    
	//retorna las categorias de imagenes
	public String[] getCategories() {
		// A new array is built on each call, so callers may modify the result without affecting
		// later calls.
		String[] categorias = new String[]{
                "all",
                "animals",
                "aviation",
                "auto",
                "city",
                "dark",
                "flowers",
                "games",
                "love",
                "macro",
                "minimal",
                "motorcycle",
                "nature",
                "other",
                "sky",
                "space",
                "sport",
                "underwater",
                "fantasy",
                "food",
                "movies",
                "music",
                "patterns",
                "boats"
                 };
		return categorias;
	}
	
	//Limpia el directorio tmp
	public void cleanTmp() {
		String root;

        // Falls back to internal storage when external storage is not mounted, so the tmp folder
        // can end up in either place.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            root = Environment.getExternalStorageDirectory().toString();
        } else {
            root = getFilesDir().toString();
        }

		File dir = new File(root + "/Wallpapers4k/tmp");
		// mkdirs makes sure the folder exists, since cleanDirectory throws when it is missing; an
		// IOException is printed and otherwise ignored.
		dir.mkdirs();
		try {
			FileUtils.cleanDirectory(dir);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
}
