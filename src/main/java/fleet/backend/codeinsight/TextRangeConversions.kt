/*
 * Converts between the platform's Int ranges and the protocol's Long ranges, and toInt truncates
 * offsets beyond Int.
 */
package fleet.backend.codeinsight

import com.intellij.openapi.util.Segment
import com.intellij.openapi.util.TextRange

fun Segment.toProtocol(): andel.text.TextRange = andel.text.TextRange(startOffset.toLong(), endOffset.toLong())
fun andel.text.TextRange.toTextRange(): TextRange = TextRange.create(start.toInt(), end.toInt())
