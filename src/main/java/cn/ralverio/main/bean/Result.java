/*
 * Mutable bag of every value a bridge call may report; fields a call does not set keep Java
 * defaults, null for the strings and 0 for statusCode.
 */
package cn.ralverio.main.bean;

/**
 * The outcome of a bridge request, the param of a {@link Response}.
 */
public class Result {
    private int statusCode;
    /**
     * Echoes the id the page sent with its request, so the page can match a callback to its call;
     * JSInvokeTest sends 1 and reads 1 back.
     */
    private String sequenceId;
    private String responseString;
    /**
     * Text, not a cookie object: JSInvokeTest reads a JSON object string here, mapping cookie
     * names to values, for example {"echo":"1"}.
     */
    private String responseCookie;
    private String downloadUrl;
    /**
     * Absolute path of the saved file; in JSInvokeTest it lies under the app's download folder.
     */
    private String savedPath;
    /**
     * Body bytes as Base64 text; JSInvokeTest decodes it with the MIME decoder, which also accepts
     * line breaks inside the text.
     */
    private String base64;
    private String contentType;

    public int getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    public String getSequenceId() {
        return sequenceId;
    }

    public void setSequenceId(String sequenceId) {
        this.sequenceId = sequenceId;
    }

    public String getResponseString() {
        return responseString;
    }

    public void setResponseString(String responseString) {
        this.responseString = responseString;
    }

    public String getResponseCookie() {
        return responseCookie;
    }

    public void setResponseCookie(String responseCookie) {
        this.responseCookie = responseCookie;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    public String getSavedPath() {
        return savedPath;
    }

    public void setSavedPath(String savedPath) {
        this.savedPath = savedPath;
    }

    public String getBase64() {
        return base64;
    }

    public void setBase64(String base64) {
        this.base64 = base64;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }
}
