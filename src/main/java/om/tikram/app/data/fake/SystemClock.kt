package om.tikram.app.data.fake

/** Default wall-clock for the fake. */
internal val SystemClock: () -> Long = System::currentTimeMillis
