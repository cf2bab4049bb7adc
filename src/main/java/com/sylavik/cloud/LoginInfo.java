/*
 * Holds a login response read by Jackson, with unknown JSON properties ignored. Only a result of 0
 * counts as logged in, and toString shows the client on success and the message otherwise.
 */
package com.sylavik.cloud;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class LoginInfo {
	private int result;
	private ClientInfo client;
	private String userdata;
	private String result_msg;
	
	/**
	 * Defaults make an unfilled object report failure (-1) with an empty message and a non-null
	 * client.
	 */
	public LoginInfo(){
		result = -1;
		client = new ClientInfo();
		result_msg = "";
	}
	public String getResult_msg() {
		return result_msg;
	}
	public void setResult_msg(String result_msg) {
		this.result_msg = result_msg;
	}
	
	public int getResult() {
		return result;
	}
	public ClientInfo getClient() {
		return client;
	}
	public String getUserData(){
		return this.userdata;
	}
	public void setUserData(String ud){
		this.userdata = ud;
	}
	
	/**
	 * Any result other than 0, including the default -1, means not logged in.
	 */
	public boolean isLogin(){
		return this.result == 0;
	}
	public String toString(){
		if (result == 0){
			return  "LoginInfo["+
			 ", result="+result+
			", client="+client.toString()+"]";
		}
		else {
			return  "LoginInfo["+
				 ", result = "+ result+
				", result_msg = "+ result_msg;
		}
	}
}
