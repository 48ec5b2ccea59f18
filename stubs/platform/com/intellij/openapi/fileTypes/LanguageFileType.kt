// Stands in for the IDE platform: the type of the files of a language.
package com.intellij.openapi.fileTypes

import com.intellij.lang.Language

abstract class LanguageFileType protected constructor(val language: Language) : FileType
