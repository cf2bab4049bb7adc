/*
 * Implements the UPnP AVTransport actions for a renderer that holds one MetoMediaPlayer per
 * instance id; each action looks up its player through getInstance, which turns an unknown id into
 * INVALID_INSTANCE_ID, and then delegates to it. setAVTransportURI holds most of the logic. It
 * checks the URI and, when the media is served from the phone's address, rewrites that address to
 * a configured TV gateway address, downloading and rewriting m3u8 playlists in a cache folder when
 * needed. It then refuses while mirroring runs, stops AirPlay, derives a media type and a decoded
 * title from the metadata, and passes the original and redirected URIs to the player.
 */
package com.sylavik.dlna.dmr;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.sylavik.dlna.util.Utils;
import com.sylavik.metotv.RenderApplication;
import com.sylavik.metotv.util.CommonUtil;
import com.sylavik.metotv.util.FileHelper;
import com.orhanobut.logger.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.Map;

import org.fourthline.cling.model.types.ErrorCode;
import org.fourthline.cling.model.types.UnsignedIntegerFourBytes;
import org.fourthline.cling.support.avtransport.AVTransportErrorCode;
import org.fourthline.cling.support.avtransport.AVTransportException;
import org.fourthline.cling.support.avtransport.AbstractAVTransportService;
import org.fourthline.cling.support.lastchange.LastChange;
import org.fourthline.cling.support.model.DeviceCapabilities;
import org.fourthline.cling.support.model.MediaInfo;
import org.fourthline.cling.support.model.PlayMode;
import org.fourthline.cling.support.model.PositionInfo;
import org.fourthline.cling.support.model.SeekMode;
import org.fourthline.cling.support.model.StorageMedium;
import org.fourthline.cling.support.model.TransportAction;
import org.fourthline.cling.support.model.TransportInfo;
import org.fourthline.cling.support.model.TransportSettings;

/**
 * Implementation of the UPnP AVTransport service.
 * 支持Whitelist 审核功能
 */
public class AVTransportService extends AbstractAVTransportService {
	
	/**
	 * Domain fragments used by URIWhiteListCheck; each is matched as a plain substring of the
	 * whole URI.
	 */
	String[] dnsWhiteList = {"qq.com","gtimg.com","iqiyi.com","youku.com","hifuntv.com","kugou.com","126.net"};
	
    /**
     * @param lastChange Evented state variable.
     * @param players Map of player instance IDs to player implementations.
     */
    protected AVTransportService(LastChange lastChange, Map<UnsignedIntegerFourBytes, MetoMediaPlayer> players) {
        // The LastChange instance carries the evented state variables that the base class
        // publishes to subscribers.
        super(lastChange);
        // The map is kept by reference, so players the caller later adds or removes are seen by
        // every action and by getCurrentInstanceIds.
        this.players = players;
    }
    
    /**
     * @return 检查播放url是否存在于审核白名单之内，白名单为空时视为通过
     */
    Boolean URIWhiteListCheck(String currentURI){
    	// Starts true so that an empty list passes; with entries, the loop leaves false unless
    	// some entry matched before the break.
    	Boolean foundURI = true;
    	String tmpDNS = "";
    	if(dnsWhiteList.length>0){
    		for(int i=0; i<dnsWhiteList.length;i++){
    			tmpDNS = dnsWhiteList[i] ;
    			// The match is a substring test anywhere in the URI, so text in the path or query
    			// matches as well as the host.
    			if(currentURI.contains(tmpDNS)){
    				foundURI = true;  
    				Log.e("AVTransportService", "URIWhilteListCheck find tmpDNS " + tmpDNS);
    				break;
    			}else{
    				foundURI = false;
    			}
    		}
    		
    		if(!foundURI) {
    			Log.e("AVTransportService", "URI is not in whitelist");
    		}
    	}else{
    		foundURI = true;
    		Log.e("AVTransportService", "whitelist is empty");
    	}
    	return foundURI;
    }
    /**
     * 播放管理者们
     */
    private final Map<UnsignedIntegerFourBytes, MetoMediaPlayer> players ;
    
