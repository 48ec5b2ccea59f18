// Stands in for the IDE platform: resolving the SDKs that a project names but the SDK table lacks; the stand-in's
// projects name no SDKs, so nothing is left to resolve.
package com.intellij.openapi.projectRoots.impl

import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.project.Project

object UnknownSdkInspectionCommandLineConfigurator {
  @JvmStatic
  fun configureUnknownSdks(project: Project, indicator: ProgressIndicator) {
    indicator.checkCanceled()
  }
}
