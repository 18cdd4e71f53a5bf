package om.tikram.app.feature.context

/** One row in the context switcher. Without an explicit role, the role follows from [kind]. */
data class ContextOption(
    val id: String,
    val kind: ContextKind,
    val title: String,
    val sub: String,
    val initial: String,
    val role: ContextRole = when (kind) {
        /**
         * Member, Staff, Guest, Accountant and OmaniPro have no kind mapping here and must be
         * passed as an explicit role.
         */
        ContextKind.Customer -> ContextRole.HomeOwner
        ContextKind.Owner -> ContextRole.ProOwner
        ContextKind.Dispatcher -> ContextRole.Dispatcher
        ContextKind.Technician -> ContextRole.Technician
        ContextKind.Ops -> ContextRole.Ops
    },
)
