// Stands in for the IDE platform: a navigation target: where it leads and how it is shown.
package com.intellij.codeInsight.navigation.impl

import com.intellij.navigation.NavigationRequest
import com.intellij.navigation.TargetPresentation

/** Gives the navigation request of a target when asked. */
fun interface NavigationRequestor {
  fun navigationRequest(): NavigationRequest?
}

class LazyTargetWithPresentation(val requestor: NavigationRequestor, val presentation: TargetPresentation)
