// Stands in for the IDE platform: user data with atomic updates.
package com.intellij.openapi.util

interface UserDataHolderEx : UserDataHolder {
  fun <T> putUserDataIfAbsent(key: Key<T>, value: T): T
  fun <T> replace(key: Key<T>, oldValue: T?, newValue: T?): Boolean
}
