/*
 * Describes one app returned by an app query, with its name and package name. Setters are
 * package-private, so only SDK code fills it in, while callers read it.
 */
package com.pax.nebula.sdk;

@DoNotProguard
public class QueryAppData {

    /**
     * 应用名称
     */
    private String name;

    /**
     * 包名
     */
    private String packageName;

    public String getName() {
        return name;
    }

    void setName(String name) {
        this.name = name;
    }

    public String getPackageName() {
        return packageName;
    }

    void setPackageName(String packageName) {
        this.packageName = packageName;
    }
}
