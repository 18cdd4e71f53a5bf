@file:JvmName("VoiceMachineKt")

package om.tikram.app.voice

/** True while the recorder is capturing (arming or recording). */
fun VoiceState.recorderRunning(): Boolean =
    this is VoiceState.Arming || this is VoiceState.Recording
