package com.ralnotro.middleware.service;

/**
 * A service an application runs beside its end point.
 */
public interface IService {
    /**
     * Stops the service.
     */
    void terminate();
}
