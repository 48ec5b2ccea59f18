/*
 * Resolves the message keys used by the inspection, settings and tool window.
 */
package com.jetbrains.clones.configuration

import com.intellij.DynamicBundle

object DuplicatesBundle : DynamicBundle("messages.DuplicatesBundle")
