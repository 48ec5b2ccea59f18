// Stands in for the IDE platform: run targets: where a process runs (its platform), the local folders uploaded to it, the
// request that prepares it, the command line it runs, and its type's introspection.
package com.intellij.execution.target

import com.intellij.execution.Platform
import com.intellij.execution.target.value.TargetValue
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.project.Project
import java.nio.file.Path
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

class TargetPlatform(val platform: Platform)

data class HostPort(val host: String, val port: Int)

interface TargetProgressIndicator {
  fun addSystemLine(message: String)
}

abstract class TargetEnvironmentConfiguration(val typeId: String) {
  abstract var projectRootOnTarget: String
}

/** A kind of run target: makes the request that prepares an environment of a configuration, and its introspection. */
abstract class TargetEnvironmentType<C : TargetEnvironmentConfiguration>(val id: String) {
  abstract fun createEnvironmentRequest(project: Project?, config: C): TargetEnvironmentRequest

  abstract fun createIntrospector(config: C): LanguageRuntimeType.Introspectable?
}

abstract class LanguageRuntimeType {
  /** Asks a target for what a language runtime needs to know of it: its environment variables and the output of scripts. */
  abstract class Introspectable {
    abstract fun promiseEnvironmentVariable(varName: String): CompletableFuture<String?>

    abstract fun promiseExecuteScript(script: String): CompletableFuture<String?>

    open fun shutdown() = Unit
  }
}

interface TargetEnvironmentRequest {
  val targetPlatform: TargetPlatform
  val projectPathOnTarget: String
  val uploadVolumes: MutableSet<TargetEnvironment.UploadRoot>
  val downloadVolumes: MutableSet<TargetEnvironment.DownloadRoot>
  val targetPortBindings: MutableSet<TargetEnvironment.TargetPortBinding>
  val localPortBindings: MutableSet<TargetEnvironment.LocalPortBinding>
  val defaultVolume: Volume

  fun getConfiguration(): TargetEnvironmentConfiguration?

  fun duplicate(): TargetEnvironmentRequest

  fun createUploadRoot(remoteRootPath: String?, temporary: Boolean): Volume

  fun createDownloadRoot(remoteRootPath: String?): DownloadableVolume

  fun bindTargetPort(targetPort: Int): TargetValue<Int>

  fun bindLocalPort(localPort: Int): TargetValue<HostPort>

  fun prepareEnvironment(progressIndicator: TargetProgressIndicator): TargetEnvironment

  interface Volume {
    fun getPlatform(): Platform

    fun getVolumeId(): String

    fun createUpload(localPath: String): TargetValue<String>
  }

  interface DownloadableVolume : Volume {
    val remoteRoot: String

    fun createDownload(rootRelativePath: String): TargetValue<String>
  }
}

abstract class BaseTargetEnvironmentRequest(
  override val uploadVolumes: MutableSet<TargetEnvironment.UploadRoot>,
  override val downloadVolumes: MutableSet<TargetEnvironment.DownloadRoot>,
  override val targetPortBindings: MutableSet<TargetEnvironment.TargetPortBinding>,
  override val localPortBindings: MutableSet<TargetEnvironment.LocalPortBinding>,
  override val projectPathOnTarget: String,
) : TargetEnvironmentRequest

abstract class TargetEnvironment(open val request: TargetEnvironmentRequest) {
  abstract val targetPlatform: TargetPlatform

  open val uploadVolumes: Map<UploadRoot, UploadableVolume> = emptyMap()

  abstract fun createProcess(commandLine: TargetedCommandLine, indicator: ProgressIndicator): Process

  /** Ends what the environment started and removes what it made on the target. */
  abstract fun shutdown()

  sealed class TargetPath {
    /** A folder that the target makes (below [parentDirectory], else where it keeps temporary folders). */
    class Temporary(val parentDirectory: String? = null) : TargetPath()

    class Persistent(val absolutePath: String) : TargetPath()
  }

  class UploadRoot(val localRootPath: Path, val targetRootPath: TargetPath)

  class DownloadRoot(val localRootPath: Path?, val targetRootPath: TargetPath)

  class TargetPortBinding(val local: Int?, val target: Int)

  class LocalPortBinding(val local: Int, val target: HostPort?)

  interface Volume {
    val localRoot: Path
    val targetRoot: String
  }

  interface UploadableVolume : Volume {
    fun resolveTargetPath(relativePath: String): String

    fun upload(relativePath: String, targetProgressIndicator: TargetProgressIndicator)
  }
}

/** A command line whose executable and arguments are values on the target (for example the paths of uploaded files). */
class TargetedCommandLine(
  private val exePath: TargetValue<String>,
  private val parameters: List<TargetValue<String>>,
  val environmentVariables: Map<String, String> = emptyMap(),
  val workingDirectory: String? = null,
) {
  /** The executable and the arguments as the target sees them, waiting for uploads to finish. */
  fun collectCommandsSynchronously(): List<String> =
    (listOf(exePath) + parameters).map { it.getTargetValue().blockingGet(60, TimeUnit.SECONDS) ?: error("No target value of $it") }

  fun getCommandPresentation(target: TargetEnvironment): String = collectCommandsSynchronously().joinToString(" ")
}
