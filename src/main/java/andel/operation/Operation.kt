package andel.operation

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** One step of an [Operation], walking the text it applies to from its start. */
@Serializable
sealed class Op {
  /** Keeps the next [len] characters. */
  @Serializable
  @SerialName("retain")
  data class Retain(val len: Long) : Op()

  /** Replaces the next characters, which are [delete], with [insert]. */
  @Serializable
  @SerialName("replace")
  data class Replace(val delete: String, val insert: String) : Op()
}

/** An edit of a whole text: its [ops] cover the text from start to end. */
@Serializable
data class Operation(val ops: List<Op>) {
  constructor(vararg ops: Op) : this(ops.toList())

  companion object {
    /** Replaces [delete], found at [offset] of a text of [textLength] characters, with [insert]. */
    fun replaceAt(offset: Long, delete: String, insert: String, textLength: Int): Operation =
      Operation(Op.Retain(offset), Op.Replace(delete, insert), Op.Retain(textLength - offset - delete.length))
  }
}

private class Edit(val offset: Long, val replace: Op.Replace)

private fun Operation.edits(): Pair<List<Edit>, Long> {
  var offset = 0L
  val edits = ops.mapNotNull { op ->
    when (op) {
      is Op.Retain -> { offset += op.len; null }
      is Op.Replace -> Edit(offset, op).also { offset += op.delete.length }
    }
  }
  return edits to offset
}

/**
 * Both edits of one text at once: [this] and [other] apply to the same text, and their replaced
 * parts must not overlap. At one offset the insertion of [this] comes first.
 */
operator fun Operation.plus(other: Operation): Operation {
  val (edits, length) = edits()
  val (otherEdits, otherLength) = other.edits()
  require(length == otherLength) { "Operations over texts of $length and $otherLength characters" }
  val ops = mutableListOf<Op>()
  var offset = 0L
  for (edit in (edits + otherEdits).sortedBy { it.offset }) {
    require(edit.offset >= offset) { "Operations overlap at offset ${edit.offset}" }
    if (edit.offset > offset) ops += Op.Retain(edit.offset - offset)
    ops += edit.replace
    offset = edit.offset + edit.replace.delete.length
  }
  if (length > offset) ops += Op.Retain(length - offset)
  return Operation(ops)
}

/**
 * The same edit in the fewest steps: the common start and end of each replaced and inserted text
 * are kept as retained, empty steps are dropped and neighbouring steps of one kind are joined.
 */
fun normalizeHard(operation: Operation): Operation {
  val ops = mutableListOf<Op>()
  fun add(op: Op) {
    val last = ops.lastOrNull()
    when {
      op is Op.Retain && op.len == 0L || op is Op.Replace && op.delete.isEmpty() && op.insert.isEmpty() -> {}
      op is Op.Retain && last is Op.Retain -> ops[ops.lastIndex] = Op.Retain(last.len + op.len)
      op is Op.Replace && last is Op.Replace -> ops[ops.lastIndex] = Op.Replace(last.delete + op.delete, last.insert + op.insert)
      else -> ops += op
    }
  }
  for (op in operation.ops) {
    if (op is Op.Replace) {
      val prefix = op.delete.commonPrefixWith(op.insert).length
      val suffix = op.delete.substring(prefix).commonSuffixWith(op.insert.substring(prefix)).length
      add(Op.Retain(prefix.toLong()))
      add(Op.Replace(op.delete.substring(prefix, op.delete.length - suffix), op.insert.substring(prefix, op.insert.length - suffix)))
      add(Op.Retain(suffix.toLong()))
    } else {
      add(op)
    }
  }
  return Operation(ops)
}
