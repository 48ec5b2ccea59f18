package fleet.backend.workspace

/** A workspace transaction (or snapshot) that the backend failed to apply; the connection syncs again from a snapshot. */
class TransactionNotAppliedException(cause: Throwable) : RuntimeException("Transaction was not applied: ${cause.message}", cause)
