package om.tikram.app.design

/** Who an avatar depicts. */
enum class AvatarKind { Suresh, Rajan, Biju, Joseph, Khalid, Company, Salim }
