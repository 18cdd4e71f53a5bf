package om.tikram.app.feature.context

/**
 * What the account is acting as in the current context. [ContextKind] is only the switcher's
 * row type, not this role.
 */
enum class ContextRole {
    /**
     * Five of these roles are never a ContextKind default; see ContextOption.
     */
    HomeOwner,
    Member,
    Staff,
    Guest,
    ProOwner,
    Dispatcher,
    Technician,
    Accountant,
    OmaniPro,
    Ops,
}
