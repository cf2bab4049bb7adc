/*
 * Callback contract through which a player reports playback state changes, positions and durations
 * in seconds.
 */
package com.sylavik.dlna.dmr;

public interface RenderMediaListener {

	public void transition();

	public void start();

	public void stop();

	public void pause();

	public void positionChanged(int second);

	public void endOfMedia();

	public void durationChanged(int second);

}
