// Stands in for the IDE platform: a scope offered in a scope chooser.
package com.intellij.ide.util.scopeChooser

import com.intellij.psi.search.SearchScope

open class ScopeDescriptor(val scope: SearchScope?)
