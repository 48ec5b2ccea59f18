// Stands in for the IDE platform: where a search looks.
package com.intellij.psi.search

abstract class SearchScope
