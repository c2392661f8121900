/*
 * Callback through which Compass delivers each throttled heading, in degrees.
 */
package com.alveno.websdk.compass;

public interface CompassListener {
    void updateHeading(float bearing);
}
