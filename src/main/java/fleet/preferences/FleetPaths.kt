/*
 * Computes the filesystem locations the application needs, each once per process on first use:
 * per-OS data, cache and log folders, fonts, icons, themes, native libraries and helper binaries.
 * Most values branch on isFleetDistributionMode. In a distribution they sit under the application
 * directory, which resolveAppJarsDirectory finds from the running executable. Otherwise they sit
 * under a repository root, found by walking up from the folder holding this compiled class.
 * resolveBasePath combines both branches, and since every property is a lazy delegate, a failing
 * lookup throws only when that property is read.
 */
package fleet.preferences

import java.io.IOException
import java.net.URI
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.util.stream.Collectors
import kotlin.io.path.absolutePathString
import kotlin.io.path.exists
import kotlin.io.path.isDirectory
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.name
import kotlin.io.path.toPath

object FleetPaths {

  /**
   * Uses a folder under the agent.home.dir property when the lowercased user.name contains the
   * checked substring, and otherwise shares codeCachePath. A missing user.name takes the else
   * branch, because the safe calls give null, which is not equal to true.
   */
  val bundledCodeCachePath : Path by lazy {
    if (System.getProperty("user.name")?.lowercase()?.contains("teamcity") == true) {
      val agentHomeDir = System.getProperty("agent.home.dir") ?: ""
      Path.of(agentHomeDir, "system/cef_cache_fleet")
    } else {
      codeCachePath
    }
  }

  /**
   * Built from fleetRoot, so the first read of this also computes fleetRoot.
   */
  val codeCachePath : Path by lazy { fleetRoot.resolve("code_cache") }

  /**
   * On Windows this depends on the LOCALAPPDATA environment variable and elsewhere on user.home.
   * Path.of throws NullPointerException when the first part is null.
   */
  val fleetRoot: Path by lazy {
    when (Os.CURRENT) {
      Os.WINDOWS -> Path.of(System.getenv("LOCALAPPDATA"), "JetBrains", "JetBrains", "Fleet")
      Os.LINUX -> Path.of(System.getProperty("user.home"), ".local", "share", "JetBrains", "JetBrains", "Fleet")
      Os.MACOS -> Path.of(System.getProperty("user.home"), "Library", "Caches", "JetBrains", "Fleet")
    }
  }

  /**
   * On Linux this is fleetRoot itself. On macOS it is the same folder cachesDirectoryPath uses in
   * distribution mode.
   */
  val bootstrapDirectory: Path by lazy {
    when (Os.CURRENT) {
      Os.WINDOWS -> Path.of(System.getenv("LOCALAPPDATA"), "JetBrains", "Fleet", "bootstrap")
      Os.LINUX -> fleetRoot
      Os.MACOS -> Path.of(System.getProperty("user.home"), "Library", "Caches", "JetBrains", "Fleet")
    }
  }

  /**
   * Kept as a String rather than a Path. From sources it lives under fleet/fleet-logs of the
   * repository root, so a missing root makes getIntellijRepositoryRoot throw RuntimeException
   * here.
   */
  val logsDirectoryPath: String by lazy {
    if (isFleetDistributionMode()) {
      when (Os.CURRENT) {
        Os.WINDOWS -> Path.of(System.getenv("LOCALAPPDATA"), "JetBrains/Fleet/logs").toString()
        Os.LINUX -> Path.of(System.getProperty("user.home"), ".local/state/JetBrains/Fleet/logs").toString()
        Os.MACOS -> Path.of(System.getProperty("user.home"), "Library/Logs/JetBrains/Fleet").toString()
      }
    } else {
      Path.of(getIntellijRepositoryRoot()).resolve("fleet/fleet-logs").toString()
    }
  }
  val configDirectoryPath: String by lazy {
    if (isFleetDistributionMode()) "" else Path.of(getIntellijRepositoryRoot()).resolve("fleet/fleet-config").toString()
  }
  val cachesDirectoryPath: String by lazy {
    if (isFleetDistributionMode()) {
      when (Os.CURRENT) {
        Os.WINDOWS -> Path.of(System.getenv("LOCALAPPDATA"), "JetBrains/Fleet/caches")
        Os.MACOS -> Path.of(System.getProperty("user.home"), "Library/Caches/JetBrains/Fleet")
        Os.LINUX -> Path.of(System.getProperty("user.home"), ".cache/JetBrains/Fleet")
      }.toString()
    } else {
      Path.of(getIntellijRepositoryRoot()).resolve("fleet/fleet-caches").toString()
    }
  }
  val isRunningFromSources: Boolean by lazy { !isFleetDistributionMode() }

