// Stands in for the IDE platform: what a roots change asks the indexes to rescan.
package com.intellij.openapi.project

enum class RootsChangeRescanningInfo { TOTAL_RESCAN, NO_RESCAN_NEEDED, RESCAN_DEPENDENCIES_IF_NEEDED }
