// Stands in for the IDE platform: a project extension that names the URLs a project's directory index excludes.
package com.intellij.openapi.roots.impl

interface DirectoryIndexExcludePolicy {
  fun getExcludeUrlsForProject(): Array<String> = emptyArray()
}
