// Stands in for the IDE platform: the registration of a file type at com.intellij.fileType: its class (with the static field that holds
// the instance, if named) and its extensions (separated by ';').
package com.intellij.openapi.fileTypes.impl

class FileTypeBean {
  @JvmField
  var implementationClass: String? = null

  @JvmField
  var fieldName: String? = null

  @JvmField
  var extensions: String? = null
}
