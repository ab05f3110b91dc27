/*
 * The url is both the address events are posted to and the key under which they are queued and
 * their jobs are identified.
 */
package transport;

/**
 * Where a queue of events is uploaded to.
 */
public final class UploadTarget {
    public final String url;

    public UploadTarget(String url) {
        this.url = url;
    }
}
