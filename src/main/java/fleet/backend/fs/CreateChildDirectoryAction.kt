package fleet.backend.fs

import fleet.api.FileAddress
import fleet.api.FsApi
import fleet.api.child
import fleet.api.unwrap

class CreateChildDirectoryAction(
  private val fileAddress: FileAddress,
  private val dir: String,
  private val fakeDir: FSDVirtualDirectory) {

  suspend operator fun invoke(api: FsApi): FSDVirtualDirectory {
    // During a dry run, record the directory so the diff shows it as added
    CodeChangeGuard.dryRunSession.get()?.also { sessionCollector ->
      sessionCollector.diffCollector.addedDirs[fileAddress.child(dir)] = fakeDir
    }
    // The dry-run diff entry above is recorded before this call, whatever it returns.
    unwrap(api.createDirectoryAll(fileAddress.path.child(dir)))
    // The caller gets the passed-in fakeDir, not a directory read back from the file system.
    return fakeDir
  }
}
