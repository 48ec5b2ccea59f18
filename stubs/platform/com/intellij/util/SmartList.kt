// Stands in for the IDE platform: a list that is light when small; here a plain array list.
package com.intellij.util

class SmartList<E> : ArrayList<E>()
