// Stands in for the IDE platform: a kind of scratch file, kept in its own folder named by its id.
package com.intellij.ide.scratch

abstract class RootType(val id: String, val displayName: String?)
