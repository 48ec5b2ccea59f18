// Stands in for the IDE platform: marks an action listed after the others.
package com.intellij.codeInsight.intention

interface LowPriorityAction
