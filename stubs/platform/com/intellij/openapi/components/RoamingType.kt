// Stands in for the IDE platform: whether settings travel between machines (nothing travels here).
package com.intellij.openapi.components

enum class RoamingType { DEFAULT, DISABLED }
