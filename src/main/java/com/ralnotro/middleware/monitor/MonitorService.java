package com.ralnotro.middleware.monitor;

import com.ralnotro.middleware.service.IService;

/**
 * A monitor defined by the caller. The application terminates each one it lists when it posts dies
 * to its threads.
 */
public abstract class MonitorService implements IService {
}
