package com.selmezo.maxspeedalert;

/**
 * What the screen and the warning sound show: a status, the speed and the limit in km/h, and the
 * unit to show them in.
 */
public class Advice {
    public enum AdviceStatus {GpsNotReceiving, GpsDisabled, NetworkNotWorking, NoKnownMaxSpeed, Working}

    private final AdviceStatus adviceStatus;
    private final double kph;
    private final double maxKph;
    private final boolean isMph;

    public Advice(AdviceStatus adviceStatus, double kph, double maxKph, boolean isMph) {
        this.adviceStatus = adviceStatus;
        this.kph = kph;
        this.maxKph = maxKph;
        this.isMph = isMph;
    }

    public AdviceStatus getAdviceStatus() {
        return adviceStatus;
    }

    public double getKph() {
        return kph;
    }

    public double getMaxKph() {
        return maxKph;
    }

    public boolean isMph() {
        return isMph;
    }

    public double getSpeedNumber() {
        return inUnit(kph);
    }

    /**
     * An infinite limit stays infinite.
     */
    public double getMaxSpeedNumber() {
        return inUnit(maxKph);
    }

    private double inUnit(double kph) {
        return isMph ? kph / MaxSpeedInterpreter.MPH2KPH : kph;
    }
}
