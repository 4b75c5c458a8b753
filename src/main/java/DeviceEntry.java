/**
 * Record of one known device: name, address, URL and last-seen milliseconds.
 */
public final class DeviceEntry {

    public String name;
    public String address;
    public String url;
    public long timestamp;
}
