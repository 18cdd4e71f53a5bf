package om.tikram.app.flow

/** Where a row belongs in the members feed. */
enum class MemberPlace { Active, Pending, Hidden }
