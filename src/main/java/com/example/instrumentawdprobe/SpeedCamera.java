package com.example.instrumentawdprobe;

/**
 * A speed camera shown on the mini-map; NavigatorMiniMapFrames sends its position and limit with
 * each frame request.
 */
final class SpeedCamera {
    final long id;
    final double latitude;
    final double longitude;
    final int speed;

    SpeedCamera(long id, double latitude, double longitude, int speed) {
        this.id = id;
        this.latitude = latitude;
        this.longitude = longitude;
        this.speed = speed;
    }
}
