/*
 * Callback for new SpeedPos samples; SpeedHandler implements it.
 */
package com.selmezo.maxspeedalert;

public interface SpeedListener {
    void updateSpeedPos(SpeedPos speedPos);
}
