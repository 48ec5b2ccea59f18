// Stands in for the IDE platform: a file of the settings that holds persistent states; a deprecated one is no longer written.
package com.intellij.openapi.components

import com.intellij.util.ThreeState

@Retention(AnnotationRetention.RUNTIME)
annotation class Storage(
  val value: String = "",
  val roamingType: RoamingType = RoamingType.DEFAULT,
  val deprecated: Boolean = false,
  val useSaveThreshold: ThreeState = ThreeState.UNSURE,
)
