// Stands in for the IDE platform: the ids of module types.
package com.intellij.openapi.module

object ModuleTypeId {
  const val JAVA_MODULE: String = "JAVA_MODULE"
}
