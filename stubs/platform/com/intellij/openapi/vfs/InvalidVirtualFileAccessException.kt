// Stands in for the IDE platform: the exception of a use of a file that is no longer valid.
package com.intellij.openapi.vfs

class InvalidVirtualFileAccessException(message: String) : RuntimeException(message)
