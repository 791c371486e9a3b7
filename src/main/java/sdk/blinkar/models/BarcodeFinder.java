/*
 * Holds a payload of a timestamp in whole seconds, a device-info object of the same type
 * InitRequest uses, and a nested barcode carrying a link string. The constructor stamps the
 * current time and creates an empty barcode, while device_info stays null until set.
 */
package sdk.blinkar.models;

public class BarcodeFinder {
    protected long timestamp;
    protected InitRequest.DeviceInfo device_info;
    protected Barcode qr;


    public BarcodeFinder() {
        this.timestamp = System.currentTimeMillis() / 1000;
        qr = new Barcode();
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public InitRequest.DeviceInfo getDevice_info() {
        return device_info;
    }

    public void setDevice_info(InitRequest.DeviceInfo device_info) {
        this.device_info = device_info;
    }

    public Barcode getQr() {
        return qr;
    }

    public void setQr(Barcode qr) {
        this.qr = qr;
    }

    /**
     * Inner (non-static) class, so each Barcode needs an enclosing BarcodeFinder instance, as the
     * constructor supplies.
     */
    public class Barcode {
        protected String link;

        public String getLink() {
            return link;
        }

        public void setLink(String link) {
            this.link = link;
        }
    }
}
