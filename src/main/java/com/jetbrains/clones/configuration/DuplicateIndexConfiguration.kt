package com.jetbrains.clones.configuration

/**
 * A language's index settings: the least weight of an indexed fragment and whether the language is indexed at all.
 */
interface DuplicateIndexConfiguration {
  var windowSize: Int
  var isEnabled: Boolean
}
