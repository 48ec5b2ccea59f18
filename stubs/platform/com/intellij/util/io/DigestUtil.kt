// Stands in for the IDE platform: message digests.
package com.intellij.util.io

import java.security.MessageDigest

object DigestUtil {
  @JvmStatic
  fun sha1(): MessageDigest = MessageDigest.getInstance("SHA-1")
}
