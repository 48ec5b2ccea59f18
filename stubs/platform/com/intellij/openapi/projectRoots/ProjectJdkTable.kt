// Stands in for the IDE platform: the application's table of SDKs (the stand-in has none).
package com.intellij.openapi.projectRoots

class ProjectJdkTable {
  val allJdks: List<Any> get() = emptyList()
}
