/*
 * Holds the three values a bridge reply carries: which call it answers, an error code, and the
 * Result with that call's data.
 */
package cn.ralverio.main.bean;

/**
 * What the bridge hands to the page's callback as JSON.
 */
public class Response {
    private String tagName;
    /**
     * The tests read failure codes such as request_faild and download_faild from this field.
     */
    private String error_code;
    private Result param;

    public String getTagName() {
        return tagName;
    }

    public void setTagName(String tagName) {
        this.tagName = tagName;
    }

    public String getError_code() {
        return error_code;
    }

    public void setError_code(String error_code) {
        this.error_code = error_code;
    }

    public Result getParam() {
        return param;
    }

    public void setParam(Result param) {
        this.param = param;
    }
}
