// Stands in for the IDE platform: marks the text of an intention's name.
package com.intellij.codeInspection.util

@Target(AnnotationTarget.TYPE, AnnotationTarget.FIELD, AnnotationTarget.FUNCTION, AnnotationTarget.VALUE_PARAMETER)
annotation class IntentionName
