/*
 * Tracks the device's compass heading in one shared instance. The constructor registers a single
 * listener for the accelerometer and the magnetic field sensor. Each event stores its reading, and
 * whenever the two readings yield a rotation matrix the heading is recomputed into azimuth in
 * whole degrees. getAzimuth returns the latest heading as text, which is 0 until a heading has
 * been computed. finalize unregisters the listener.
 */
package com.jallatix.base.sensor;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.jallatix.base.app.AppContext;

/**
 * 传感器
 */
public final class SensorOrientation {
	private static SensorOrientation instance = null;
	private static final Object instanceLock = new Object();
	private float[] accelerometerValues;
	private float[] magneticValues;
	private float[] rotationMatrix;
	private float[] orientationAngles;

	private int azimuth;

	public static SensorOrientation getInstance() {
		if (instance == null) {
			synchronized (instanceLock) {
				if (instance == null) {
					instance = new SensorOrientation();
				}
			}
		}
		return instance;
	}

	/**
	 * 构造函数
	 */
	private SensorOrientation() {
		this.accelerometerValues = new float[3];
		this.magneticValues = new float[3];
		this.orientationAngles = new float[3];
		this.rotationMatrix = new float[9];

		try {
			SensorManager sensorManager;
			Sensor accelerometer;
			Sensor magnetic;
			boolean result;

			sensorManager = (SensorManager) AppContext.getContext().getSystemService(Context.SENSOR_SERVICE);
			accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
			result = sensorManager.registerListener(sensorListener, accelerometer, SensorManager.SENSOR_DELAY_UI);
			magnetic = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
			result = result
					& sensorManager.registerListener(sensorListener, magnetic, SensorManager.SENSOR_DELAY_UI);
			// If either sensor could not be registered, both are dropped and azimuth stays 0. Any
			// exception here is swallowed with the same result.
			if (result == false) {
				sensorManager.unregisterListener(sensorListener);
			}
		}
		catch (Exception exception) {

		}
	}

	private SensorEventListener sensorListener = new SensorEventListener() {

		public final void onSensorChanged(SensorEvent event) {
			switch (event.sensor.getType()) {
			case Sensor.TYPE_ACCELEROMETER:
				accelerometerValues = event.values;
				break;
			case Sensor.TYPE_MAGNETIC_FIELD:
				magneticValues = event.values;
				break;
			default:
				break;
			}

			// When getRotationMatrix reports false, the readings give no rotation and the last
			// azimuth is kept.
			if (SensorManager.getRotationMatrix(rotationMatrix, null, accelerometerValues, magneticValues)) {
				SensorManager.getOrientation(rotationMatrix, orientationAngles);

				// Radians from -π to π become degrees truncated toward zero, and negatives are
				// then shifted by 360. For example, -1.5708 rad gives -90, then 270, so the value
				// runs from 0 to 359.
				azimuth = (int) Math.toDegrees(orientationAngles[0]);

				if (azimuth < 0) {
					azimuth += 360;
				}
			}
		}

		public final void onAccuracyChanged(Sensor sensor, int accuracy) {

		}
	};

	@Override
	protected final void finalize() throws Throwable {
		try {
			SensorManager sensorManager;

			sensorManager = (SensorManager) AppContext.getContext().getSystemService(Context.SENSOR_SERVICE);
			sensorManager.unregisterListener(sensorListener);
		}
		catch (Exception exception) {

		}
		super.finalize();
	}

	public final String getAzimuth() {
		return String.valueOf(azimuth);
	}
}
