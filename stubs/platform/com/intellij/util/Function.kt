// Stands in for the IDE platform: a function of one value.
package com.intellij.util

fun interface Function<Param, Result> {
  fun `fun`(param: Param): Result
}
