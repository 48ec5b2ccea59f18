// Stands in for the IDE platform: the XML tag a bean is stored under.
package com.intellij.util.xmlb.annotations

@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.CLASS, AnnotationTarget.FIELD, AnnotationTarget.PROPERTY_GETTER)
annotation class Tag(val value: String = "")
