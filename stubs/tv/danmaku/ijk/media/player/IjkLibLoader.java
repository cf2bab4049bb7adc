/*
 * Stand-in for the ijkplayer library (tv.danmaku.ijk.media.player): loads a native library by name.
 */
package tv.danmaku.ijk.media.player;

public interface IjkLibLoader {
    void loadLibrary(String libName) throws UnsatisfiedLinkError, SecurityException;
}
