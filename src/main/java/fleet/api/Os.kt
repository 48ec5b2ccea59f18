package fleet.api

import kotlinx.serialization.Serializable

/** The operating system of a host. */
@Serializable
enum class Os { Linux, Windows, MacOs }

/** The processor architecture of a host. */
@Serializable
enum class Arch { X64, Arm64 }
