/*
 * Computes a compass heading from accelerometer and magnetometer readings and passes each result
 * to a listener. The constructor registers both sensors at the normal rate and, when given a
 * location, builds the geomagnetic model used for the declination. unregister must be called to
 * stop updates. Each sensor event smooths the matching stream, recomputes the orientation from the
 * latest smoothed values of both sensors, and delivers a new OrientationReading.
 */
package com.garrotor.advert.collector;

import android.content.Context;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;

class OrientationSensor implements SensorEventListener {
    /**
     * azimuth is in degrees within 0 to 360. declination is the heading corrected by the magnetic
     * declination, or -1 when no location was given. The magnetic components come from the
     * geomagnetic model and stay -1 until a model exists.
     */
    static class OrientationReading {
        double azimuth;
        double declination;
        double magneticX, magneticY, magneticZ;
    }

    interface OrientationListener {
        void onOrientation(OrientationReading reading);
    }

    /**
     * These arrays hold the smoothed values between events. They start at zero, so the first
     * readings ramp up over several events.
     */
    private final float[] accelerometerValues = new float[3];
    private final float[] magnetometerValues = new float[3];
    private final float[] rotationMatrix = new float[9];
    private final float[] orientationAngles = new float[3];

    private final OrientationListener listener;
    private final SensorManager sensorManager;
    private final Sensor accelerometer;
    private final Sensor magnetometer;
    private GeomagneticField geomagneticField;
    private double lastX = -1.0, lastY = -1.0, lastZ = -1.0;

    OrientationSensor(Context context, OrientationListener orientationListener, Location location) throws IllegalStateException {
        listener = orientationListener;
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);

        // The exception is thrown before any registration, so a failed construction leaves no
        // listener registered with the sensor manager.
        if (accelerometer == null || magnetometer == null) {
            throw new IllegalStateException("Cannot find sensors");
        }

        sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
        sensorManager.registerListener(this, magnetometer, SensorManager.SENSOR_DELAY_NORMAL);

        updateGeomagneticField(location);
    }

    void unregister() {
        if (accelerometer != null) {
            sensorManager.unregisterListener(this, accelerometer);
        }
        if (magnetometer != null) {
            sensorManager.unregisterListener(this, magnetometer);
        }
    }

    private void updateGeomagneticField(Location location) {
        if (location != null) {
            // The model is built once, using the current time, and every later event reuses it.
            geomagneticField = new GeomagneticField((float) location.getLatitude(), (float) location.getLongitude(), (float) location.getAltitude(), System.currentTimeMillis());
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        try {
            if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                // lowPassFilter updates accelerometerValues in place and returns that same array,
                // so the copy below writes back identical values.
                float[] filtered = lowPassFilter(event.values, accelerometerValues);
                accelerometerValues[0] = filtered[0];
                accelerometerValues[1] = filtered[1];
                accelerometerValues[2] = filtered[2];
            } else if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
                float[] filtered = lowPassFilter(event.values, magnetometerValues);
                magnetometerValues[0] = filtered[0];
                magnetometerValues[1] = filtered[1];
                magnetometerValues[2] = filtered[2];
            }
        } catch (Exception ex) {
            //keep the previous values if the reading cannot be filtered
        }

        // This runs after an event from either sensor, so readings are delivered at the combined
        // rate of both sensors.
        SensorManager.getRotationMatrix(rotationMatrix, null, accelerometerValues, magnetometerValues);
        SensorManager.getOrientation(rotationMatrix, orientationAngles);

        // The azimuth from getOrientation is in radians; -1.5708 converts to -90 degrees, which
        // becomes 270 after the shift below.
        double azimuth = Math.toDegrees(orientationAngles[0]);

        if (azimuth < 0.0) {
            //shift range [-180 - 180] to [180 - 360]
            azimuth = 360.0 + azimuth;
        } else if (azimuth > 360.0) {
            azimuth = azimuth - 360.0;
        }

        double declination = -1.0;

        if (geomagneticField != null) {
            // The unshifted azimuth is used here, then the sum is wrapped. Example: azimuth -20
            // and declination -5 give -25, which is stored as 335.
            declination = Math.toDegrees(orientationAngles[0]) + geomagneticField.getDeclination();
            lastX = geomagneticField.getX();
            lastY = geomagneticField.getY();
            lastZ = geomagneticField.getZ();

            if (declination < 0.0) {
                declination = 360.0 + declination;
            } else if (declination > 360.0) {
                declination = declination - 360.0;
            }
        }

        // With a null listener the orientation is still computed but never delivered.
        if (listener != null) {
            OrientationReading reading = new OrientationReading();
            reading.azimuth = azimuth;
            reading.declination = declination;
            reading.magneticX = lastX;
            reading.magneticY = lastY;
            reading.magneticZ = lastZ;

            listener.onOrientation(reading);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    /**
     * Moves each value of 'prev' towards the matching value of 'input' by the factor 'alpha'
     * and returns 'prev'.
     *
     * @param input new sensor values
     * @param prev  previously filtered values, updated in place
     * @return filtered final array
     */
    private static float[] lowPassFilter(float[] input, float[] prev) {
        if (input == null || prev == null) {
            throw new NullPointerException("input and prev float arrays must be non-NULL");
        }
        if (input.length != prev.length) {
            throw new IllegalArgumentException("input and prev must be the same length");
        }

        // Each event moves a stored value 25% of the way toward the new reading. Example: stored 0
        // with input 8 gives 2, and a second input of 8 gives 3.5.
        float alpha = 0.25f;

        for (int i = 0; i < input.length; i++) {
            prev[i] = prev[i] + alpha * (input[i] - prev[i]);
        }

        return prev;
    }

}
