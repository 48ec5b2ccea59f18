// Stands in for the IDE platform: a folder of a content root marked as sources or resources of a root type.
package com.intellij.openapi.roots

import com.intellij.openapi.vfs.VirtualFile

class SourceFolder(val file: VirtualFile?, val rootType: Any)
