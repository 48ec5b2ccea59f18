// Stands in for the IDE platform: a generator of names that it has not given before.
package com.intellij.util.text

class UniqueNameGenerator {
  private val given = HashSet<String>()

  /** [prefix] + [defaultName] + [suffix], or with [beforeNumber] n [afterNumber] after the name once that was given. */
  fun generateUniqueName(defaultName: String, prefix: String, suffix: String, beforeNumber: String, afterNumber: String): String {
    var name = prefix + defaultName + suffix
    var i = 1
    while (!given.add(name)) name = prefix + defaultName + beforeNumber + i++ + afterNumber + suffix
    return name
  }
}
