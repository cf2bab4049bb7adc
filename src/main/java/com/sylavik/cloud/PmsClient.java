/*
 * Plain serializable holder of string settings for a PMS client: address, port, user, password,
 * type, name, docking and query.
 */
package com.sylavik.cloud;

import java.io.Serializable;

/**
 * @说明：PMS客户端
 * 
 *
 */
public class PmsClient implements Serializable{
	public String pms_ip;
	public String pms_port;
	public String pms_user;
	public String pms_pwd;
	public String pms_type;
	public String pms_name;
	public String pms_docking;
	public String pms_query;
}
