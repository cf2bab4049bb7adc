/*
 * Holds one guest's name, sex, title and welcome words, and builds a display name from the first
 * character of the name followed by the title. setName, setSex and setTitle each recompute that
 * display name once a name is present. setSex only supplies a default title while the title is
 * still empty, so an explicit or earlier title is kept. toString writes name, sex, title and
 * member flag as a JSON object.
 */
package com.sylavik.cloud;

import org.json.JSONObject;

/**
 * 来宾信息
 *
 */
public class GuestInfo {
	public static enum GuestSex{
		UNKNOW,MAN,WOMAN
	};
	public String name="";
	public String title = "";
	public String showName;
	public GuestSex sex;
	public String welcomeWords;
	public boolean isMember = false;
	
	
	/**
	 * Returns the derived display name, not the stored name; it stays null until a setter
	 * recomputes it, and getRealName gives the raw name.
	 */
	public String getName() {
		return showName;
	}

	public void setName(String name) {
		this.name = name;
		if (name.length() > 0)
			setShowName(name.substring(0,1)+this.title);
	}

	public GuestSex getSex() {
		return sex;
	}

	/**
	 * Example: with an empty title and name "Wang", MAN sets title "先生" and display name "W先生";
	 * any other value, including null, gives "先生/女士". Once a title exists, only the sex field
	 * changes.
	 */
	public void setSex(GuestSex sex) {
		this.sex = sex;
		if (title.length() == 0){
		if (sex == GuestSex.MAN)
			this.title = "先生";
		else if (sex == GuestSex.WOMAN)
			this.title = "女士";
		else
			this.title = "先生/女士";
		
		if (name.length() > 0)
			setShowName(name.substring(0,1)+this.title);
		}
		
	}

	public String getWelcomeWords() {
		return welcomeWords;
	}

	public void setWelcomeWords(String welcomeWords) {
		this.welcomeWords = welcomeWords;
	}
	
	public String getTitle(){
		return this.title;
	}
	
	/**
	 * An empty title leaves the previous display name untouched.
	 */
	public void setTitle(String title){
		this.title = title;
		if (this.title.length() > 0 && name.length() > 0)
			setShowName(name.substring(0,1)+this.title);
	}

	public String getRealName() {
		return name;
	}

	private void setShowName(String showName) {
		this.showName = showName;
	}

	public void setMember(boolean b){
		this.isMember = b;
	}
	/**
	 * Any exception while building the JSON is printed and an empty string is returned instead.
	 */
	public String toString(){
		try{
		JSONObject obj= new JSONObject();
		obj.put("name",this.name);
		obj.put("sex",this.getSex());
		obj.put("title",this.getTitle());
		obj.put("ismember",this.isMember);
		return obj.toString();
		}
		catch(Exception e){
			e.printStackTrace();
			return "";
		}
	}
}
