/*
 * Road from a tile: its speed-limit text and nodes; a text starting with "o" marks it one-way.
 */
package com.selmezo.maxspeedalert;

public class MapWay {
    public final String Speed;
    public final LatLon32[] Nodes;

    public MapWay(String speed, LatLon32[] nodes) {
        Speed = speed;
        Nodes = nodes;
    }

    public boolean isOneWay() {
        return Speed.startsWith("o");
    }
}
