package com.ralnotro.middleware.monitor;

/**
 * Settings of the monitor services; the library reads none of its own.
 */
public class MonitorServiceSettings {
}
