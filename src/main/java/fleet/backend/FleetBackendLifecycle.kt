/*
 * Sets up a backend IDE process when the application frame is created, and tears down telemetry
 * when it closes. Startup runs in a fixed order: Kotlin system properties, shutdown handling,
 * telemetry and logging, the diagnostic API, and the routing file system. It then tries to reach
 * the workspace whose host and port come from system properties, adjusts settings, registry values
 * and extension registrations, and starts background work. A failed workspace connection is only
 * logged as a warning. Any other failure in the main block prints a stack trace and ends the
 * process with exit code 1. Background work saves projects every 30 seconds and writes thread
 * dumps every 10 seconds.
 */
package fleet.backend

import com.intellij.codeInsight.CodeInsightSettings
import com.intellij.codeInsight.daemon.impl.GutterIntentionMenuContributor
import com.intellij.codeInsight.daemon.impl.IntentionMenuContributor
import com.intellij.codeInsight.hints.InlayHintsSettings
import com.intellij.codeInspection.LocalInspectionEP
import com.intellij.configurationStore.saveProjectsAndApp
import com.intellij.diagnostic.ThreadDumper
import com.intellij.ide.AppLifecycleListener
import com.intellij.ide.CommandLineInspectionProjectConfigurator
import com.intellij.ide.GeneralSettings
import com.intellij.ide.SaveAndSyncHandler
import com.intellij.ide.util.PropertiesComponent
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.impl.LaterInvocator
import com.intellij.openapi.editor.ex.EditorSettingsExternalizable
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.extensions.ExtensionsArea
import com.intellij.openapi.extensions.impl.ExtensionComponentAdapter
import com.intellij.openapi.startup.StartupActivity
import com.intellij.openapi.util.registry.Registry
import com.intellij.ui.IconManager
import com.intellij.util.ReflectionUtil
import com.intellij.util.concurrency.AppExecutorUtil
import com.intellij.util.xml.dom.XmlElement
import fleet.api.HostId
import fleet.backend.build.BackendBuildProgressListener
import fleet.backend.fs.CodeChangeGuard
import fleet.backend.fs.FleetRoutingFileSystemProvider
import fleet.backend.util.RotatingFileWriter
import fleet.backend.workspace.BackendWorkspaceManager
import fleet.preferences.FleetPaths
import fleet.reporting.opentelemetry.setupTelemetry
import fleet.reporting.opentelemetry.shutdownTelemetry
import fleet.util.UID
import fleet.util.logging.KLoggers
import kotlin.system.exitProcess
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.debug.DebugProbes
import java.io.PrintStream
import java.net.InetAddress
import java.nio.file.FileSystems
import java.nio.file.Path
import java.nio.file.Paths
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.concurrent.TimeUnit

/**
 * Hooks into the platform's application lifecycle; the companion holds the property names that
 * launch code passes to this process.
 */
class FleetBackendLifecycle : AppLifecycleListener {
  companion object {
    const val WORKSPACE_HOST_PROPERTY = "fleet.workspace.host"
    const val WORKSPACE_PORT_PROPERTY = "fleet.workspace.port"
    const val BACKEND_HOST_ID_PROPERTY = "fleet.backend.host.id"
    const val BACKEND_PROCESS_ID_PROPERTY = "fleet.backend.process.id"
    /**
     * Internal, so other classes in the module can log under this class's name.
     */
    internal val logger = KLoggers.logger(FleetBackendLifecycle::class)

    /**
     * The missing-property exception is thrown inside the connection try block, so an unset host
     * or port gives only a warning, not an exit.
     */
    private fun readRequiredProperty(name: String) =
      System.getProperty(name) ?: throw IllegalStateException("Property $name is not specified")

    /**
     * Public in the companion so it can be called without an instance; it changes the shared
     * application-wide editor settings object.
     */
    fun setupEditorSettings() {
      val settings = EditorSettingsExternalizable.getInstance()
      settings.isDocCommentRenderingEnabled = false
      settings.isBlinkCaret = false
      settings.isSmoothScrolling = false
    }
  }

