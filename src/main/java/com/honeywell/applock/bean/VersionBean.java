/*
 * Read-only record of an update: version code and name, version notes in two fields and two paths,
 * all readable only through getters.
 */
package com.honeywell.applock.bean;

public class VersionBean{

    private int versionCode;

    private String apkPath;

    private String filePath;

    private String versionName;

    private String versionInfo;

    private String versionInfoCN;

    public String getApkPath() {
        return apkPath;
    }

    public String getFilePath() {
        return filePath;
    }

    public int getVersionCode() {
        return versionCode;
    }

    public String getVersionInfo() {
        return versionInfo;
    }

    public String getVersionInfoCN() {
        return versionInfoCN;
    }

    public String getVersionName() {
        return versionName;
    }

    /**
     * Builds a listing inside square brackets with one labeled field per line, so a version code
     * of 3 prints as the line "versionCode：3"; null strings print as "null".
     */
    @Override
    public String toString(){
        StringBuilder sb = new StringBuilder("[\n");
        sb.append("versionCode：").append(versionCode).append("\n").append("versionName：").append(versionName).append("\n")
                .append("versionInfo：").append(versionInfo).append("\n").append("chinese versionInfo：").append(versionInfoCN).append("\n")
                .append("zip path ==>").append(filePath).append("\n").append("apk path ==>").append(apkPath).append("\n]");
        return sb.toString();
    }
}
