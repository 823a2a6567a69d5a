/*
 * Carries the stored details of one plugin installation: identity, product, lifecycle timestamps,
 * secret, message and license data, and ban, paying and bypass flags. The public fields are set
 * directly, while sen, paying and bypassLicense are reached only through their getters and
 * setters. Some getters format timestamps as UTC text or turn integer flags into booleans.
 */
package com.draroto.atlassian;

import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

public class InstanceDetails {

    public int dbId;
    public String clientKey;
    public String pluginsVersion;
    public String baseUrl;
    public String productType;
    public Timestamp installedAt;
    public Timestamp unInstalledAt;
    public Timestamp lastContact;
    public String lastJwtKey;
    public String sharedSecret;
    public String customerMessage;
    public int messageCounter;
    public String lastLicense;
    public String adminUser;
    public int banned;
    private String sen;
    private int paying;
    private int bypassLicense;

    /**
     * An instance counts as installed exactly when no uninstall time has been recorded.
     */
    public boolean isInstalled() {
        return (unInstalledAt == null);
    }

    public int getDbId() {
        return dbId;
    }

    public String getClientKey() {
        return clientKey;
    }

    public String getPluginsVersion() {
        return pluginsVersion;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public String getProductType() {
        return productType;
    }

    /**
     * Formats the install time in UTC with second precision, dropping fractional seconds. Unlike
     * getUnInstalledAt it has no null check, so installedAt must be set before this is called.
     */
    public String getInstalledAt() {
        TimeZone tz = TimeZone.getTimeZone("UTC");
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        df.setTimeZone(tz);

        return df.format(installedAt);
    }

    /**
     * Returns "/" for an instance that has never been uninstalled; otherwise it uses the same UTC
     * format as getInstalledAt.
     */
    public String getUnInstalledAt() {
        if (unInstalledAt == null) {
            return "/";
        }
        TimeZone tz = TimeZone.getTimeZone("UTC");
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        df.setTimeZone(tz);

        return df.format(unInstalledAt);
    }

    public Timestamp getLastContact() {
        return lastContact;
    }

    public String getLastJwtKey() {
        return lastJwtKey;
    }

    public String getSharedSecret() {
        return sharedSecret;
    }

    public String getCustomerMessage() {
        return customerMessage;
    }

    public int getMessageCounter() {
        return messageCounter;
    }

    public String getLastLicense() {
        return lastLicense;
    }

    public String getAdminUser() {
        return adminUser;
    }

    public int getBanned() {
        return banned;
    }

    /**
     * Any positive banned value counts as banned; 0, the column default, means not banned.
     */
    public boolean isInstanceBanned() {
        return getBanned() > 0;
    }

    public String getSen() {
        return sen;
    }

    public void setSen(String sen) {
        this.sen = sen;
    }

    public int getPaying() {
        return paying;
    }

    public void setPaying(int paying) {
        this.paying = paying;
    }

    public int getBypassLicense() {
        return bypassLicense;
    }

    public void setBypassLicense(int bypassLicense) {
        this.bypassLicense = bypassLicense;
    }

}