    /**
     * 所有播放实例
     */
    protected Map<UnsignedIntegerFourBytes, MetoMediaPlayer> getPlayers(){
		return players;
    	
    }
    /**
     * 获取当前播放实例
     */
    protected MetoMediaPlayer getInstance(UnsignedIntegerFourBytes instanceId) throws AVTransportException{
		// Every action goes through here, so an id missing from the map always ends in the
		// exception below rather than a null player.
		MetoMediaPlayer player = getPlayers().get(instanceId);
    	
        if (player == null) {
            throw new AVTransportException(AVTransportErrorCode.INVALID_INSTANCE_ID);
        }

        return player;
    }


    /**
     * 修改m3u8请求里面ts的地址为经tv网关代理的地址
     */
    public static void replaceContentM3u8(String filePath, String tv_gate_ip,String m3u8URI) {
        try {
            File file = new File(filePath);              
            InputStream instream = new FileInputStream(file); 
            BufferedReader buffreader = new BufferedReader(new InputStreamReader(instream));
            StringBuilder stringBuilder = new StringBuilder();
            String proxy_addr = "http://" + tv_gate_ip + "/_proxym3u8/";	       
            String proxy_m3u8 = proxy_addr + m3u8URI;
            
            String m3u8file = m3u8URI.split("\\?")[0];
            m3u8file = m3u8file.substring(m3u8file.lastIndexOf("/")+1);
            Log.e("replaceContentM3u8", "m3u8URI file: " + m3u8file);
            String line;
            // Reads with the platform default charset; the whole playlist is buffered, and the
            // file is overwritten only after reading ends.
            while((line = buffreader.readLine()) != null){              
                if(line.startsWith("#")){
                	stringBuilder.append(line);
                }else{
                	Log.e("replaceContentM3u8", "URI line: " + line);
                	if(line.startsWith("http://")){
                		stringBuilder.append(proxy_addr + line);
                	}else if(line.contains(".ts")){
                		stringBuilder.append(proxy_m3u8.replace(m3u8file,line));
                	}else{
                		stringBuilder.append(line);
                	}

                }
                // Every line, tag or URI, gets a newline, so the rewritten file always ends with
                // one.
                stringBuilder.append("\n");
            }
            buffreader.close();
            FileOutputStream outstream = new FileOutputStream(filePath);
            OutputStreamWriter out = new OutputStreamWriter(outstream);

            out.write(stringBuilder.toString());

            out.close();

    } catch (Exception e) {
        // Errors are only printed, so the caller cannot tell whether the file was rewritten.
        e.printStackTrace();
    }
}    
    /**
     * 修改m3u8请求里面ts的ip地址为tv的ip
     */
    public static Boolean replaceContentM3u8(String filePath, String tv_gate_ip, String phone_ip , String m3u8URI) {
    	// Stays false unless at least one absolute http line is found, and an exception also
    	// returns false; setAVTransportURI uses this to choose between the local file and the
    	// plain rewritten URI.
    	Boolean replaced = false;
        try {
            File file = new File(filePath);              
            InputStream instream = new FileInputStream(file); 
            BufferedReader buffreader = new BufferedReader(new InputStreamReader(instream));
            StringBuilder stringBuilder = new StringBuilder();
            
            String m3u8file = m3u8URI.split("\\?")[0];
            m3u8file = m3u8file.substring(m3u8file.lastIndexOf("/")+1);
            Log.e("replaceContentM3u8", "m3u8URI file: " + m3u8file);
            String line;
            while((line = buffreader.readLine()) != null){              
                if(line.startsWith("#")){
                	stringBuilder.append(line);
                }else{
                	Log.e("replaceContentM3u8", "URI line: " + line);
                	if(line.startsWith("http://")){
                		replaced = true;
                		// String.replace swaps every literal occurrence of the phone address in
                		// the line, not only the host part.
                		stringBuilder.append(line.replace(phone_ip,tv_gate_ip));
                	}else{
                		stringBuilder.append(line);
                	}

                }
                stringBuilder.append("\n");
            }
            buffreader.close();
            FileOutputStream outstream = new FileOutputStream(filePath);
            OutputStreamWriter out = new OutputStreamWriter(outstream);

            out.write(stringBuilder.toString());

            out.close();

    } catch (Exception e) {
        e.printStackTrace();
        return false;
    }
		return replaced;
}  
    /**
     * 设置播放资源uri
     * @param instanceId 播放实例id
     * @param currentURI 当前资源uri
     * @param currentURIMetaData 当前资源信息，用于判断类型和名称
     */
	@Override
	public void setAVTransportURI(UnsignedIntegerFourBytes instanceId,
			String currentURI, String currentURIMetaData)
			throws AVTransportException {
		Logger.d("instanceId: " + instanceId 
				+ "\n" + "currentURI: " + currentURI 
				+ "\n" + "currentURIMetaData: " + currentURIMetaData);
		
        //首先判断资源可用性,然后判断系统可用性
        URI uri = null;
        URI redirectURI = null;
        String newURI = "";
        String DstHost = null;
        
         try {
               // A string the URL parser rejects fails here with INVALID_ARGS, before the scheme
               // check further down.
               DstHost = new URL(currentURI).getHost();
          } catch (MalformedURLException e) {
        	  e.printStackTrace();
               throw new AVTransportException(ErrorCode.INVALID_ARGS, "URI maybe invalid");
          }
        
		SharedPreferences preferences = RenderApplication.getAppInstance().getSharedPreferences("StartActivity", Context.MODE_PRIVATE);
		String phone_ip = preferences.getString("mobile_ip",  "0.0.0.0");
		String current_ip = preferences.getString("ip_address",  "0.0.0.0");
		String tv_gate_ip = preferences.getString("tv_gate_ip", "0.0.0.0");
		Log.e("AVTransportService", "host: " + DstHost + "  phoneIp: " + phone_ip + "  clientIp: " + current_ip);
		Log.e("AVTransportService", "tv_gate_ip:" + tv_gate_ip);
		// Rewriting happens only when the media host contains the phone address, the phone is not
		// this device, a gateway address is configured and the scheme is plain http.
		if(DstHost.contains(phone_ip) && (!phone_ip.equals(current_ip)) 
				&& (!tv_gate_ip.equals("0.0.0.0")) && (currentURI.startsWith("http://"))){		
			if(currentURI.contains("m3u8")){ //处理优酷等m3u8
				// This value is kept if the download below does not return "ok".
				newURI = currentURI.replace(phone_ip, tv_gate_ip);
				String tmpPath = FileHelper.getFileRoot(RenderApplication.getContext(), "m3u8file");
				// The folder is cleared first so that an older tmp.m3u8 cannot be played in place
				// of the new download.
				FileHelper.deleteDirectory(tmpPath);
				String DownloadResult = CommonUtil.DownloadFile(tmpPath, newURI, "tmp.m3u8");
				Log.e("AVTransportService", "DownloadFile: " + DownloadResult);
				if(DownloadResult.equals("ok")){
					String tmpm3u8dir = tmpPath + "/tmp.m3u8"; //把m3u8内的手机ip改为tv网关ip
					// Only a playlist that had absolute http lines is replaced by the local file;
					// otherwise the gateway-rewritten remote URI is used.
					if(replaceContentM3u8(tmpm3u8dir, tv_gate_ip, phone_ip, currentURI)==true){
						if(currentURI.contains("pl-ali.youku.com")){ //去除host与pl-ali.youku.com之间的部分
							int iindex = currentURI.indexOf("http://");
							int jindex = currentURI.indexOf("pl-ali.youku.com", iindex+7);
							newURI = currentURI.substring(0,iindex+7) + currentURI.substring(jindex);
						}else{
							newURI = "file://" + tmpm3u8dir;		
						}				
					}else{
						newURI = currentURI.replace(phone_ip, tv_gate_ip);
					}
				}
				
			}else{
				newURI = currentURI.replace(phone_ip, tv_gate_ip);
			}	
			Log.e("AVTransportService", "newURI: " + newURI);
		}
        // The scheme check applies to the URI as received, not to the rewritten one.
        if (!currentURI.startsWith("http:") && !currentURI.startsWith("https:") && !currentURI.startsWith("file:")) {
            throw new AVTransportException(ErrorCode.INVALID_ARGS, "Only HTTP and file: resource identifiers are supported");
        }
        // Check mirror
        if (getInstance(instanceId).isMirrorRunning()) {
        	Log.e("AVTransportService", "mirror is running");
	        throw new AVTransportException(ErrorCode.HUMAN_INTERVENTION_REQUIRED, "DLNA is not supported when mirroring");
        }
        if(getInstance(instanceId).isAirplayRunning()){
        	Log.e("AVTransportService", "Airplay is running");
        	getInstance(instanceId).sendStopToAirplay();
        }
        	
        // Prepair URI & meta data
        try {
            // redirectURI stays null when no rewrite happened, and the player gets both values.
            uri = new URI(currentURI);
            if (newURI.length()>0)
            	redirectURI = new URI(newURI);
        } catch (Exception e) {
            throw new AVTransportException(ErrorCode.INVALID_ARGS, "CurrentURI can not be null or malformed");
        }

        // URI判断，类型判断
        String type = "video";
        // Video is the default: null metadata, a videoItem class or any class other than image or
        // audio all give "video".
        if (currentURIMetaData != null && !currentURIMetaData.contains("object.item.videoItem")) {
            if (currentURIMetaData.contains("object.item.imageItem")) {
                type = "image";
            } else if (currentURIMetaData.contains("object.item.audioItem")) {
                type = "audio";
            }
        }

        //设置name，把&#数字;形式的字符实体还原为文字
        String name = "";
        if (currentURIMetaData != null && currentURIMetaData.contains("<dc:title>")) {
            // The offset 10 is the length of "<dc:title>"; the substring is the text up to the
            // closing tag.
            name = currentURIMetaData.substring(currentURIMetaData.indexOf("<dc:title>") + 10, currentURIMetaData.indexOf("</dc:title>"));
            if(name.contains("&#") && name.contains(";")){
            	// Splitting on ";" leaves each numeric entity at the end of a part: "a&#65;b"
            	// gives "a&#65" and "b".
            	String str[] = name.split(";");
            	String name_real = "";
            	 for (int j = 0; j < str.length; j++) {
            		 String part = str[j];
            		 String str_temp = part;
            		 if(part.startsWith("&#")){
            			 str_temp = part.replace("&#","");
            		 }else{
            			 if(part.contains("&#")){
            				 // Text before the entity is copied as is, and only the digits after
            				 // "&#" go on to the numeric test.
            				 name_real += part.substring(0, part.indexOf("&#"));
            				 str_temp = part.substring(part.indexOf("&#")+2);
            			 }
            		 }
            		 Log.e("AVTransportService", "part: " + part + " str: " + str_temp);
            		 if(isNumeric(str_temp)){
            			 int num = Integer.parseInt(str_temp);
            			 Log.e("AVTransportService", "decNum: " + num);
            			 if(num>0 && num <65535){
                            // The number is split into a big-endian pair of bytes and decoded as
                            // one UTF-16 unit: 65 gives bytes 0 and 65, which decode to "A", so
                            // "a&#65;b" ends as "aAb".
                            byte[] bytes = {(byte)(num>>8),(byte)num};
                            try {
    							String newstr = new String(bytes,"UTF-16BE");
    							name_real += newstr;
    							Log.e("AVTransportService", "newstr: " + newstr + " name_real: " + name_real);
    							
    						} catch (UnsupportedEncodingException e) {
    							e.printStackTrace();
    						}     
            			 }
            		 }else{
            			 // Parts that are not all digits are appended unchanged, which keeps plain
            			 // text after the last entity.
            			 name_real += str_temp;
            		 }
            	}
            	name = name_real;
            }
        }
        
        Logger.d(name);
        
        // The player receives the parsed URI, the gateway redirect or null, the derived type, the
        // decoded title and the raw metadata.
        getInstance(instanceId).setURI(uri,redirectURI, type, name, currentURIMetaData);
	}

