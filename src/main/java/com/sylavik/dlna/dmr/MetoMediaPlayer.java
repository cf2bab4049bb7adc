package com.sylavik.dlna.dmr;

import android.content.Context;
import android.content.Intent;
import android.os.Message;
import android.util.Log;

import com.sylavik.metotv.RenderApplication;
import com.sylavik.metotv.base.BaseActivity;
import com.sylavik.metotv.center.DLNAConnectBrocastFactory;
import com.sylavik.miracast.data.PlayerMsg;

import java.net.URI;

import org.fourthline.cling.model.types.UnsignedIntegerFourBytes;
import org.fourthline.cling.support.model.MediaInfo;
import org.fourthline.cling.support.model.PositionInfo;
import org.fourthline.cling.support.model.StorageMedium;
import org.fourthline.cling.support.model.TransportAction;
import org.fourthline.cling.support.model.TransportInfo;
import org.fourthline.cling.support.model.TransportState;

/**
 * One AVTransport instance. It keeps the state the control point reads, opens the player screen
 * through RenderPlayerService on Play after a new URI, and passes play, pause, stop and seek on to
 * the open screen (MetoGenaEventBrocastFactory). The screen reports back through BaseActivity's
 * RenderMediaListener, which the player that took the last URI owns.
 */
public class MetoMediaPlayer {
    private static final String TAG = "MetoMediaPlayer";

    private final UnsignedIntegerFourBytes instanceId;
    private final Context mContext;

    private volatile TransportState transportState = TransportState.NO_MEDIA_PRESENT;
    private volatile String currentURI = "";
    private volatile String currentURIMetaData = "";
    private volatile int durationSeconds = 0;
    private volatile int positionSeconds = 0;
    private URI playURI;
    private URI playRealURI;
    private String type;
    private String name;

    public MetoMediaPlayer(UnsignedIntegerFourBytes instanceId, Context context) {
        this.instanceId = instanceId;
        this.mContext = context.getApplicationContext();
    }

    public boolean isMirrorRunning() {
        return RenderApplication.getAppInstance().isMirrorDoing();
    }

    public boolean isAirplayRunning() {
        return RenderApplication.getAppInstance().isAirplayRunning();
    }

    /**
     * Sends the AirPlay player its stop message, as AirplayMainService.recvStop does.
     */
    public void sendStopToAirplay() {
        Message message = Message.obtain();
        message.what = PlayerMsg.Msg_Stop;
        RenderApplication.getAppInstance().broadcastMessage(message);
    }

    /**
     * Takes a new item: any open player screen closes, and the next Play opens the screen for the
     * type ("video", "audio" or "image") with realUri (when not null) in place of uri.
     */
    public synchronized void setURI(URI uri, URI realUri, String type, String name, String meta) {
        Log.e(TAG, "setURI instance " + instanceId + " type " + type + " uri " + uri + " realUri " + realUri);
        playURI = uri;
        playRealURI = realUri;
        this.type = type;
        this.name = name;
        currentURI = uri.toString();
        currentURIMetaData = meta != null ? meta : "";
        durationSeconds = 0;
        positionSeconds = 0;
        transportState = TransportState.STOPPED;
        BaseActivity.setRenderMediaListener(renderMediaListener);
        DLNAConnectBrocastFactory.sendRemoteDeviceConnectEvent(mContext);
    }

    public synchronized void play() {
        if (transportState == TransportState.STOPPED && playURI != null) {
            transportState = TransportState.TRANSITIONING;
            Intent intent = new Intent(mContext, RenderPlayerService.class);
            intent.putExtra("type", type);
            intent.putExtra("name", name);
            intent.putExtra("playURI", playURI.toString());
            if (playRealURI != null) {
                intent.putExtra("playRealURI", playRealURI.toString());
            }
            mContext.startService(intent);
        } else {
            MetoGenaEventBrocastFactory.sendCommand(mContext, MetoGenaEventBrocastFactory.CMD_PLAY, 0);
        }
    }

    public void pause() {
        MetoGenaEventBrocastFactory.sendCommand(mContext, MetoGenaEventBrocastFactory.CMD_PAUSE, 0);
    }

    public void stop() {
        transportState = TransportState.STOPPED;
        MetoGenaEventBrocastFactory.sendCommand(mContext, MetoGenaEventBrocastFactory.CMD_STOP, 0);
    }

    /**
     * @param position milliseconds from the start
     */
    public void seek(int position) {
        MetoGenaEventBrocastFactory.sendCommand(mContext, MetoGenaEventBrocastFactory.CMD_SEEK, position);
    }

    public MediaInfo getCurrentMediaInfo() {
        return new MediaInfo(currentURI, currentURIMetaData,
                new UnsignedIntegerFourBytes(currentURI.isEmpty() ? 0 : 1), toTime(durationSeconds), StorageMedium.NETWORK);
    }

    public TransportInfo getCurrentTransportInfo() {
        return new TransportInfo(transportState);
    }

    public PositionInfo getCurrentPositionInfo() {
        String position = toTime(positionSeconds);
        return new PositionInfo(currentURI.isEmpty() ? 0 : 1, toTime(durationSeconds), currentURI, position, position);
    }

    public TransportAction[] getCurrentTransportActions() {
        switch (transportState) {
            case PLAYING:
                return new TransportAction[]{TransportAction.Stop, TransportAction.Pause, TransportAction.Seek};
            case PAUSED_PLAYBACK:
                return new TransportAction[]{TransportAction.Play, TransportAction.Stop, TransportAction.Seek};
            case STOPPED:
                return new TransportAction[]{TransportAction.Play};
            case TRANSITIONING:
                return new TransportAction[]{TransportAction.Stop};
            default:
                return new TransportAction[0];
        }
    }

    /**
     * Seconds as UPnP time "H:MM:SS".
     */
    private static String toTime(int seconds) {
        return String.format("%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
    }

    private final RenderMediaListener renderMediaListener = new RenderMediaListener() {
        @Override
        public void transition() {
            transportState = TransportState.TRANSITIONING;
        }

        @Override
        public void start() {
            transportState = TransportState.PLAYING;
        }

        @Override
        public void stop() {
            transportState = TransportState.STOPPED;
        }

        @Override
        public void pause() {
            transportState = TransportState.PAUSED_PLAYBACK;
        }

        @Override
        public void positionChanged(int second) {
            positionSeconds = second;
        }

        @Override
        public void endOfMedia() {
            positionSeconds = 0;
            transportState = TransportState.STOPPED;
        }

        @Override
        public void durationChanged(int second) {
            durationSeconds = second;
        }
    };
}
