/*
 * Template item types whose toString gives the string stored in the type column; TplManager
 * compares TEXT, IMG, MENU and VIDEO against that column.
 */
package com.sylavik.cloud.tpl;

public enum TplItemType {
	PREFIX("tpl_"),
	TEXT("text"),
	IMG("image"),
	MENU("menutree"),
	VIDEO("video");
	private final String type;
	TplItemType(String type){
		this.type=type;
	}
	public String toString(){
		return type;
	}
}
