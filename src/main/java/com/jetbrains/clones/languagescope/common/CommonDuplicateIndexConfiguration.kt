package com.jetbrains.clones.languagescope.common

/**
 * The older form of a language's index settings, which DuplicateLanguageState.convertFromOldSettings reads.
 */
open class CommonDuplicateIndexConfiguration(
  var windowSize: Int = 15,
  var anonymizeFunctions: Boolean = false,
  var anonymizeIdentifiers: Boolean = true,
  var anonymizeLiterals: Boolean = false,
  var isEnabled: Boolean = true,
)
