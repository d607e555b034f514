/*
 * Stand-in for the RTMP playback library, which no registry serves in a form that runs here.
 * It receives and shows nothing: it keeps the URL that it was given and says whether it is playing.
 */
package io.antmedia.android;

public class LiveVideoPlayer {

    private String url;

    public void play(String url) {
        this.url = url;
    }

    public boolean isPlaying() {
        return url != null;
    }

    public String getUrl() {
        return url;
    }
}
