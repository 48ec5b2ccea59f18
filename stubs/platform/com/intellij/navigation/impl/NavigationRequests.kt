// Stands in for the IDE platform: the kinds of navigation requests: an offset in a file, or a navigatable handed on as it is.
package com.intellij.navigation.impl

import com.intellij.navigation.NavigationRequest
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.pom.Navigatable

class SourceNavigationRequest(val file: VirtualFile, val offset: Int) : NavigationRequest

class RawNavigationRequest(val navigatable: Navigatable) : NavigationRequest