	@Override
	public MediaInfo getMediaInfo(UnsignedIntegerFourBytes instanceId)
			throws AVTransportException {
		// Media, transport and position state all come from the player as it reports them.
		return getInstance(instanceId).getCurrentMediaInfo();
	}

	@Override
	public TransportInfo getTransportInfo(UnsignedIntegerFourBytes instanceId)
			throws AVTransportException {
		return getInstance(instanceId).getCurrentTransportInfo();
	}

	@Override
	public PositionInfo getPositionInfo(UnsignedIntegerFourBytes instanceId)
			throws AVTransportException {
		return getInstance(instanceId).getCurrentPositionInfo();
	}

	@Override
	public DeviceCapabilities getDeviceCapabilities(
			UnsignedIntegerFourBytes instanceId) throws AVTransportException {
        // The lookup only validates the id; every renderer reports network storage only.
        getInstance(instanceId);
		return new DeviceCapabilities(new StorageMedium[]{StorageMedium.NETWORK});
	}

	@Override
	public TransportSettings getTransportSettings(
			UnsignedIntegerFourBytes instanceId) throws AVTransportException {
        // The lookup only validates the id; the play mode reported is always NORMAL.
        getInstance(instanceId);
        return new TransportSettings(PlayMode.NORMAL);
	}

