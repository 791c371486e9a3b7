// Stand-in for the beacon SDK (com.lorbenor.beacotini): one beacon with the message it carries.
package com.lorbenor.beacotini.models;

public class TiniModel {

    private final String message;
    private final String content;

    public TiniModel(String message, String content) {
        this.message = message;
        this.content = content;
    }

    public String getMessage() {
        return message;
    }

    /**
     * The link or payload the beacon's message opens.
     */
    public String getContent() {
        return content;
    }
}
