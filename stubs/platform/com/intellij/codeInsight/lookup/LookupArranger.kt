// Stands in for the IDE platform: the order of a lookup's items.
package com.intellij.codeInsight.lookup

abstract class LookupArranger