	@Override
	public void stop(UnsignedIntegerFourBytes instanceId)
			throws AVTransportException {
        getInstance(instanceId).stop();
	}

	@Override
	public void play(UnsignedIntegerFourBytes instanceId, String speed)
			throws AVTransportException {
		Log.e("AVTransportService", "play");
		// The speed argument is not passed on; the player just resumes or starts.
		getInstance(instanceId).play();
	}

	@Override
	public void pause(UnsignedIntegerFourBytes instanceId)
			throws AVTransportException {
        getInstance(instanceId).pause();
	}

	@Override
	public void record(UnsignedIntegerFourBytes instanceId)
			throws AVTransportException {
		 
		
	}

	@Override
	public void seek(UnsignedIntegerFourBytes instanceId, String unit,
			String target) throws AVTransportException {
        getInstance(instanceId);

        try {
        	
            // An unknown unit string throws IllegalArgumentException here, and any
            // IllegalArgumentException raised inside this try is reported as an unsupported seek
            // mode.
            SeekMode seekMode = SeekMode.valueOrExceptionOf(unit);
            if (seekMode.equals(SeekMode.REL_TIME)) {
            	// Only REL_TIME is handled; the value from Utils.getRealTime is multiplied by 1000
            	// before it goes to the player.
            	int pos = Utils.getRealTime(target) * 1000;
            	Logger.i("### " + unit + " target: " + target + "  pos: " + pos);
            	getInstance(instanceId).seek(pos);
            } else {
            	throw new IllegalArgumentException();
            }
        } catch (IllegalArgumentException ex) {
            // unknown seek mode or not REL_TIME
            throw new AVTransportException(
                    AVTransportErrorCode.SEEKMODE_NOT_SUPPORTED, "Unsupported seek mode: " + unit
            );
        }
	}

