package om.tikram.app.voice

/** The fixed vocabulary of spoken accessibility announcements. */
enum class Announcement {
    Recording,
    Cancelled,
    Sent,
    Locked,
}
