// Stands in for the IDE platform: a pointer to a model object that survives changes: dereferenced, it gives the object again (or
// null once it is gone).
package com.intellij.model

fun interface Pointer<T> {
  fun dereference(): T?

  companion object {
    @JvmStatic
    fun <T> hardPointer(value: T): Pointer<T> = Pointer { value }

    /** A pointer that dereferences [underlying] and restores its object from the result. */
    @JvmStatic
    fun <T, U> delegatingPointer(underlying: Pointer<out U>, key: Any, restoration: (U) -> T?): Pointer<T> =
      Pointer { underlying.dereference()?.let(restoration) }
  }
}

/** The changes of a branch of the model: the new text of each changed file. */
interface ModelPatch {
  fun getBranchChanges(): Map<com.intellij.openapi.vfs.VirtualFile, CharSequence>
}

/** A symbol: something that can be declared and referenced. */
interface Symbol {
  fun createPointer(): Pointer<out Symbol>
}
