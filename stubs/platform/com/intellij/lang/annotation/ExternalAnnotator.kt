// Stands in for the IDE platform: an annotator that runs a tool outside the IDE on a file; the stand-in language has none.
package com.intellij.lang.annotation

abstract class ExternalAnnotator<InitialInfoType, AnnotationResultType>
