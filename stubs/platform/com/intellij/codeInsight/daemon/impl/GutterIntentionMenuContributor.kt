// Stands in for the IDE platform: the contributor of the gutter's actions to the intention menu.
package com.intellij.codeInsight.daemon.impl

class GutterIntentionMenuContributor : IntentionMenuContributor
