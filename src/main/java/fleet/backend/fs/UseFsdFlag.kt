package fleet.backend.fs

/**
 * True when the backend reaches the files of every host through that host's fsd (FsApi over RPC), false when it
 * reads them from its own disk (NioFsApi). Set by the system property `fleet.backend.useFsd`; off by default.
 */
val useFsdFlag: Boolean = System.getProperty("fleet.backend.useFsd").toBoolean()
