/*
 * Fetches current weather and daily forecasts over HTTP and stores them in the public fields
 * today, now and weathers. There are two paths. The city-name constructor resolves a zone id from
 * a search page, then getWeather downloads a page and cuts JavaScript variable assignments out of
 * it to parse as JSON. The no-argument constructor and setZoneID call getHsWeather instead, which
 * asks the host from HassApp.getServer() for one JSON object keyed by the device UUID. All
 * requests run synchronously on the caller's thread, sleeping up to 30 s between retries, and
 * share the failTimes counter. getWeatherIcon turns the stored codes into a drawable resource id.
 */
package com.sylavik.jar.net;

import com.sylavik.HassApp;
import com.sylavik.jar.R;
import com.sylavik.jar.utils.LOG;
import com.sylavik.jar.utils.StringUtil;
import com.sylavik.jar.utils.SystemInfo;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HassWeather {
	/**
	 * Milliseconds, used as both the connect and the read timeout of every connection made here.
	 */
	private final int TIMEOUT = 30*1000;//30秒
	/**
	 * With failTimes starting at 0, failures raise it to 1 and 2 (both retried) and then 3 (not
	 * retried), so each fetch gets three attempts before the counter is reset to 0.
	 */
	private final int MAX_FAIL_TIMES = 3;
	/**
	 * Shared by all four fetch methods and reset only when the limit is hit, not on success, so
	 * failures left by one method count against the next.
	 */
	private int failTimes = 0;
	/**
	 * Counts empty-zone fallbacks in getWeather and is never reset, so one instance makes at most
	 * two IP lookups in its lifetime.
	 */
	private int zoneFailTimes=0;
	/**
	 * Set by the city-name constructor, by the IP lookup in getWeather, or by setZoneID;
	 * getWeather uses only its first nine characters.
	 */
	private String zoneID ;
	/**
	 * Filled as strings by getTodayWeather from the cityDZ block; getHsWeather sets only weather,
	 * temp and tempn.
	 */
	public class WeatherInfo
	{
		public String city;
		public String cityname ;
		public String temp ;
		public String tempn ;
		public String weather ;
		public String wd ;
		public String ws ;
		public String weathercode ;
		public String weathercoden ;
		public String fctime ;
	}
	/**
	 * The defaults give readable values before any fetch: weatherCode "0" parses to type 0, which
	 * getWeatherIconInt maps to a real icon rather than 0.
	 */
	public class NowWeather
	{
		public String nameEn ;
		public String cityName ="";
		public String weather ="";
		public String weatherEn ="";
		public int temp; 
		public int tempF; 
		public String weatherCode="0";
		public String windDirection;
		public String windStrength;
		public String sd;
		public String time;
		public String rain;
		public String date;
		public String rain24h;
		public int aqi;
		public int aqi_pm25;
		
	}
	/**
	 * weatherStart and weatherEnd hold the numeric codes that getWeatherIconInt switches on.
	 */
	public class DayWeather
	{
		public int currTemperature; //当前用气温
		public int maxTemperature;
		public int minTemperature;
		public int weatherStart;
		public int weatherEnd;
		public String windDirection;
		public String windStrength;
		public int sd;
		public String date;
		public String week;
		public String windDirection2;
		public String windPower2;
		public int aqi;
	}
	/**
	 * The values match the case labels in getWeatherIconInt, which switches on raw ints instead of
	 * these fields.
	 */
	public class WeatherType{
		// 天气类型 
		public final int QING = 0;
		public final int DUOYUN = 1;
		public final int YIN = 2;
		public final int ZHENYU =3;
		public final int LEIZHENYU = 4;
		public final int LEIZHENYU_BINGBAO = 5;
		public final int YUJIAXUE=6;
		public final int XIAOYU = 7;
		public final int ZHONGYU = 8;
		public final int DAYU = 9;
		public final int BAOYU = 10;
		public final int DBAOYU = 11;
		public final int TDBAOYU =12;
		public final int DUOYUND=13;
		public final int XIAOXUE=14;
		public final int ZHONGXUE=15;
		public final int DAXUE=16;
		public final int BAOXUE=17;
		public final int WU=18;
		public final int DONGYU=19;
		public final int SHACHENBAO=20;
		public final int XIAO_DAYU=21;
		public final int ZHONG_DAYU=22;
		public final int DA_BAOYU=23;
		public final int BAO_DBAOYU=24;
		public final int DBAO_TDBAOYU=25;
		public final int XIAO_ZHONGXUE=26;
		public final int ZHONG_DAXUE=27;
		public final int DA_BAOXUE=28;
		public final int FUCHEN=29;
		public final int YANGSHA=30;
		public final int QIANGSHACHENBAO=31;
		public final int MAI = 53;
		
		
	}
	public WeatherInfo today = new WeatherInfo();
	/**
	 * Days are kept in response order; a fetch that returns days replaces those of an earlier one.
	 */
	public ArrayList<DayWeather> weathers = new ArrayList<DayWeather>();
	public NowWeather now = new NowWeather();
	//根据城市名称获取天气
	public HassWeather( String zoneName ) {
		// If the search finds nothing, zoneID is empty and getWeather falls back to an IP-based
		// lookup.
		zoneID = getZoneID(zoneName);
		getWeather();

	}
	//自动获取天气
	public HassWeather() {
		getHsWeather();

	}
	public void setZoneID(String zid ){
		zoneID = zid ;
		// The refetch runs on the calling thread and replaces now, today and, when the response
		// has a future array, weathers.
		getHsWeather();
	}
	
	
	// 获取ZoneID
	private String getZoneID(String cityname){
		String zoneID;
		zoneID = "";
		String encodedName = HttpUtils.toURLEncoded( cityname );
		HttpURLConnection connection;	
		String url = "http://toy1.weather.com.cn/search?cityname="+encodedName;	
		try{
			URL url2 = new URL(url); 
			connection = (HttpURLConnection) url2.openConnection();
			connection.setConnectTimeout(TIMEOUT);
			connection.setReadTimeout(TIMEOUT);
			connection.setRequestProperty("Referer", "http://www.weather.com.cn/");
			connection.setRequestProperty("Accept-Encoding", "");
			connection.setRequestProperty("Accept-Language", "");
			connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/55.0.2883.87 Safari/537.36");
			connection.setRequestProperty("Accept", "*/*");
			connection.setRequestProperty("Connection", "keep-alive");
			// getResponseCode sends the request, so the header setup above must come first.
			int responseCode = connection.getResponseCode();
			if (responseCode == HttpURLConnection.HTTP_OK)
			{
				String html = HttpUtils.Inputstr2Str_Reader(
						connection.getInputStream(), null);
                LOG.D("#############html = "+html );
				
				// The zone id is the text between the "ref":" marker and the next "~"; for a body
				// containing "ref":"ABC~x" it yields "ABC".
				int zoneidPos = html.indexOf("\"ref\":\"");
				if (zoneidPos==-1){
					LOG.D("NOT FOUND CITY! ");
					return zoneID ;
				}
				// Seven is the length of the "ref":" marker, so the position moves to the first
				// character of the id.
				zoneidPos+= 7;
				// If there is no "~", substring gets -1 and throws, which the outer catch handles
				// as a failure with a sleep and a retry.
				int zoneidPos2 = html.indexOf("~",zoneidPos);
				zoneID = html.substring(zoneidPos ,zoneidPos2);
			}		
			else
			{

				// A non-200 reply retries at once, with no sleep, and returns the result of the
				// recursive call.
				failTimes++;
				if ( failTimes<MAX_FAIL_TIMES){
					return getZoneID(cityname);
				}
				failTimes = 0 ;
				
				LOG.D("#############html error code= "+responseCode);
			}
		}catch(Exception e){
			e.printStackTrace();
			// Waits 3 s after an exception before the next attempt.
			try{Thread.sleep(3000);}catch(Exception e2){} //3秒
			
			failTimes++;
			if ( failTimes<MAX_FAIL_TIMES){
				return getZoneID(cityname);
			}
			failTimes = 0 ;
		}
		// Returns an empty string when every attempt fails or the reply has no non-matching
		// marker.
		return zoneID;
	}

	//根据IP获取ZoneID
	private String getZoneID()
	{
		String zoneID;
		zoneID = "";
		HttpURLConnection connection;	
		LOG.D("############ getZoneID() ");
		try{
			// Polls every 100 ms until a network is connected, with no upper bound on the wait.
			while( !SystemInfo.isNetworkConnected(HassApp.getContext()) )
            {
                LOG.D("WAIT NETWORK....");
                Thread.sleep(100);
            }
			String url = "http://wgeo.weather.com.cn/ip/";
			
			URL url2 = new URL(url); 
			connection = (HttpURLConnection) url2.openConnection();
			connection.setConnectTimeout(TIMEOUT);
			connection.setReadTimeout(TIMEOUT);
			connection.setRequestProperty("Referer", "http://www.weather.com.cn/");
			connection.setRequestProperty("Accept-Encoding", "");
			connection.setRequestProperty("Accept-Language", "");
			connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/55.0.2883.87 Safari/537.36");
			connection.setRequestProperty("Accept", "*/*");
			connection.setRequestProperty("Connection", "keep-alive");
			int responseCode = connection.getResponseCode();
			if (responseCode == HttpURLConnection.HTTP_OK)
			{
				String html = HttpUtils.Inputstr2Str_Reader(
						connection.getInputStream(), null);
                LOG.D("#############html = "+html );
				
				// Eight is the length of the var id=" marker; the id runs up to the next double
				// quote.
				int zoneidPos = html.indexOf("var id=\"") + 8 ;
				int zoneidPos2 = html.indexOf("\"",zoneidPos);
				zoneID = html.substring(zoneidPos ,zoneidPos2);
				LOG.D("zoneID = "+zoneID);
			}		
			else
			{

				failTimes++;
				if ( failTimes<MAX_FAIL_TIMES){
					return getZoneID();
				}
				failTimes = 0 ;
				
				LOG.D("#############html error code= "+responseCode);
			}
		}catch(Exception e){
			e.printStackTrace();
			try{Thread.sleep(3000);}catch(Exception e2){} //3秒
			
			failTimes++;
			if ( failTimes<MAX_FAIL_TIMES){
				return getZoneID();
			}
			failTimes = 0 ;
		}
		return zoneID;
	}
	
	
	//获取天气数据
	private void getWeather(){
		// An empty result means no zone is known, which sends the code down the IP-lookup fallback
		// below.
		String zone9 = StringUtil.left(zoneID, 9 ) ;
		if ( zone9.length()==0 ){
			zoneFailTimes ++ ;
			if ( zoneFailTimes<MAX_FAIL_TIMES){
				zoneID = getZoneID() ;
				// After an IP lookup the method calls itself again, so the zone check is repeated
				// until zoneFailTimes reaches MAX_FAIL_TIMES.
				getWeather();
				return;
			}
			return;
		}
		HttpURLConnection connection;	
		String url = "http://d1.weather.com.cn/weather_index/"+zone9+".html";
		try{
			URL url2 = new URL(url); 
			LOG.D("#############url = "+url );
			connection = (HttpURLConnection) url2.openConnection();
			connection.setConnectTimeout(TIMEOUT);
			connection.setReadTimeout(TIMEOUT);
			connection.setRequestProperty("Referer", "http://www.weather.com.cn/");
			connection.setRequestProperty("Accept-Encoding", "");
			connection.setRequestProperty("Accept-Language", "");
			connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/55.0.2883.87 Safari/537.36");
			connection.setRequestProperty("Accept", "*/*");
			connection.setRequestProperty("Connection", "keep-alive");
			int responseCode = connection.getResponseCode();
			if (responseCode == HttpURLConnection.HTTP_OK)
			{
				String html = HttpUtils.Inputstr2Str_Reader(
						connection.getInputStream(), null);
                LOG.D("#############html = "+html );
				
				// The today block is parsed from the same page before dataSK is looked for, so
				// today can be filled even when the later parsing returns early.
				getTodayWeather(html);

				int varSKPos = html.indexOf("var dataSK = ");
				if (varSKPos==-1){
					LOG.D("#############html = "+html );
					return;
				}
				// Thirteen is the length of "var dataSK = "; the JSON object ends where ";var
				// dataZS=" begins.
				varSKPos += 13 ;
				
				int varSKEndPos = html.indexOf(";var dataZS=");
				if (varSKEndPos==-1)
					return;
				
				String weatherData = html.substring(varSKPos ,varSKEndPos);
				
				
				LOG.D("Now weatherData = "+weatherData);
				
				try {					
					JSONObject jsonObj = new JSONObject(weatherData);
					now.nameEn = jsonObj.getString("nameen");
					now.cityName = jsonObj.getString("cityname");
					now.windDirection = jsonObj.getString("WD");
					now.windStrength= jsonObj.getString("WS");
					now.sd = jsonObj.getString("SD");
					now.time= jsonObj.getString("time");
					now.weather = jsonObj.getString("weather");
					now.weatherEn = jsonObj.getString("weathere");
					now.weatherCode = jsonObj.getString("weathercode");
					
					now.rain = jsonObj.getString("rain");
					now.rain24h = jsonObj.getString("rain24h");

					now.date = jsonObj.getString("date");
					// These ints sit in their own try, so a missing key keeps the string fields
					// above; a missing aqi, for example, also leaves temp and tempF at their
					// earlier values.
					try{
						now.aqi = jsonObj.getInt("aqi");
						now.aqi_pm25 = jsonObj.getInt("aqi_pm25");
							
						now.temp = jsonObj.getInt("temp");
						now.tempF = jsonObj.getInt("tempf");						
					}catch(JSONException e) {}
					
					varSKPos = html.indexOf("var fc=");
					// The text after "var fc=" (seven characters) is parsed below as the forecast
					// object holding the array f.
					html = html.substring(varSKPos+7);
					LOG.D("weatherData = "+html);
				}catch(JSONException e) {
					e.printStackTrace();
					return;
				}catch(Exception e) {
					e.printStackTrace();
					return;
				}
			
				
				JSONArray jsonArray;
				try {
					JSONObject jsonObj = new JSONObject(html);
					jsonArray = jsonObj.getJSONArray("f");
				
					// Entries are appended in array order and weathers is not cleared here, so
					// earlier days stay in front of the new ones.
					for (int i2 = 0; i2 < jsonArray.length(); i2++)
					{
						
						LOG.D("weather:"+jsonArray.getString(i2));
						
						DayWeather oneWeather = new DayWeather();
						JSONObject weatherObj = jsonArray.getJSONObject(i2);
						oneWeather.weatherStart = weatherObj.getInt("fa");
						oneWeather.weatherEnd = weatherObj.getInt("fb");
						oneWeather.maxTemperature = weatherObj.getInt("fc");
						oneWeather.minTemperature = weatherObj.getInt("fd");
						oneWeather.windDirection  = weatherObj.getString("fe");
						oneWeather.windDirection2 = weatherObj.getString("ff");
						oneWeather.windStrength  = weatherObj.getString("fg");
						oneWeather.windPower2  = weatherObj.getString("fh");
						
						oneWeather.date =  weatherObj.getString("fi");
						oneWeather.week =  weatherObj.getString("fj");
						
						weathers.add(oneWeather);
					}//for
				}catch(JSONException e) {
					e.printStackTrace();
				}catch(Exception e) {
					e.printStackTrace();
				}
				
				
			
			}else{ 
				// Unlike the exception path, a non-200 reply is not retried.
				LOG.D("#############html error code= "+responseCode);
			}
		}catch(Exception e){
			e.printStackTrace();
			// JSON errors are caught in the inner blocks, so only connection or read failures
			// reach this retry, which waits 30 s first.
			try{Thread.sleep(30000);}catch(Exception e2){} //30秒
			
			failTimes++;
			if ( failTimes<MAX_FAIL_TIMES){
				getWeather();
				return;
			}
			
			failTimes = 0 ;
		}
		
	}
	//获取今天的天气信息 data
	private void getTodayWeather( String weatherData ){

		// The markers bracket the weatherinfo object of the cityDZ assignment, which is then
		// parsed as JSON.
		weatherData = StringUtil.mid(weatherData,
				"var cityDZ ={\"weatherinfo\":", "};var alarmDZ");
		
		// A missing key throws and stops parsing, so fields set before it keep their new values
		// and later ones keep their old values.
		try {
			JSONObject jsonObj = new JSONObject(weatherData);
			today.city = jsonObj.getString("city");
			today.cityname = jsonObj.getString("cityname");
			today.temp = jsonObj.getString("temp");
			today.tempn = jsonObj.getString("tempn");
			today.weather = jsonObj.getString("weather");
			today.wd = jsonObj.getString("wd");
			today.ws = jsonObj.getString("ws");
			today.weathercode = jsonObj.getString("weathercode");
			today.weathercoden = jsonObj.getString("weathercoden");
			today.fctime  = jsonObj.getString("fctime");
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	//返回天气图标
	public int getWeatherIcon(){
		// Falls back to the first forecast day when the current code maps to 0. For example, "d99"
		// becomes 99, which hits default and gives 0, so a first day with weatherStart 7 yields
		// weather_xiaoyu.
		if ( getWeatherIcon(now.weatherCode)==0 ){
			if ( weathers.size()>0 ){
				return getWeatherIconInt(weathers.get(0).weatherStart);
			}
		}
		return getWeatherIcon(now.weatherCode);
	}
	//返回天气图标
	private static int getWeatherIconInt( int type ){
		
		
		// Returns an R.mipmap id, or 0 for codes with no icon; getWeatherIcon() tests for that 0.
		// Several codes share one icon.
		switch( type)
		{

		case 0://晴
			return R.mipmap.weather_qing;
			
		case 1://多云
		case 2://阴	
			return R.mipmap.weather_duoyun;
			
		case 3://阵雨
		case 7://小雨
		case 21://小到大雨
			return R.mipmap.weather_xiaoyu;
			
		case 4://雷阵雨
		case 5://雷阵雨伴有冰雹	
			return R.mipmap.weather_leizhenyu;
			
		case 6://雨夹雪
		case 14://小雪
		case 13://阵雪
		case 26://小到中雪
			return R.mipmap.weather_xiaoxue;
			
		case 19://冻雨
		case 8://中雨
		case 22://中到大雨
			return R.mipmap.weather_zhongyu;
			
		case 9://大雨
		case 10://暴雨
		case 11://大暴雨
		case 12://特大暴雨
		case 23://大到暴雨
		case 24://暴雨到大暴雨
		case 25://大暴雨到特大暴雨
			return R.mipmap.weather_baoyu;
			
		case 17://暴雪
		case 28://大到暴雪
		case 16://大雪
			return R.mipmap.weather_baoxue;
			
		case 27://中到大雪
		case 15://中雪
			return R.mipmap.weather_zhongxue;
	
		case 20://沙尘暴
		case 30://扬沙
		case 31://强沙尘暴
		case 29://浮尘
			return R.mipmap.weather_shachen;		
			
		case 18://雾
		case 53://霾
			return R.mipmap.weather_dafeng;	
			
		default:
			return 0;
		}
		
	}
	public static int getWeatherIcon( String weather ){
		
		
		if ( weather==null )
			return 0 ;
		
		// "d301" is matched whole because stripping the prefix would give 301, which has no case
		// in getWeatherIconInt.
		switch( weather){

		case "d301"://小雨
			return R.mipmap.weather_xiaoyu;
		
		default:
			// 去掉前缀 "d" 后按数字类型查找
			int type = 0;
			// Drops one leading "d" before parsing, so "d07" becomes 7 and maps to weather_xiaoyu.
			String code = weather.startsWith("d") ? weather.substring(1) : weather;
			try {
				// A code that does not parse leaves type at 0, which maps to the case-0 icon
				// rather than returning 0.
				type = Integer.parseInt(code);
			} catch (NumberFormatException e) {
				LOG.D("NumberFormatException:" + e.getMessage());
			}
			return getWeatherIconInt(type);
		}
	}
	
	
	private void getHsWeather() {
		String uuid = HassApp.getUUID();
		// The request carries only the server host and the device UUID.
		String hsUrl = "http://"+ HassApp.getServer() +"/cloudos/tools/weather.php?uuid=" + uuid;
		
		HttpURLConnection connection;	
		
		try{
			URL url2 = new URL(hsUrl); 
			LOG.D("#############url = "+hsUrl );
			connection = (HttpURLConnection) url2.openConnection();
			connection.setConnectTimeout(TIMEOUT);
			connection.setReadTimeout(TIMEOUT);

			int responseCode = connection.getResponseCode();
			if (responseCode == HttpURLConnection.HTTP_OK)
			{
				String html = HttpUtils.Inputstr2Str_Reader(
						connection.getInputStream(), null);
                LOG.D("#############html = "+html );
                
                
                try {					
					JSONObject jsonObj = new JSONObject(html);
					// optJSONObject returns null when "now" is absent, so the current fields are
					// left untouched but the future array is still read.
					JSONObject nowObj = jsonObj.optJSONObject("now");
					if(nowObj != null)
					{
						// A missing key here throws out to the outer catch, which also skips the
						// future parsing below.
						now.temp = nowObj.getInt("temperature");
						now.cityName = jsonObj.getString("zone");
						now.windDirection = nowObj.getString("wind_direct");
						now.windStrength= nowObj.getString("wind_power");
						now.sd = nowObj.getString("humidity");
						now.weather = nowObj.getString("info");
						now.weatherEn = nowObj.getString("info");
						now.weatherCode = nowObj.getString("wid");
						now.date = jsonObj.getString("date");
						// Copies the text with + "" so today.weather holds a string even when
						// now.weather is null.
						today.weather = now.weather + "";
					
						try{
							now.aqi = nowObj.getInt("aqi");
							// aqi_pm25 is read from the top-level object and aqi from nowObj;
							// either one missing leaves the rest of this block already set.
							now.aqi_pm25 = jsonObj.getInt("aqi_pm25");
						}catch(JSONException e) {}
					}
					
					try {
						JSONArray futureObj = jsonObj.optJSONArray("future");
						if(futureObj != null)
						{
							// The list is cleared only when a future array is present, so a reply
							// without one keeps the earlier days.
							weathers.clear();
							for(int index = 0; index < futureObj.length(); index ++)
							{
								DayWeather jDayWeather = new DayWeather();
								JSONObject weatherObj = futureObj.getJSONObject(index);
								jDayWeather.weatherStart = weatherObj.getInt("wid_day");
								jDayWeather.weatherEnd = weatherObj.getInt("wid_night");
								String temperature = weatherObj.getString("temperature");
								temperature = temperature.replace("℃", "");
								// For "18/25℃" the symbol is removed and the split gives min 18
								// and max 25; a reversed pair such as "25/18" is swapped below,
								// and a single value leaves both at 0.
								String temperatures[] = temperature.split("/");
								if(temperatures.length > 1)
								{
									// A non-numeric part throws NumberFormatException, which the
									// generic catch handles, leaving weathers holding only the
									// days added before it.
									jDayWeather.minTemperature = Integer.parseInt(temperatures[0]);
									jDayWeather.maxTemperature = Integer.parseInt(temperatures[1]);
									
									if(jDayWeather.minTemperature > jDayWeather.maxTemperature )
									{
										int temp = jDayWeather.minTemperature;
										jDayWeather.minTemperature = jDayWeather.maxTemperature;
										jDayWeather.maxTemperature = temp;
									}
								}
								jDayWeather.windDirection  = weatherObj.getString("wind");
								jDayWeather.windDirection2 = weatherObj.getString("wind");
								jDayWeather.date =  weatherObj.getString("date");
								weathers.add(jDayWeather);
							}
						}

						// today's high and low come from the first forecast day, which holds
						// either the days just parsed or the ones kept from before.
						if( weathers.size() > 0 )
						{
							if( weathers.get(0) != null)
							{
								today.temp = weathers.get(0).maxTemperature + "";
								today.tempn = weathers.get(0).minTemperature + "";
							}
						}
					}catch(JSONException e) {
						e.printStackTrace();
					}catch(Exception e) {
						e.printStackTrace();
					}
					
					LOG.D( "#############Get Weather Finish!");
					
				}catch(JSONException e) {
					e.printStackTrace();
				}catch(Exception e) {
					e.printStackTrace();
				}
            }
            else
            {
                // Non-200 replies are only logged and not retried.
                LOG.D( "#############html error code= "+ responseCode );
			}
		}catch(Exception e) {
			e.printStackTrace();
			// Only connection or read failures reach this point; it waits 30 s and then retries
			// recursively.
			try{Thread.sleep(30000);}catch(Exception e2){}  //30秒

			failTimes++ ;
			if ( failTimes < MAX_FAIL_TIMES){
				getHsWeather();
				return;
			}

			failTimes = 0 ;
		}
		
		
	}
	
}
