// Stands in for the IDE platform: reflection helpers.
package com.intellij.util

import java.lang.reflect.Field

object ReflectionUtil {
  /** The field of that name and type in the class or a superclass, made accessible. */
  @JvmStatic
  fun findField(cls: Class<*>, type: Class<*>?, name: String): Field {
    var c: Class<*>? = cls
    while (c != null) {
      c.declaredFields.firstOrNull { it.name == name && (type == null || type.isAssignableFrom(it.type)) }
        ?.let { return it.apply { isAccessible = true } }
      c = c.superclass
    }
    throw NoSuchFieldException("$name in ${cls.name}")
  }

  @JvmStatic
  fun getFieldValue(field: Field, instance: Any?): Any? = field.get(instance)
}
