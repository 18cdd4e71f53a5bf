package om.tikram.app.feature.context

/** What a context option is: a customer account, a business persona (owner/dispatcher/tech), or Ops. */
enum class ContextKind { Customer, Owner, Dispatcher, Technician, Ops }
