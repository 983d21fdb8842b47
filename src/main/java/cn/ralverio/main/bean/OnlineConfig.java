package cn.ralverio.main.bean;

/**
 * One entry of the online config list: key and value.
 */
public class OnlineConfig {
    private String key;
    private String value;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
