// Stands in for the IDE platform: the application's extension points by qualified name. A point that plugin.xml does not declare
// (the platform's own) is created on first use; the platform's points with a bean class are declared here.
package com.intellij.openapi.extensions

import com.intellij.openapi.components.ComponentManager
import com.intellij.openapi.extensions.impl.XmlExtensionAdapter
import com.intellij.util.xml.dom.XmlElement
import java.util.concurrent.ConcurrentHashMap

/**
 * Holds extension points by name, declares some platform points with bean classes and registers
 * two extensions at creation; getExtensionPoint here creates a point with no bean class for an
 * unknown name, unlike the platform, which throws for a point not registered.
 */
class ExtensionsArea(private val componentManager: ComponentManager) {
  private val points = ConcurrentHashMap<String, ExtensionPoint<*>>()

  init {
    registerExtensionPoint("com.intellij.virtualFileSystem", "com.intellij.util.KeyedLazyInstanceEP")
    registerExtensionPoint("com.intellij.localInspection", "com.intellij.codeInspection.LocalInspectionEP")
    registerExtensionPoint("com.intellij.lang.substitutor", "com.intellij.lang.LanguageExtensionPoint")
    registerExtensionPoint("com.intellij.lang.parserDefinition", "com.intellij.lang.LanguageExtensionPoint")
    registerExtensionPoint("com.intellij.fileType", "com.intellij.openapi.fileTypes.impl.FileTypeBean")
    registerExtensionPoint("com.intellij.applicationConfigurable", "com.intellij.openapi.options.ConfigurableEP")
    registerExtensionPoint("com.intellij.toolWindow", "com.intellij.openapi.wm.ToolWindowEP")
    for (name in listOf("lang.syntaxHighlighter", "completion.contributor", "annotator")) {
      registerExtensionPoint("com.intellij.$name", "com.intellij.lang.LanguageExtensionPoint")
    }
    for (name in listOf("lang.formatter", "lang.importOptimizer", "lang.documentationProvider", "codeInsight.parameterInfo", "codeInsight.typeInfo")) {
      registerExtensionPoint("com.intellij.$name", "com.intellij.lang.LanguageExtensionPoint")
    }
    registerExtension("com.intellij.searchEverywhereContributor",
                      mapOf("implementation" to "com.intellij.ide.actions.searcheverywhere.SymbolSearchEverywhereContributor\$Factory"))
    registerExtension("com.intellij.virtualFileSystem",
                      mapOf("key" to "file", "implementationClass" to "com.intellij.openapi.vfs.impl.local.LocalFileSystemImpl"))
  }

  fun registerExtensionPoint(name: String, beanClassName: String?) {
    points[name] = ExtensionPoint<Any>(name, beanClassName, componentManager)
  }

  /** Registers an extension given by the attributes of its element in a plugin descriptor. */
  fun registerExtension(pointName: String, attributes: Map<String, String>) {
    val point = getExtensionPoint<Any>(pointName)
    point.registerExtension(XmlExtensionAdapter(XmlElement(pointName.substringAfterLast('.'), attributes, emptyList(), null), point.beanClassName))
  }

  fun hasExtensionPoint(name: String): Boolean = points.containsKey(name)

  @Suppress("UNCHECKED_CAST")
  fun <T : Any> getExtensionPoint(name: String): ExtensionPoint<T> =
    points.computeIfAbsent(name) { ExtensionPoint<Any>(name, null, componentManager) } as ExtensionPoint<T>

  fun <T : Any> getExtensionPoint(name: ExtensionPointName<T>): ExtensionPoint<T> = getExtensionPoint(name.name)
}
