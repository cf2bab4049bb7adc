/*
 * Stand-in for the Cling UPnP stack (org.fourthline.cling): GetMediaInfo's answer.
 */
package org.fourthline.cling.support.model;

import org.fourthline.cling.model.types.UnsignedIntegerFourBytes;

/**
 * Keeps only five fields; Cling's MediaInfo also carries the next URI and its metadata, the record
 * medium and the write status.
 */
public class MediaInfo {
    private final String currentURI;
    private final String currentURIMetaData;
    private final UnsignedIntegerFourBytes numberOfTracks;
    private final String mediaDuration;
    private final StorageMedium playMedium;

    public MediaInfo(String currentURI, String currentURIMetaData, UnsignedIntegerFourBytes numberOfTracks,
                     String mediaDuration, StorageMedium playMedium) {
        this.currentURI = currentURI;
        this.currentURIMetaData = currentURIMetaData;
        this.numberOfTracks = numberOfTracks;
        this.mediaDuration = mediaDuration;
        this.playMedium = playMedium;
    }

    public String getCurrentURI() {
        return currentURI;
    }

    public String getCurrentURIMetaData() {
        return currentURIMetaData;
    }

    public UnsignedIntegerFourBytes getNumberOfTracks() {
        return numberOfTracks;
    }

    public String getMediaDuration() {
        return mediaDuration;
    }

    public StorageMedium getPlayMedium() {
        return playMedium;
    }
}
