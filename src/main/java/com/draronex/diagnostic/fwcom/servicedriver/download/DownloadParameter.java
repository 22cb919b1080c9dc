package com.draronex.diagnostic.fwcom.servicedriver.download;

/**
 * What to download: the URLs, the folder the files go to, whether progress is reported, the
 * caller's name (service name) and a value that comes back in every notification (user state).
 */
public class DownloadParameter {
    private String serviceName;
    private String[] urls;
    private String targetDir;
    private boolean showProgress;
    private String userState;
    private String username;
    private String password;

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public String[] getUrls() {
        return urls;
    }

    public void setUrls(String[] urls) {
        this.urls = urls;
    }

    public String getTargetDir() {
        return targetDir;
    }

    public void setTargetDir(String targetDir) {
        this.targetDir = targetDir;
    }

    public boolean isShowProgress() {
        return showProgress;
    }

    public void setShowProgress(boolean showProgress) {
        this.showProgress = showProgress;
    }

    public String getUserState() {
        return userState;
    }

    public void setUserState(String userState) {
        this.userState = userState;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    /**
     * The MD5 the downloaded file of this URL must have, given as the URL's "md5" query parameter
     * (e.g. ".../a.zip?md5=0cc175b9c0f1b6a831c399e269772661"); null when the URL gives none.
     */
    public String fetchMD5(String url) {
        if (url == null) {
            return null;
        }
        int start = url.indexOf('?');
        if (start < 0) {
            return null;
        }
        String query = url.substring(start + 1);
        int end = query.indexOf('#');
        if (end >= 0) {
            query = query.substring(0, end);
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && pair.substring(0, eq).equalsIgnoreCase("md5")) {
                String md5 = pair.substring(eq + 1);
                return md5.length() == 0 ? null : md5;
            }
        }
        return null;
    }
}
