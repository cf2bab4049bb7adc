/*
 * Holds the URL scheme prefix and the reply-upload path that CloudHttpClient appends to the server
 * address.
 */
package com.sylavik.cloud;

public class CloudConstant {

	public static final String HTTP_PREFIX = "http://";
	
	public static final String CLOUDAPI_REPLY_URL = "/cloud/openapiv1/tvclientReplyUpload";
}
