// Stands in for the IDE platform: a property stored as an XML attribute, its text made by the converter.
package com.intellij.util.xmlb.annotations

import com.intellij.util.xmlb.Converter
import kotlin.reflect.KClass

@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FIELD, AnnotationTarget.PROPERTY_GETTER, AnnotationTarget.PROPERTY)
annotation class Attribute(val value: String = "", val converter: KClass<out Converter<*>> = Converter::class)
