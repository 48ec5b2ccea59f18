// Stands in for the IDE platform: a progress indicator that shows nothing and can be cancelled.
package com.intellij.openapi.progress

import com.intellij.openapi.progress.util.ProgressIndicatorBase

open class EmptyProgressIndicator : ProgressIndicatorBase()