	@Override
	public void next(UnsignedIntegerFourBytes instanceId)
			throws AVTransportException {
		Logger.i("### TODO: Not implemented: Next");
	}

	@Override
	public void previous(UnsignedIntegerFourBytes instanceId)
			throws AVTransportException {
		Logger.i("### TODO: Not implemented: Previous");
	}

	@Override
	public void setNextAVTransportURI(UnsignedIntegerFourBytes instanceId,
			String nextURI, String nextURIMetaData)
			throws AVTransportException {
		Logger.i("### TODO: Not implemented: SetNextAVTransportURI");
	}

	@Override
	public void setPlayMode(UnsignedIntegerFourBytes instanceId,
			String newPlayMode) throws AVTransportException {
		Logger.i("### TODO: Not implemented: SetPlayMode");
	}

	@Override
	public void setRecordQualityMode(UnsignedIntegerFourBytes instanceId,
			String newRecordQualityMode) throws AVTransportException {
		Logger.i("### TODO: Not implemented: SetRecordQualityMode");
	}

	@Override
	protected TransportAction[] getCurrentTransportActions(
			UnsignedIntegerFourBytes instanceId) throws Exception {
		// The actions allowed in the current state come straight from the player.
		return getInstance(instanceId).getCurrentTransportActions();
	}

	@Override
	public UnsignedIntegerFourBytes[] getCurrentInstanceIds() {
		// The array matches the map size, and ids are filled in the order the key set iterates.
		UnsignedIntegerFourBytes[] instanceIds = new UnsignedIntegerFourBytes[getPlayers().size()];
		int i = 0;
		for (UnsignedIntegerFourBytes id : getPlayers().keySet()) {
			instanceIds[i++] = id; 
		}
		return instanceIds;
	}
	
    boolean isNumeric(String str){//数字判断
        // Only one or more digits match, so an empty part counts as non-numeric and is appended as
        // text.
        return str.matches("\\d+");//匹配的是数字。
    }     
}
