/*
 * Opens a write stream on the path only when invoked.
 */
package fleet.backend.fs

import fleet.api.ProtocolPath
import java.io.OutputStream
import java.nio.file.Files
import java.nio.file.StandardOpenOption

internal class WriteFileStream(
    private val path: ProtocolPath,
    private val openOptions: Array<StandardOpenOption>
) : () -> OutputStream {
    override fun invoke(): OutputStream {
        // An empty options array means create, truncate-existing and write.
        return Files.newOutputStream(path.toNio(), *openOptions)
    }
}
