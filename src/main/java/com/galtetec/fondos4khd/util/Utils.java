package com.galtetec.fondos4khd.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Patterns;

import com.galtetec.fondos4khd.App;

public class Utils {

	//retorna si el dispositivo tiene una red conectada
	public static boolean isOnline(Context ctx) {
		ConnectivityManager cm = (ConnectivityManager) ctx
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		// No active network gives null, which counts as offline.
		return netInfo != null && netInfo.isConnected();
	}

	//URL de la imagen dentro de base
	public static String gen_image_path(String base, String imagen) {
		// Joins with one slash, so a base ending in "/" gives a double slash.
		return base + "/" + imagen;
	}

	//obtiene el email de la cuenta del dispositivo, que se envia al registrar GCM
	public static void startGettingData(Context ctx) {
		// The first account whose name matches the email pattern wins. With none, UserEmail keeps
		// its value.
		for (Account account : AccountManager.get(ctx).getAccounts()) {
			if (Patterns.EMAIL_ADDRESS.matcher(account.name).matches()) {
				App.UserEmail = account.name;
				return;
			}
		}
	}
}
