package om.tikram.app.design

import androidx.compose.animation.core.CubicBezierEasing

/**
 * Motion tokens; durations and periods are milliseconds, and names ending in Dp hold dp counts as
 * plain ints.
 */
object TikramMotion {

    /**
     * Duration tokens, in milliseconds.
     */
    object Duration {
        /**
         * Steps of 50 ms within short, medium and long; extraLong steps by 100 ms.
         */
        const val short1 = 50
        const val short2 = 100
        const val short3 = 150
        const val short4 = 200

        const val medium1 = 250
        const val medium2 = 300
        const val medium3 = 350
        const val medium4 = 400

        const val long1 = 450
        const val long2 = 500
        const val long3 = 550
        const val long4 = 600

        const val extraLong1 = 700
        const val extraLong2 = 800
        const val extraLong3 = 900
        const val extraLong4 = 1000
    }

    /**
     * Easing curves.
     */
    object Easing {
        /** Standard curve. */
        val standard: androidx.compose.animation.core.Easing = CubicBezierEasing(0.2f, 0.0f, 0.0f, 1.0f)

        /** Standard decelerate. */
        val standardDecelerate: androidx.compose.animation.core.Easing = CubicBezierEasing(0.0f, 0.0f, 0.0f, 1.0f)

        /** Standard accelerate. */
        val standardAccelerate: androidx.compose.animation.core.Easing = CubicBezierEasing(0.3f, 0.0f, 1.0f, 1.0f)

        /** Emphasized decelerate. */
        val emphasizedDecelerate: androidx.compose.animation.core.Easing = CubicBezierEasing(0.05f, 0.7f, 0.1f, 1.0f)

        /** Emphasized accelerate. */
        val emphasizedAccelerate: androidx.compose.animation.core.Easing = CubicBezierEasing(0.3f, 0.0f, 0.8f, 0.15f)

        /** Overshoot (spring-like settle). */
        val overshoot: androidx.compose.animation.core.Easing = CubicBezierEasing(0.34f, 1.56f, 0.64f, 1.0f)
    }

    object System {

        /** Rise-in motion. */
        object Rise {
            /**
             * Equals Duration.long3; the stagger matches Duration.short3.
             */
            const val duration = 550
            /**
             * Names an Easing member as a string; renaming that val is not caught by the compiler,
             * so keep both in step.
             */
            const val easing = "emphasizedDecelerate"
            const val staggerMs = 150
            const val translateDp = 14
        }

        /** Counter bump. */
        object CounterBump {
            const val duration = 400
            /**
             * The overshoot curve's control point y = 1.56 exceeds 1, so the value passes its
             * target before settling.
             */
            const val easing = "overshoot"
            const val fromScale = 1.25f
        }

        /** Pop-in motion. */
        object Pop {
            const val duration = 450
            const val easing = "overshoot"
            const val fromScale = 0.7f
        }

        /** Mic idle pulse. */
        object MicPulse {
            const val period = 2200
            const val toScale = 1.35f
        }

        /** Radiating halo ring. */
        object Halo {
            const val period = 1600
            const val toScale = 2.6f
        }

        /** Waveform staggered cycle. */
        object Waveform {
            const val period = 1100
            const val barStaggerMs = 60
        }

        /** Typing indicator; fallback line after maxMs. */
        object TypingIndicator {
            const val thenShow = "still working line"
            const val maxMs = 3000
        }

        /** Shimmer sweep cycle. */
        object Shimmer {
            const val period = 1400
        }

        /** Thinking eyes. */
        object EyesThink {
            const val period = 1100
            const val liftDp = 3
        }

        /** Bloom particle burst. */
        object Bloom {
            const val duration = 1400
            const val easing = "emphasizedDecelerate"
            const val particles = 14
            /**
             * With 14 particles, the last starts 13 × 40 = 520 ms after the first.
             */
            const val staggerMs = 40
        }

        /** Idle blink. */
        object EyesBlink {
            const val period = 3400
            const val blink = 120
        }

        /** Meter movement. */
        object MeterMove {
            const val duration = 600
            const val easing = "standard"
            const val ghostTick = true
        }

        /** Timer ring draw-on. */
        object TimerRing {
            const val duration = 1200
            const val easing = "standard"
            const val realTimeOnDevice = true
        }

        /** Per-criterion check-off. */
        object CriterionTick {
            const val duration = 350
            const val easing = "emphasizedDecelerate"
            /**
             * Stagger exceeds duration, so each tick ends 350 ms before the next starts.
             */
            const val staggerMs = 700
            const val checkOvershoot = 300
        }
    }

    /**
     * Launch-choreography timings.
     */
    object Launch {

        /** Bowl draw-on. */
        const val bowlDuration = 560
        /**
         * Bowl ends at 40 + 560 = 600 ms, exactly when the left dot starts.
         */
        const val bowlStart = 40

        /** Eye dots. */
        const val dotDuration = 240
        const val dotLeftStart = 600
        /**
         * Right dot leads by 80 ms and ends at 760; left ends at 600 + 240 = 840, matching
         * splashIconTotal.
         */
        const val dotRightStart = 520

        /** Whole sequence budget. */
        const val splashIconTotal = 840

        /** Splash background exit fade. */
        const val splashExit = 300

        /** First-run intro total duration. */
        const val introTotal = 1100

        /** The intro must not become interactive before this. */
        const val introInteractiveAt = 900
        const val coldStartTravel = 350
    }

    /**
     * Reduced-motion behavior.
     */
    object ReducedMotion {

        /** No looping motion. */
        const val loops = false

        /** Crossfades are capped at this duration. */
        const val crossfadeMax = 150

        const val overshoot = false

        /** No translation motion. */
        const val translate = 0
    }
}
