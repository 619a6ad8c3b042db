package com.selmezo.maxspeedalert;

/**
 * What Orchestration needs of a source of GPS fixes.
 */
public interface ILocationRequesting {
    void start();

    void stop();
}
