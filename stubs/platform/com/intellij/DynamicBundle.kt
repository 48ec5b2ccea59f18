// Stands in for the IDE platform: a message bundle: the properties file of that path, its messages formatted with their parameters.
package com.intellij

import java.text.MessageFormat
import java.util.ResourceBundle

abstract class DynamicBundle(private val pathToBundle: String) {
  private val bundle: ResourceBundle by lazy { ResourceBundle.getBundle(pathToBundle, java.util.Locale.ROOT, javaClass.classLoader) }

  fun getMessage(key: String, vararg params: Any?): String = MessageFormat(bundle.getString(key)).format(params)
}
