// Stands in for the IDE platform: the registration of a local inspection at com.intellij.localInspection.
package com.intellij.codeInspection

import com.intellij.openapi.extensions.ExtensionPointName

open class LocalInspectionEP {
  @JvmField
  var implementationClass: String? = null

  @JvmField
  var shortName: String? = null

  @JvmField
  var enabledByDefault: String? = null

  companion object {
    @JvmField
    val LOCAL_INSPECTION: ExtensionPointName<LocalInspectionEP> = ExtensionPointName.create("com.intellij.localInspection")
  }
}
