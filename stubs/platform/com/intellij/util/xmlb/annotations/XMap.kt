// Stands in for the IDE platform: a map property stored as XML elements, one per entry.
package com.intellij.util.xmlb.annotations

@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FIELD, AnnotationTarget.PROPERTY_GETTER, AnnotationTarget.PROPERTY)
annotation class XMap(val propertyElementName: String = "")
