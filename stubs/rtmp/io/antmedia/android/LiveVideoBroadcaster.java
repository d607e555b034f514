/*
 * Stand-in for the RTMP publishing library (camera capture and publishing to a media server),
 * which no registry serves in a form that runs here. It opens no camera and sends nothing:
 * it keeps the URL that it was given and says whether it is publishing.
 */
package io.antmedia.android;

public class LiveVideoBroadcaster {

    private String url;

    public void startPublishing(String url) {
        this.url = url;
    }

    public void stopPublishing() {
        url = null;
    }

    public boolean isPublishing() {
        return url != null;
    }

    public String getUrl() {
        return url;
    }
}
