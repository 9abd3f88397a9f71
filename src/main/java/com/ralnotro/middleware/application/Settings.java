package com.ralnotro.middleware.application;

import com.ralnotro.middleware.monitor.MonitorServiceSettings;

/**
 * Class Object Containing router Service Details & monitor Service Details
 */
public class Settings {
    /**
     * routerServiceSettings
     */
    public final RouterServiceSettings routerServiceSettings = new RouterServiceSettings();
    /**
     * monitorServiceSettings
     */
    public final MonitorServiceSettings monitorServiceSettings = new MonitorServiceSettings();

    /**
     * System Path Of the ServiceLocation.ini file
     */
    public String serviceLocationIniFile;
}
