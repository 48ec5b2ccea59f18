// Stands in for the IDE platform: how a navigation target is shown: texts and icons, made with a builder.
package com.intellij.navigation

import javax.swing.Icon

interface TargetPresentation {
  val icon: Icon?
  val presentableText: String
  val containerText: String?
  val locationText: String?
  val locationIcon: Icon?

  companion object {
    @JvmStatic
    fun builder(presentableText: String): TargetPresentationBuilder = TargetPresentationBuilder(Presentation(null, presentableText, null, null, null))
  }
}

private data class Presentation(
  override val icon: Icon?,
  override val presentableText: String,
  override val containerText: String?,
  override val locationText: String?,
  override val locationIcon: Icon?,
) : TargetPresentation

/** Each call gives a new builder; the builder it is called on stays as it was. */
class TargetPresentationBuilder internal constructor(private val presentation: TargetPresentation) {
  private fun copy(presentation: Presentation) = TargetPresentationBuilder(presentation)

  private val current: Presentation get() = presentation as Presentation

  fun icon(icon: Icon?): TargetPresentationBuilder = copy(current.copy(icon = icon))

  fun presentableText(text: String): TargetPresentationBuilder = copy(current.copy(presentableText = text))

  fun containerText(text: String?): TargetPresentationBuilder = copy(current.copy(containerText = text))

  fun locationText(text: String?, icon: Icon?): TargetPresentationBuilder = copy(current.copy(locationText = text, locationIcon = icon))

  fun presentation(): TargetPresentation = presentation
}