  // Resolves a path inside the application directory of the running distribution, or null when running from sources
  internal fun resolveAppJarsDirectory(jarsDirRelativePath: String): Path? {
    return if (isFleetDistributionMode()) {

      // command().get() throws NoSuchElementException when the OS reports no command. toRealPath
      // follows symlinks so the layout checks below see the real binary.
      val currentExePath = ProcessHandle.current().info().command().get()
      val currentExe = Path.of(currentExePath).toRealPath()

      val appHome = when {
        // A plain java launcher says nothing about where the app lives, so the jar holding this
        // class is located instead.
        currentExe.fileName.toString() == "java" || currentExe.fileName.toString() == "java.exe" -> {
          // Cross-platform distribution: the application directory is the one holding the jar with this class
          val url = this::class.java.classLoader.getResource(this::class.java.name.replace('.', '/') + ".class")
          require(url != null) { "Cannot find class in cross-platform distribution running with `$currentExe`" }
          require(url.protocol == "jar") { "Cannot find jar for class $url for cross-platform distribution running with `$currentExe`" }
          // The URL file part looks like file:/opt/a/x.jar!/fleet/preferences/FleetPaths.class.
          // Converting it gives /opt/a/x.jar!/fleet/..., cutting at the last ! leaves
          // /opt/a/x.jar, and its parent /opt/a is the application directory.
          Path.of(URI(url.file).toPath().toString().substringBeforeLast("!")).parent
        }
        Os.isMac() -> {
          // For Contents/MacOS/x, the parent is Contents/MacOS and its sibling app gives
          // Contents/app.
          currentExe.parent.resolveSibling("app")
        }
        Os.isLinux() -> {
          // For /opt/a/bin/x, the parent /opt/a/bin has the sibling /opt/a/lib/app.
          currentExe.parent.resolveSibling("lib/app")
        }
        else -> {
          // On any other OS, app sits right beside the executable file.
          currentExe.resolveSibling("app")
        }
      }

      // Relative paths may climb with .., as the macOS callers do. require throws
      // IllegalArgumentException when the target is absent, so a non-null result existed when it
      // was checked.
      appHome.resolve(jarsDirRelativePath).also {
        require(it.exists()) { "Cannot find `$jarsDirRelativePath` directory for executable `$currentExe`" }
      }
    }
    else {
      null
    }
  }

  private fun findRepositoryRootString(): String? = findRepositoryRoot()?.toString()

  private fun findRepositoryRoot(): Path? {
    // Returns null at once for a class loaded from a jar. Otherwise the walk starts at the .class
    // file, so the first Files.list throws NotDirectoryException, an IOException, and the loop
    // moves on to the parent.
    var folder: Path? = getClassLocationPath() ?: return null

    while (folder != null) {
      try {
        // use closes the directory stream that Files.list leaves open.
        val actualPaths = Files.list(folder).use { it.map(Path::name).collect(Collectors.toSet()) }
        val expectedPaths = setOf(".idea", "fleet")
        // A folder holding both a .idea and a fleet entry counts as the root.
        if (actualPaths.containsAll(expectedPaths)) {
          return folder
        }
        // A Product.Root marker instead returns a fixed subfolder below it, and that subfolder's
        // existence is not checked.
        if ("Product.Root" in actualPaths) {
          return folder.resolve("Rider/ultimate")
        }
      }
      catch (e: IOException) {
        // unreadable directories are skipped
      }
      // Ends once parent returns null above the filesystem root.
      folder = folder.parent
    }
    return null
  }

