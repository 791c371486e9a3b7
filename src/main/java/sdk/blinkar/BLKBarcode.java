package sdk.blinkar;

import java.util.Date;

/**
 * The `BLKBarcode` class represents a barcode read by the scanner. It holds the barcode's url,
 * its title and the date it was read. Two barcodes are equal when their urls are equal.
 */
public class BLKBarcode {
    private String url;
    private String title;
    private Date date;

    /**
     * The title starts as the url, and the date is the moment of creation.
     */
    public BLKBarcode(String url) {
        this.url = url;
        this.title = url;
        this.date = new Date();
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public Date getDate() {
        return date;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        BLKBarcode barcode = (BLKBarcode) o;
        return url != null ? url.equals(barcode.url) : barcode.url == null;
    }

    @Override
    public int hashCode() {
        return url != null ? url.hashCode() : 0;
    }
}
