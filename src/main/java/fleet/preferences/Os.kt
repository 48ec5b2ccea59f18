package fleet.preferences

/**
 * The operating system families the directory layout knows. [CURRENT] is taken from "os.name";
 * a system that is neither Windows nor macOS counts as Linux.
 */
enum class Os {
  WINDOWS, LINUX, MACOS;

  companion object {
    val CURRENT: Os = System.getProperty("os.name").orEmpty().lowercase().let { name ->
      when {
        name.startsWith("windows") -> WINDOWS
        name.startsWith("mac") || name.startsWith("darwin") -> MACOS
        else -> LINUX
      }
    }

    val isMac: Boolean @JvmName("isMacOs") get() = CURRENT == MACOS
    val isWindows: Boolean get() = CURRENT == WINDOWS
    val isLinux: Boolean @JvmName("isLinuxOs") get() = CURRENT == LINUX

    fun isMac(): Boolean = isMac
    fun isLinux(): Boolean = isLinux
  }
}
