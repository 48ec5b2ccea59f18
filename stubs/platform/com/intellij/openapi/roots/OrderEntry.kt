// Stands in for the IDE platform: a dependency of a module, with its roots of each kind.
package com.intellij.openapi.roots

import com.intellij.openapi.vfs.VirtualFile

interface OrderEntry {
  fun getRootFiles(type: OrderRootType): Array<VirtualFile>
}
