/*
 * Read-only holder of version, description and update location strings, exposed through getters
 * with no setters.
 */
package com.honeywell.applock.bean;

public class UpdataInfo {

    private String version;//版本号
    private String description;//版本描述信息
    private String url;//更新安装包地址

    public String getDescription() {
        return description;
    }

    public String getUrl() {
        return url;
    }

    public String getVersion() {
        return version;
    }
}