  /**
   * Every source-mode path goes through here. Nothing caches the result, so each call walks the
   * tree again.
   */
  fun getIntellijRepositoryRoot(): String =
    findRepositoryRootString() ?: throw RuntimeException("Cannot find IntelliJ repository root")

  private fun getClassLocationPath(): Path? {
    val clazz = FleetPaths::class.java
    val url = clazz.getResource("/" + clazz.name.replace('.', '/') + ".class")
    // Only a class in an exploded directory (file protocol) has a folder that can be walked
    // upward.
    if (url == null || url.protocol != "file") return null
    return Paths.get(url.toURI())
  }

  object Frontend {
    object Fonts {
      internal val fontsDir: Path by lazy {
        when {
          // The !! is reached only in distribution mode, where resolveAppJarsDirectory returns a
          // path or throws.
          isFleetDistributionMode() -> resolveAppJarsDirectory("Fonts")!!
          else -> Path.of(getIntellijRepositoryRoot()).resolve("fleet/jbFonts/src/main/resources/fonts")
        }
      }

      /**
       * Each font property gets its own Lazy, so its file is checked only on first read. A missing
       * file makes require throw IllegalArgumentException.
       */
      private fun resolveFont(fontName: String): kotlin.Lazy<String> {
        return lazy {
          val path = fontsDir.resolve(fontName).toFile()

          require(path.isFile) {
            "Font file doesn't exists: `$path`"
          }

          path.absolutePath
        }
      }

      val jbMonoTTF: String by resolveFont("jbMono/JetBrainsMono-Regular.ttf")
      val jbMonoBoldTTF: String by resolveFont("jbMono/JetBrainsMono-Bold.ttf")
      val jbMonoBoldItalicTTF: String by resolveFont("jbMono/JetBrainsMono-BoldItalic.ttf")
      val jbMonoSemiBoldTTF: String by resolveFont("jbMono/JetBrainsMono-SemiBold.ttf")
      val jbMonoItalicTTF: String by resolveFont("jbMono/JetBrainsMono-Italic.ttf")
      val jbMonoSemiBoldItalicTTF: String by resolveFont("jbMono/JetBrainsMono-SemiBoldItalic.ttf")

      val InterBoldTTF: String by resolveFont("Inter/Inter-Bold.ttf")
      val InterBoldItalicTTF: String by resolveFont("Inter/Inter-BoldItalic.ttf")
      val InterSemiBoldTTF: String by resolveFont("Inter/Inter-SemiBold.ttf")
      val InterSemiBoldItalicTTF: String by resolveFont("Inter/Inter-SemiBoldItalic.ttf")
      val InterItalicTTF: String by resolveFont("Inter/Inter-Italic.ttf")
      val InterRegularTTF: String by resolveFont("Inter/Inter-Regular.ttf")

      val NotoColorEmoji: String by resolveFont("NotoColorEmoji/NotoColorEmoji.ttf")
    }

    /**
     * Null from sources. On Linux the jb.executable.path property, when set, wins over the
     * app-relative file.
     */
    val executable: String? by lazy {
      when {
        isFleetDistributionMode() -> {
          when (Os.CURRENT) {
            Os.WINDOWS -> {
              resolveAppJarsDirectory("Fleet.exe")!!.toString()
            }
            Os.MACOS -> {
              // The MacOS folder is reached from app through .., and toRealPath normalizes that
              // step and resolves symlinks.
              var path = resolveAppJarsDirectory("../MacOS/Fleet")!!
              path.toRealPath().toString()
            }
            Os.LINUX -> System.getProperty("jb.executable.path") ?: resolveAppJarsDirectory("Fleet")!!.toString()
          }
        }
        else -> {
          null
        }
      }
    }

