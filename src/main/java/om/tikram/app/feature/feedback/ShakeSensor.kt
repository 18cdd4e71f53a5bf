/*
 * Bridges the Android accelerometer to ShakeDetector. start clears the detector's state and
 * registers this listener at game rate. Each reading is converted to milliseconds and fed to the
 * detector, and onShake runs when the detector reports a completed shake. The running flag makes
 * repeated start or stop calls do nothing.
 */
package om.tikram.app.feature.feedback

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager

/**
 * Listens for shake with the accelerometer and fires [onShake] when one is seen, on SENSOR_DELAY_GAME.
 * No-op if the device has no accelerometer.
 */
class ShakeSensor(context: Context, private val onShake: () -> Unit) : SensorEventListener {
    private val manager = context.applicationContext.getSystemService(Context.SENSOR_SERVICE) as? SensorManager
    private val accelerometer = manager?.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
    private val detector = ShakeDetector()
    private var running = false

    val available: Boolean get() = accelerometer != null

    fun start() {
        if (running || manager == null || accelerometer == null) return
        detector.reset()
        // running stays false if registration fails, so a later start can try again.
        running = manager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_GAME)
    }

    fun stop() {
        if (!running) return
        manager?.unregisterListener(this)
        running = false
    }

    override fun onSensorChanged(event: SensorEvent?) {
        event ?: return
        if (event.sensor.type != Sensor.TYPE_ACCELEROMETER || event.values.size < 3) return
        // Event timestamps are nanoseconds; dividing gives the detector's millisecond scale, e.g.
        // 2,000,000,000 becomes 2000.
        if (detector.sample(event.timestamp / 1_000_000L, event.values[0], event.values[1], event.values[2])) onShake()
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) = Unit
}
