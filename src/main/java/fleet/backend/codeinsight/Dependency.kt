package fleet.backend.codeinsight

/**
 * Equality covers both names in order, so (a, b) and (b, a) differ.
 */
private data class Dependency(val depender: String, val dependee: String)