  override fun appFrameCreated(commandLineArgs: MutableList<String>) {
    System.setProperty("kotlin.caches.fine.grained.invalidation", "false")
    System.setProperty("kotlin.optimize.imports.synchronously", "true")
    initializeShutdownProcess()
    setupTelemetry(serviceName = "backend")
    // A logging setup failure is printed to stderr, and startup continues with whatever logging is
    // already in place.
    try {
      configureFleetLogging()
    } catch (t: Throwable) {
      System.err.println(t)
      t.printStackTrace()
    }

    BackendDiagnosticApiImpl.init()

    try {
      initializeRoutingFileSystem()
      try {
        val host = readRequiredProperty(WORKSPACE_HOST_PROPERTY)
        val port = readRequiredProperty(WORKSPACE_PORT_PROPERTY)
        // When the property is absent, a random UID is used, so each launch gets a new host id; a
        // malformed value makes UID.fromString fail, which is caught below and only logged.
        val backendHostId = HostId(System.getProperty(BACKEND_HOST_ID_PROPERTY)?.let { UID.fromString(it) } ?: UID.random())
        println("Connecting FleetBackend to $host:$port. Backend host is $backendHostId")
        // A non-numeric port makes toInt throw, and an unknown host makes getByName throw; both
        // end in the warning below.
        BackendWorkspaceManager.connectToWorkspace(InetAddress.getByName(host), port.toInt(), backendHostId)
      } catch (t: Throwable) {
        if (logger.isWarnEnabled) {
          // The properties are read again here, so an unset one appears as "null" inside the
          // brackets.
          logger.warn(t, "Could not connect to workspace right away [" + System.getProperty(WORKSPACE_HOST_PROPERTY) + ":" + System.getProperty(WORKSPACE_PORT_PROPERTY) + "]; you might still use external command FleetStarter later.")
        }
      }

      IconManager.activate(null)


      acceptDecompilerLegalNotice()
      disableGoRegistryOptions()
      disableAutoPopupParameterInfo()
      FleetPsiModificationListener.subscribe()
      BackendBuildProgressListener.subscribe()
      // The application is the parent disposable for these listeners and guards, so they are
      // removed when the application is disposed.
      val application = ApplicationManager.getApplication()
      application.addApplicationListener(FleetWriteActionTracker, application)
      LaterInvocator.addModalityStateListener(FleetModalityListener, application)
      CodeChangeGuard.setUpDocumentGuard(application)
      GeneralSettings.getInstance().confirmOpenNewProject = GeneralSettings.OPEN_PROJECT_NEW_WINDOW
      setupEditorSettings()

      disableInlayHintsGlobally()

      //region unregister extensions
      val applicationAreaExtensions = application.extensionArea
      // Every call here edits the application-level extension area, so the removals apply to all
      // projects opened in this process.
      unregisterGutterIntentionMenu(applicationAreaExtensions)
      unregisterPythonCommandLineConfigurator(applicationAreaExtensions)
      unregisterKotlinConfigurationChecker(applicationAreaExtensions)
      unregisterLocalInspections(applicationAreaExtensions, "com.intellij.jpa.highlighting.JpaDataSourceORMInspection")
      //endregion

      application.coroutineScope.launch(Dispatchers.Default) {
        // The loop ends only when the application coroutine scope is cancelled; the delay comes
        // first, so the first save happens 30 seconds after startup.
        while (true) {
          // periodically save projects and application settings
          delay(30.seconds)
          // Auto-save stays off while this explicit save runs, and use restores it even if the
          // save throws.
          SaveAndSyncHandler.getInstance().disableAutoSave().use {
            saveProjectsAndApp(true)
          }
        }
      }


      // install coroutine debug probes
      DebugProbes.enableCreationStackTraces = false
      // Probes must be installed before the thread-dump task first runs, because dumpCoroutines
      // requires them.
      DebugProbes.install()

      scheduleThreadDumps()
    } catch (e: Throwable) {
      // Every startup failure outside the connection block ends up here, even ones unrelated to
      // the connection.
      Throwable("Cannot connect to Fleet ApiServer", e).printStackTrace()
      exitProcess(1)
    }
  }

  private fun scheduleThreadDumps() {
    // CI mode is detected only by whether the TEAMCITY_VERSION variable exists, whatever its
    // value.
    val teamCityMode = System.getenv("TEAMCITY_VERSION") != null
    val threadDumpsDirPath = Paths.get(FleetPaths.logsDirectoryPath, "backend", "threadDumps")
    // The writer is created and the schedule set up on a pooled thread, not on the thread handling
    // the frame-created event.
    AppExecutorUtil.getAppExecutorService().submit {
      scheduleThreadDumps(threadDumpsDirPath, teamCityMode)
    }
  }

  override fun appClosing() {
    // Blocks the closing thread until telemetry shutdown has finished.
    runBlocking {
      shutdownTelemetry()
    }
  }

  private fun disableAutoPopupParameterInfo() {
    CodeInsightSettings.getInstance().AUTO_POPUP_PARAMETER_INFO = false
  }

  private fun disableGoRegistryOptions() {
    Registry.get("go.default.go.path.supported").setValue(false)
    Registry.get("go.modules.run.go.list.on.file.copy").setValue(false)
  }

  private fun initializeRoutingFileSystem() {
    FleetRoutingFileSystemProvider.initialize(FileSystems.getDefault().provider())
  }

