package com.galtetec.fondos4khd.adapter;

//Categoria del menu: su clave y su nombre
public class MenuListItem {

	/**
	 * category is the key. name only shows, through toString.
	 */
	private String category;
	private String name;

	public MenuListItem(String category, String name) {
		this.category = category;
		this.name = name;
	}

	public String getCategory() {
		return category;
	}

	//el nombre que muestra la fila del menu
	@Override
	public String toString() {
		return name;
	}
}
