// Stands in for the IDE platform: how a navigation target is shown: texts and icons.
package com.intellij.navigation

import javax.swing.Icon

interface TargetPresentation {
  val icon: Icon?
  val presentableText: String
  val containerText: String?
  val locationText: String?
  val locationIcon: Icon?
}