  private fun acceptDecompilerLegalNotice() {
    PropertiesComponent.getInstance().setValue("decompiler.legal.notice.accepted", true)
  }

  private fun disableInlayHintsGlobally() {
    InlayHintsSettings.instance().setEnabledGlobally(false)
  }

  /**
   * The predicate returns true to keep an extension, so only extensions whose class name equals
   * extensionClass are removed.
   */
  private fun unregisterExtensionClass(
    area: ExtensionsArea,
    extensionPoint: ExtensionPointName<*>,
    extensionClass: String,
  ) {
    area
      .getExtensionPoint(extensionPoint)
      .unregisterExtensions(
        { className, _ -> className != extensionClass },
        false,
      )
  }

  /**
   * Removes by class object, so no class-name string comparison is involved here.
   */
  private fun unregisterGutterIntentionMenu(area: ExtensionsArea) {
    area
      .getExtensionPoint(IntentionMenuContributor.EP_NAME)
      .unregisterExtension(GutterIntentionMenuContributor::class.java)
  }

  private fun unregisterPythonCommandLineConfigurator(area: ExtensionsArea) {
    unregisterExtensionClass(
      area,
      CommandLineInspectionProjectConfigurator.EP_NAME,
      "com.jetbrains.python.inspections.PythonPluginCommandLineInspectionProjectConfigurator",
    )
  }

  private fun unregisterKotlinConfigurationChecker(area: ExtensionsArea) {
    unregisterExtensionClass(
      area,
      StartupActivity.POST_STARTUP_ACTIVITY,
      "org.jetbrains.kotlin.idea.configuration.ui.KotlinConfigurationCheckerStartupActivity",
    )
  }

  /**
   * Removes local inspections whose implementationClass attribute is one of the given names, for
   * example the JPA inspection passed at startup.
   */
  private fun unregisterLocalInspections(area: ExtensionsArea, vararg inspectionsFqn: String) {
    val set = setOf(*inspectionsFqn)

    area
      .getExtensionPoint(LocalInspectionEP.LOCAL_INSPECTION)
      .unregisterExtensions(
        { _: String?, adapter: ExtensionComponentAdapter? ->
          if (adapter == null) return@unregisterExtensions true
          val adapterClass: Class<*> = adapter.javaClass
          // The class is matched by canonical name and its field is read by reflection; a field
          // lookup that fails throws and is not caught here.
          if (adapterClass.canonicalName == "com.intellij.openapi.extensions.impl.XmlExtensionAdapter") {
            val extensionElementField = ReflectionUtil.findField(
              adapterClass,
              XmlElement::class.java,
              "extensionElement",
            )
            // An adapter without an extension element is kept; otherwise it is dropped only when
            // its implementationClass is in the set.
            val extensionElement = ReflectionUtil.getFieldValue(extensionElementField, adapter) as XmlElement?
            return@unregisterExtensions extensionElement == null
            || !set.contains(extensionElement.attributes["implementationClass"])
          }
          true // keep extensions that are not XML adapters
        },
        false,
      )
  }

  private fun scheduleThreadDumps(path: Path, teamCityMode: Boolean) {
    // CI mode gives the rotating writer a limit of 10000 instead of 10.
    val maxOverallFilesSize = if (teamCityMode) 10000 else 10
    val rotatingDir = RotatingFileWriter(path, maxOverallFilesSize)
    // The first dump runs after 1 second; each later dump starts 10 seconds after the previous one
    // finishes, so slow dumps do not pile up.
    AppExecutorUtil.getAppScheduledExecutorService().scheduleWithFixedDelay(
      { dumpThreadsAndCoroutines(path, rotatingDir, teamCityMode) },
      1, 10, TimeUnit.SECONDS)
  }

  private fun dumpThreadsAndCoroutines(path: Path, rotatingDir: RotatingFileWriter, teamCityMode: Boolean) {
    // Catching everything keeps the scheduled task alive, because a scheduled executor stops
    // repeating a task once it throws.
    try {
      val threadDump = ThreadDumper.dumpThreadsToString()
      // The millisecond timestamp keeps file names distinct between runs that are 10 seconds
      // apart.
      val time = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd-HH_mm_ss_SSS"))
      rotatingDir.writeFile(path.resolve("threadDump-$time.txt"), threadDump)
      // Coroutine dumps are written directly with a PrintStream, not through rotatingDir, so the
      // rotation limit does not cover them.
      if (teamCityMode) PrintStream(path.resolve("coroutinesDump-$time.txt").toFile()).use { DebugProbes.dumpCoroutines(it) }
    } catch (e: Throwable) {
      logger.error(e) { e.message }
    }
  }

}