    val iconsDirectory: Path by lazy { resolveBasePath("ui/svgs/icons", "FrontendApp/svgs/icons") }
    val themesDirectory: Path by lazy { resolveBasePath("ui/themes/themes", "FrontendApp/themes") }
    val keymapDirectory: Path by lazy { resolveBasePath("ui/keymap/keymaps", "FrontendApp/keymaps") }
    /**
     * Does not depend on distribution mode. macOS uses a fixed shared folder, while Windows and
     * Linux use a folder under user.home.
     */
    val editableThemesDirectory: Path by lazy {
      Os.CURRENT.let { os ->
        when (os) {
          Os.MACOS -> {
            "/Users/Shared/Fleet/themes"
          }
          Os.WINDOWS, Os.LINUX -> {
            "${System.getProperty("user.home")}/.config/JetBrains/Fleet/themes"
          }
        }.let { Paths.get(it) }
      }
    }
    /**
     * Same layout as editableThemesDirectory, with keymaps as the last segment.
     */
    val editableKeymapDirectory: Path by lazy {
      Os.CURRENT.let { os ->
        when (os) {
          Os.MACOS -> {
            "/Users/Shared/Fleet/keymaps"
          }
          Os.WINDOWS, Os.LINUX -> {
            "${System.getProperty("user.home")}/.config/JetBrains/Fleet/keymaps"
          }
        }.let { Paths.get(it) }
      }
    }
    /**
     * extra_textmate is appended after resolveBasePath. From sources this gives
     * <repo>/fleet/lang/extra_textmate, and in a distribution
     * FrontendApp/extra_textmate/extra_textmate.
     */
    val extraTextMateDirectory: Path by lazy { resolveBasePath("lang", "FrontendApp/extra_textmate").resolve("extra_textmate") }
    val textMateBundlesDirectory: Path by lazy { resolveBasePath("ui/editor/src/commonMain/resources/textmate_bundles", "FrontendApp/textmate_bundles") }

    val iconKeys: Path by lazy { resolveBasePath("ui/common/src/commonMain/resources/icon_keys", "FrontendApp") }

    internal val appIconsDirectory: Path by lazy { resolveBasePath("ui/svgs/icons/app", "FrontendApp") }

    /**
     * A missing icon gives null instead of an exception.
     */
    val devAppIcon: String? by lazy { appIconsDirectory.resolve("DevelopmentLogo32.svg").takeIf { it.exists() }?.toString() }
    val prodAppIcon: String? by lazy { appIconsDirectory.resolve("Logo32.svg").takeIf { it.exists() }?.toString() }
    val fleetLogo: String? by lazy { appIconsDirectory.resolve("Logo64.svg").takeIf { it.exists() }?.toString() }

    /**
     * Null from sources, because resolveAppJarsDirectory returns null there. In a distribution a
     * missing file still throws.
     */
    val fleetCfg: String? by lazy { resolveAppJarsDirectory("util_src/app/Fleet.cfg")?.toString() }

    /**
     * macOS steps out of app with .. into its Frameworks folder, while Linux and Windows stay
     * inside the application directory.
     */
    val skikoLibraryPath: Path by lazy {
      when {
        isFleetDistributionMode() -> {
          when (Os.CURRENT) {
            Os.MACOS -> resolveAppJarsDirectory("../Frameworks/skiko")
            Os.LINUX -> resolveAppJarsDirectory("native")
            Os.WINDOWS -> resolveAppJarsDirectory("FleetBackend/natives")
          }
        }
        else -> resolveBasePath("ui/skiko_native/libs", "FrontendApp")
      }!!
    }
  }

  object Binaries {
    private const val WIN_EXTENSION = ".exe"

    /**
     * From sources the binary comes from outside the repository root, in a fleet-isogen/out folder
     * under the root's parent.
     */
    val fsdaemon: Path by lazy {
      val fileName = if (Os.CURRENT == Os.WINDOWS) "fsdaemon$WIN_EXTENSION" else "fsdaemon"
      when {
        isFleetDistributionMode() -> resolveAppJarsDirectory("FleetBackend/$fileName")!!
        else -> Path.of(getIntellijRepositoryRoot())
          .parent
          .resolve("fleet-isogen/out/$fileName")
      }
    }

    /**
     * Resolved like fsdaemon, except that from sources it comes from
     * backend-build-profiles/fleet-launcher under the root's parent.
     */
    val launcher: Path by lazy {
      val fileName = if (Os.CURRENT == Os.WINDOWS) "launcher$WIN_EXTENSION" else "launcher"
      when {
        isFleetDistributionMode() -> resolveAppJarsDirectory("FleetBackend/$fileName")!!
        else -> Path.of(getIntellijRepositoryRoot())
          .parent
          .resolve("backend-build-profiles/fleet-launcher/$fileName")
      }
    }
  }

