/*
 * Declares a single-instance SchemaDataKind whose empty body adds no members of its own.
 */
package fleet.protocol.run

import fleet.schema.protocol.SchemaDataKind

public object RunExecutablePathKind : SchemaDataKind {
}
