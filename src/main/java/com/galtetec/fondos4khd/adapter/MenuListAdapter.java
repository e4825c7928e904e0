/*
 * Fills the category menu with one row per MenuListItem from menu_item, showing each item's
 * toString, its name.
 */
package com.galtetec.fondos4khd.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.galtetec.fondos4khd.R;

import java.util.ArrayList;

//Una fila por categoria, con su nombre
public class MenuListAdapter extends ArrayAdapter<MenuListItem> {

	public MenuListAdapter(Context context, ArrayList<MenuListItem> items) {
		super(context, R.layout.menu_item, items);
	}
}
