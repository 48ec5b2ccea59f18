// Stands in for the IDE platform: an extension registered by an element of plugin.xml. For an extension point with a bean class, the
// extension is that bean with the element's attributes set on the fields of the same names; otherwise it
// is the class named by the element's implementation (or implementationClass, or instance) attribute.
package com.intellij.openapi.extensions.impl

import com.intellij.openapi.components.ComponentManager
import com.intellij.util.xml.dom.XmlElement

class XmlExtensionAdapter(private val extensionElement: XmlElement, private val beanClassName: String?) :
  ExtensionComponentAdapter(beanClassName ?: implementationOf(extensionElement) ?: "") {

  override fun create(componentManager: ComponentManager): Any? {
    if (beanClassName == null) return componentManager.instantiate(implementationClassName)
    val bean = componentManager.instantiate(beanClassName) ?: return null
    for ((name, value) in extensionElement.attributes) {
      var cls: Class<*>? = bean.javaClass
      while (cls != null) {
        val field = cls.declaredFields.firstOrNull { it.name == name && it.type == String::class.java }
        if (field != null) {
          field.isAccessible = true
          field.set(bean, value)
          break
        }
        cls = cls.superclass
      }
    }
    return bean
  }

  companion object {
    fun implementationOf(element: XmlElement): String? =
      element.attributes["implementation"] ?: element.attributes["implementationClass"] ?: element.attributes["instance"]
  }
}
