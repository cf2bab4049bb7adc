/*
 * Stand-in for the native AirPlay audio/video library (libplay-lib.so) that RaopServer loads next
 * to libraop_server.so. The project calls nothing in it, so it holds nothing.
 */
