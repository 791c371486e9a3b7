/*
 * Holds app configuration: client key and secret, app id, endpoint, Vuforia keys, marker limit and
 * licence expiration date. Its Persister.PersisterObservable base supplies any persistence
 * behaviour. Every field has @Expose and an explicit @SerializedName key, so renaming a Java field
 * leaves its JSON key unchanged. The accessors are plain get/set pairs with no checks.
 */
package sdk.blinkar.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import sdk.blinkar.lib.Persister;

public class Init extends Persister.PersisterObservable {
    @Expose
    @SerializedName("client_key")
    protected String clientKey;
    /**
     * clientKey is protected while the other fields are private, so subclasses and same-package
     * code can reach only this field directly.
     */
    @Expose
    @SerializedName("client_secret")
    private String clientSecret;
    @Expose
    @SerializedName("id_app")
    private int idApp;
    @Expose
    @SerializedName("endpoint")
    private String endpoint;
    @Expose
    @SerializedName("vuforia_key")
    private String vuforiaKey;
    @Expose
    @SerializedName("vuforia_db_access")
    private String vuforiaDbAccess;
    @Expose
    @SerializedName("vuforia_db_secret")
    private String vuforiaDbSecret;
    /**
     * The key is the singular "marker_limit" even though the field and accessors say markers.
     */
    @Expose
    @SerializedName("marker_limit")
    private int markersLimit;
    /**
     * When a key is missing from the JSON, this long stays 0, as do idApp and markersLimit.
     */
    @Expose
    @SerializedName("licence_expiration_date")
    private long licenceExpirationDate;

    /**
     * Every String starts as null and every number as 0 until setters or deserialization fill
     * them.
     */
    public Init() {

    }

    public String getClientKey() {
        return clientKey;
    }

    /**
     * Stores the argument as given, so null or empty values are accepted.
     */
    public void setClientKey(String clientkey) {
        this.clientKey = clientkey;
    }

    public String getClientSecret() {
        return clientSecret;
    }

    public void setClientSecret(String clientSecret) {
        this.clientSecret = clientSecret;
    }

    public int getIdApp() {
        return idApp;
    }

    public void setIdApp(int idApp) {
        this.idApp = idApp;
    }

    public String getEndpoint() {
        return endpoint;
    }

    public void setEndpoint(String endpoint) {
        this.endpoint = endpoint;
    }

    public String getVuforiaKey() {
        return vuforiaKey;
    }

    public void setVuforiaKey(String vuforiaKey) {
        this.vuforiaKey = vuforiaKey;
    }

    public String getVuforiaDbAccess() {
        return vuforiaDbAccess;
    }

    public void setVuforiaDbAccess(String vuforiaDbAccess) {
        this.vuforiaDbAccess = vuforiaDbAccess;
    }

    public String getVuforiaDbSecret() {
        return vuforiaDbSecret;
    }

    public void setVuforiaDbSecret(String vuforiaDbSecret) {
        this.vuforiaDbSecret = vuforiaDbSecret;
    }

    public int getMarkersLimit() {
        return markersLimit;
    }

    public void setMarkersLimit(int markersLimit) {
        this.markersLimit = markersLimit;
    }

    /**
     * The raw long is returned unchanged, with no unit conversion, so callers must use the same
     * unit the value was stored in.
     */
    public long getLicenceExpirationDate() {
        return licenceExpirationDate;
    }

    public void setLicenceExpirationDate(long licenceExpirationDate) {
        this.licenceExpirationDate = licenceExpirationDate;
    }
}
