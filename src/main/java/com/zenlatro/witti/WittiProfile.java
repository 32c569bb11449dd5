/*
 * Product settings used across the app, including display name, shared-preferences name,
 * notification id and broadcast action.
 */
package com.zenlatro.witti;

public interface WittiProfile {

    public String getName();

    public String getDBName();

    public int getDBVersion();

    public String getSPXYName();

    public String getSPName();

    public int getNotificationId();

    public String getNotificationListenerId();
}
