/*
 * Plain holder for an app version check reply: whether an update exists, the new version string,
 * the package address and the change notes. Each value is read and written through a getter and
 * setter pair.
 */
package cn.ralverio.main.bean;

/**
 * The update server's reply to an app version check.
 */
public class AppUpdate {
    /**
     * Exposed through isUpdate, so a serializer that follows bean naming sees this property as
     * update.
     */
    private boolean update;
    private String ver;
    private String url;
    private String[] changelog;

    public boolean isUpdate() {
        return update;
    }

    public void setUpdate(boolean update) {
        this.update = update;
    }

    public String getVer() {
        return ver;
    }

    public void setVer(String ver) {
        this.ver = ver;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String[] getChangelog() {
        return changelog;
    }

    public void setChangelog(String[] changelog) {
        this.changelog = changelog;
    }
}
