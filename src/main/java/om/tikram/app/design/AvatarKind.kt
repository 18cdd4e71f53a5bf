package om.tikram.app.design

/** Who an avatar depicts. */
internal enum class AvatarKind { Suresh, Rajan, Biju, Joseph, Khalid, Company, Salim }
