package com.selmezo.maxspeedalert;

/**
 * Receives each new Advice that SpeedHandler publishes.
 */
public interface AdviceListener {
    void updateAdvice(Advice advice);
}
