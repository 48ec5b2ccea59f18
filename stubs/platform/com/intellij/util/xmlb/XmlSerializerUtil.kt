// Stands in for the IDE platform: helpers over beans: the properties with a getter and a setter.
package com.intellij.util.xmlb

import java.lang.reflect.Method

object XmlSerializerUtil {
  /** The bean's properties by name: getter and setter. */
  @JvmStatic
  fun accessors(cls: Class<*>): Map<String, Pair<Method, Method>> =
    cls.methods.filter { it.parameterCount == 1 && it.name.startsWith("set") && it.name.length > 3 }.mapNotNull { setter ->
      val suffix = setter.name.substring(3)
      val getter = cls.methods.firstOrNull { (it.name == "get$suffix" || it.name == "is$suffix") && it.parameterCount == 0 }
      getter?.takeIf { it.returnType == setter.parameterTypes[0] }?.let { suffix.replaceFirstChar(Char::lowercaseChar) to (it to setter) }
    }.toMap()

  @JvmStatic
  fun <T : Any> copyBean(from: T, to: T) {
    for ((getter, setter) in accessors(from.javaClass).values) setter.invoke(to, getter.invoke(from))
  }
}
