package com.lanvirel.mosquitoringtones.sounds;

/**
 * A stream server's status: listeners, status (non-zero when the source is up), bitrate in kbps
 * and the song now playing.
 */
public class ShoutcastInfo {
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    public final int status;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    public final int bitrate;
    private final String title;

    /**
     * The arguments come in the order of the server's status line.
     */
    ShoutcastInfo(int currentListeners, int status, int peakListeners, int maxListeners,
                  int uniqueListeners, int bitrate, String title) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.title = (title != null) ? title : "";
    }

    /**
     * The song title, empty when there is none; never null.
     */
    public String getTitle() {
        return title;
    }

    /**
     * One shared instance that stands for "no stream info"; callers compare it by reference.
     */
    public static ShoutcastInfo empty() {
        return EMPTY;
    }
}