  object Backend {
    /**
     * matches needs the whole name to match, so this accepts any name that begins with the prefix,
     * with or without a dash after it.
     */
    internal val pattern = Regex("FleetBackend(-)?.*")

    val executable: String? by lazy {
      when {
        isFleetDistributionMode() -> {
          when (Os.CURRENT) {
            Os.WINDOWS -> "FleetBackend\\FleetBackend.exe"
            Os.LINUX, Os.MACOS -> "FleetBackend/FleetBackend"
          }.let { resolveAppJarsDirectory(it)!!.absolutePathString() }
        }
        else -> {
          // From sources the backend is the packaged archive found by customDistributionPath, not
          // an executable.
          customDistributionPath
        }
      }
    }

    /**
     * Picks the first directory under the sibling backend-build-profiles folder whose name fits
     * pattern. It then takes that folder's first tar or zip entry whose name does not contain
     * javadoc. A missing profiles folder gives null, while first throws NoSuchElementException
     * when no entry matches.
     */
    val customDistributionPath: String? by lazy {
      if (findRepositoryRootString() == null) {
        null
      } else {
        val backendBuildProfilesPath: String = "backend-build-profiles"
        val pathToRoot = Path.of(getIntellijRepositoryRoot())

        pathToRoot
          .parent
          .resolve(backendBuildProfilesPath)
          .takeIf { it.isDirectory() }
          ?.listDirectoryEntries()
          ?.first {
            it.isDirectory() && it.fileName.toString().matches(pattern)
          }
          ?.let { dir ->
            dir.listDirectoryEntries()
              .first { child ->
                val childName = child.fileName.toString()
                (childName.endsWith("tar") ||
                  childName.endsWith("zip")) &&
                !child.fileName.toString().matches(".*javadoc.*".toRegex())
              }
          }
          ?.absolutePathString()
      }
    }

    /**
     * Walks from the matching profile folder to entries whose names contain jre but not zee. Of
     * those it keeps the first directory with exactly one child, then that child, then its bin
     * folder, for example profiles/<match>/jre-x/jdk/bin.
     */
    val customJavaPath: String? by lazy {
      if (findRepositoryRootString() == null) {
        null
      } else {
        val backendBuildProfilesPath: String = "backend-build-profiles"
        Path.of(getIntellijRepositoryRoot())
          .parent
          .resolve(backendBuildProfilesPath)
          .takeIf { it.isDirectory() }
          ?.listDirectoryEntries()
          ?.first {
            it.isDirectory() && it.fileName.toString().matches(pattern)
          }
        // JRE ZIP
        ?.listDirectoryEntries()
        ?.filter {
          it.name.contains("jre") && !it.name.contains("zee")
        }
        ?.first {
          // && short-circuits, so listDirectoryEntries runs only on directories.
          it.isDirectory() && it.listDirectoryEntries().size == 1
        }
        // JRE DIR
        ?.listDirectoryEntries()
        ?.first()
        // BIN DIR OF JRE
        ?.resolve("bin")
        ?.absolutePathString()
      }
    }
  }

  object Plugins {
    /**
     * Both plugin marker files come through resolveBasePath, so only the distribution branch
     * checks that they exist.
     */
    val bundlesFile: Path by lazy { resolveBasePath("plugins/.bundles", "FrontendApp/plugins/.bundles") }

    val shipFile: Path by lazy { resolveBasePath("plugins/.ship", "FrontendApp/plugins/.ship") }
  }

  /**
   * In distribution mode this uses the application directory. In source mode
   * resolveAppJarsDirectory returns null, so the fallback is "<repo>/fleet/<devPath>".
   */
  internal fun resolveBasePath(devPath: String, customPath: String): Path = resolveAppJarsDirectory(customPath) ?: Path
    .of(getIntellijRepositoryRoot(), "fleet", devPath)
}
