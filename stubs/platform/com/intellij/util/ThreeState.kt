// Stands in for the IDE platform: yes, no, or unsure.
package com.intellij.util

enum class ThreeState { YES, NO, UNSURE }
