/*
 * Reads the client info JSON cached in local preferences and parses it into a ClientInfo,
 * returning null when nothing is stored or parsing throws.
 */
package com.sylavik.metotv.util;

import android.content.Context;
import android.text.TextUtils;

import com.sylavik.cloud.ClientInfo;
import com.sylavik.jar.utils.JsonUtils;
import com.sylavik.metotv.datastore.LocalConfigSharePreference;

public class HotelAccountManager
{
	public static ClientInfo getCacheClientInfo(Context context)
	{
		String json = LocalConfigSharePreference.getMetoClientInfo(context);
		if(!TextUtils.isEmpty(json))
		{
			try
			{
				return JsonUtils.userFromJson(json);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}

		return null;
	}
}
