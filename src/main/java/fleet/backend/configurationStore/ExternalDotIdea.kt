package fleet.backend.configurationStore

/**
 * True when the platform keeps the project files that an external build system generates outside the project,
 * under "external_build_system/<project>/.idea"; [fleet.backend.fs.isIdeaConfigPath] then counts those as project
 * configuration too. Set by the system property `fleet.backend.useExternalDotIdea`; off by default.
 */
val useExternalDotIdeaFlag: Boolean = System.getProperty("fleet.backend.useExternalDotIdea").toBoolean()
