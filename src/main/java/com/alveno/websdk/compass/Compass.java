/*
 * Reads the device orientation sensor and turns each reading into a compass heading in degrees for
 * one listener. start stores the listener and registers for the first orientation sensor found.
 * onSensorChanged converts each reading and forwards at most one heading per 100 ms. stop drops
 * the listener and unregisters.
 */
package com.alveno.websdk.compass;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import java.util.List;

//罗盘获取角度
public class Compass implements SensorEventListener {
    private SensorManager sensorManager;
    private Sensor mSensor;
    private CompassListener listener;
    /**
     * Starts at 0, so the first heading after start always passes the throttle.
     */
    private long lastHeadingTime = 0 ;

    public Compass(Context context) {
        sensorManager=(SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    }

    public void start(CompassListener listener){
        this.listener = listener;
        List<Sensor> list = sensorManager.getSensorList(Sensor.TYPE_ORIENTATION);
        // If the device lists no orientation sensor, the listener is stored but never called.
        if (null != list && list.size() > 0){
            //取第一个方向传感器
            mSensor = list.get(0);
            sensorManager.registerListener(this, mSensor, SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    public void stop(){
        if (sensorManager != null){
            listener = null;
            sensorManager.unregisterListener(this);
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if(event == null || event.values == null || event.values.length < 3) return;

        float x = event.values[0];
        float y = event.values[1];
        float z = event.values[2];
        float bearing = compassHeading(x, y, z);

        if(listener != null){
            long current = System.currentTimeMillis();
            // Strictly more than 100 ms. For readings at 0, 60 and 120 ms, the first and third are
            // delivered and the middle one is dropped, not queued.
            if(current - lastHeadingTime > 100){
                lastHeadingTime = current ;
                listener.updateHeading(bearing);
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    /**
     * The values are read as azimuth, pitch and roll in degrees, following the Android orientation
     * sensor. When pitch is under 70 degrees either way, the azimuth is returned as is; otherwise
     * atan2 gives a tilt-compensated heading between -180 and 180. Example: alpha 90, beta 90,
     * gamma 0 gives rA -1 and rB 0, atan2 -90 degrees, result 90.
     */
    private float compassHeading(float alpha, float beta, float gamma){
        float bearing = alpha ;
        float THRESHOLD_BETWEEN_UPRIGHT_AND_ANGULAR = 70;
        if (Math.abs(beta) < THRESHOLD_BETWEEN_UPRIGHT_AND_ANGULAR) {
            return bearing;
        }
        double alphaRad = alpha * (Math.PI / 180);
        double betaRad = beta * (Math.PI / 180);
        double gammaRad = gamma * (Math.PI / 180);
        double cA = Math.cos(alphaRad);
        double sA = Math.sin(alphaRad);
        double sB = Math.sin(betaRad);
        double cG = Math.cos(gammaRad);
        double sG = Math.sin(gammaRad);
        double rA = -cA * sG - sA * sB * cG;
        double rB = -sA * sG + cA * sB * cG;
        return (float) (-Math.atan2(rA, rB) * (180 / Math.PI));
    }
}
