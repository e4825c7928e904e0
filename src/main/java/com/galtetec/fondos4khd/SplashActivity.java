/*
 * Launch screen. It waits two seconds, then, if the device is online, starts data sync, registers
 * for push messages when Play services are available and opens MainActivity. A launch carrying the
 * "reorder" extra, which notification taps in GcmIntentService add, skips the wait and goes
 * straight to MainActivity. When offline, it shows a dialog whose OK finishes the splash. The
 * timer drives the path onCreate, onFinish, openApp, openMain, and onDestroy cancels it.
 */
package com.galtetec.fondos4khd;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.Window;
import android.view.WindowManager;

import com.galtetec.fondos4khd.util.Utils;

public class SplashActivity extends Activity {

/**
 * Context used by the timer path and the dialogs: this splash instance.
 */
private Context ctx;
private Activity act = this;

private App app;

private static final int START=1;
private static final int STOP=0;

/**
 * Stays null on the reorder path and on the offline path, which is why onDestroy checks it.
 */
private CountDownTimerInicial cd;


@Override
public void onCreate(Bundle savedInstanceState) {
	
	super.onCreate(savedInstanceState);
	
	// requestWindowFeature must come before setContentView, or Android throws.
	requestWindowFeature(Window.FEATURE_NO_TITLE);
    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);

	
	//Asignar layout
	setContentView(R.layout.activity_splash);
	
	ctx = this;
	
	app = ((App)getApplication());
	
	/*
	 * Start services
	 */
	if (getIntent().hasExtra("reorder")) {
		Intent i = new Intent (this, MainActivity.class);
		i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT|Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    startActivity(i);  
	    finish(); 
	} else {
		
		frameAnimation(START);
		
		if(Utils.isOnline(ctx)){
			// Runs for 2000 ms with 1000 ms ticks. onTick does nothing, so only onFinish matters.
			cd = new CountDownTimerInicial(2000, 1000);
			cd.start();
		} else {
			netError();
		}
	}
	

}

@Override
protected void onDestroy(){
	super.onDestroy();
	// A timer left running would open the main screen from this finished splash.
	if (cd != null) cd.cancel();
}

/**
 * Left empty so that Back does nothing during the splash.
 */
@Override
public void onBackPressed(){
	
}

public static void frameAnimation(int code){
	
}

private void openApp() {
	
	ConnectivityManager connManager = (ConnectivityManager) 
    getSystemService(Context.CONNECTIVITY_SERVICE);
	
	// getNetworkInfo is null for a network type the device lacks.
	NetworkInfo wifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
	NetworkInfo mobile = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
	if (wifi != null && wifi.isAvailable()) {
		
		// Wifi is available 
	}
	else if (mobile != null && mobile.isAvailable()) {
		
		// Mobile Network (3G, Edge, ....) is available
		
	}
	
	// Connectivity is checked again because it may have dropped during the two-second wait.
	if(Utils.isOnline(ctx)){
		
		//Start sync
		Utils.startGettingData(ctx);
		// Registration is skipped when App reports that Play services are unavailable. Sync and
		// the main screen still start.
		if(app.isGooglePlayServicesAvailable){
			GCM gcm = new GCM(ctx);
			gcm.register();
		}
		//Open Main activity
		openMain();
		
	} else {
		netError();
	}
	
}

/**
 * The dialog uses this activity as its context, and its OK button finishes the splash.
 */
private void netError(){
	AlertDialog alertDialog = new AlertDialog.Builder(
            ctx).create();

	alertDialog
			.setTitle(getResources().getString(
					R.string.network_error_title));
	alertDialog
			.setMessage(getResources().getString(
					R.string.network_error));
	alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK",
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface d, int which) {
					d.cancel();
					
					act.finish();
				}
			});

	alertDialog.show();
}

///////////////////////////////////////////////////////////////////////
/////////////////////////// TIMERS ////////////////////////////////////
///////////////////////////////////////////////////////////////////////

public class CountDownTimerInicial extends CountDownTimer {

	public CountDownTimerInicial(long startTime, long interval) {
		super(startTime, interval);
	}

	@Override
	public void onFinish() {
		// Fires on the thread that started the timer, here the UI thread, so openApp can show
		// dialogs and start activities.
		openApp();
	}

	@Override
	public void onTick(long millisUntilFinished) {

	}
}

//////////////////////////////////////////////////////////////////////
//////////////////////////// NAVIGATION //////////////////////////////
//////////////////////////////////////////////////////////////////////

/*
 * Open main activity
 */

public void openMain() {
	
	//Stop animation
	frameAnimation(STOP);

	Intent i = new Intent(act, MainActivity.class);
	i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
	act.startActivity(i);

	// Finishing the splash keeps Back in MainActivity from returning to it.
	act.finish();
}



}
