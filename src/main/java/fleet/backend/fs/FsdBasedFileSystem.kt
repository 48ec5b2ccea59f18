/*
 * Marker type that FleetVirtualFileManager keeps when several file systems share a protocol.
 */
package fleet.backend.fs

interface FsdBasedFileSystem
