// Stands in for the IDE platform: a change of the file types: the type added or removed, if one.
package com.intellij.openapi.fileTypes

class FileTypeEvent(val source: FileTypeManager, val addedFileType: FileType?, val removedFileType: FileType?)
