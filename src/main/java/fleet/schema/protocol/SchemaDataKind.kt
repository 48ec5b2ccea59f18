package fleet.schema.protocol

/** A kind of data that a settings schema describes, such as a run task's executable path. */
interface SchemaDataKind
