// Stands in for the IDE platform: a configurator of projects opened to run inspections from the command line.
package com.intellij.ide

import com.intellij.openapi.extensions.ExtensionPointName

interface CommandLineInspectionProjectConfigurator {
  companion object {
    @JvmField
    val EP_NAME: ExtensionPointName<CommandLineInspectionProjectConfigurator> =
      ExtensionPointName.create("com.intellij.commandLineInspectionProjectConfigurator")
  }
}
