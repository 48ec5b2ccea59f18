/*
 * Builds a request for running processes on a remote Fleet host by collecting upload roots,
 * download roots and port bindings, and turns them into an environment in prepareEnvironment. Each
 * upload root is stored with a pending promise. prepareEnvironment launches a background job that
 * creates the remote directories and settles those promises, while buildEnvironment runs blocking
 * on the same scope. Download roots are resolved as soon as they are created, and port binding is
 * not supported. Upload roots must be registered before prepareEnvironment, because the root list
 * is walked only during that call.
 */
package fleet.backend.target

import com.intellij.execution.ExecutionException
import com.intellij.execution.Platform
import com.intellij.execution.target.BaseTargetEnvironmentRequest
import com.intellij.execution.target.HostPort
import com.intellij.execution.target.TargetEnvironment
import com.intellij.execution.target.TargetEnvironment.DownloadRoot
import com.intellij.execution.target.TargetEnvironment.LocalPortBinding
import com.intellij.execution.target.TargetEnvironment.TargetPortBinding
import com.intellij.execution.target.TargetEnvironment.UploadRoot
import com.intellij.execution.target.TargetEnvironmentRequest
import com.intellij.execution.target.TargetEnvironmentRequest.DownloadableVolume
import com.intellij.execution.target.TargetEnvironmentRequest.Volume
import com.intellij.execution.target.TargetPlatform
import com.intellij.execution.target.TargetProgressIndicator
import com.intellij.execution.target.value.TargetValue
import fleet.api.FileAddress
import fleet.api.FsApi
import fleet.api.HostId
import fleet.api.Os
import fleet.api.ProtocolPath
import fleet.api.unwrap
import fleet.backend.fs.fromPathOnRemote
import fleet.backend.fs.toVirtualFilePath
import fleet.backend.target.FleetExecApiTargetEnvironment.Companion.log
import fleet.backend.workspace.globalFleetConnection
import fleet.util.async.toJob
import fleet.util.lifetimes.nested
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.plus
import kotlinx.coroutines.runBlocking
import org.jetbrains.concurrency.AsyncPromise
import org.jetbrains.concurrency.Promise
import org.jetbrains.concurrency.rejectedPromise
import org.jetbrains.concurrency.resolvedPromise

class FleetExecApiTargetEnvironmentRequest
/**
 * Private so that duplicate can pass in copied sets; the public constructor below starts with four
 * empty HashSets.
 */
private constructor(@JvmField val projectRootFileAddress: FileAddress,
                    private val configuration: FleetExecApiTargetEnvironmentConfiguration,
                    uploadVolumes: MutableSet<UploadRoot>,
                    downloadVolumes: MutableSet<DownloadRoot>,
                    targetPortBindings: MutableSet<TargetPortBinding>,
                    localPortBindings: MutableSet<LocalPortBinding>) :
    BaseTargetEnvironmentRequest(uploadVolumes,
                                 downloadVolumes,
                                 targetPortBindings,
                                 localPortBindings,
                                 projectRootFileAddress.toVirtualFilePath()) {

  constructor(projectRootFileAddress: FileAddress, configuration: FleetExecApiTargetEnvironmentConfiguration) : this(projectRootFileAddress,
                                                                                                                     configuration,
                                                                                                                     HashSet(),
                                                                                                                     HashSet(),
                                                                                                                     HashSet(),
                                                                                                                     HashSet())

  // Looked up once from the connection topology for the configuration's host; it is null if that
  // host is missing from the topology or has no greeting.
  val targetOs: Os? by lazy {
    globalFleetConnection.topology[configuration.projectRootFileAddress.hostId]?.greeting?.run {
      os
    }
  }

  // Computed on first access and then cached for this request, so ExecApiVolume.getPlatform reuses
  // the same value.
  override val targetPlatform: TargetPlatform by lazy {
    targetPlatformOf(this@FleetExecApiTargetEnvironmentRequest)
  }

  // Parent scope for prepareEnvironment, whose job comes from a nested lifetime of the global
  // connection; each prepareEnvironment call derives its own child job from it.
  val coroutineScope: CoroutineScope = CoroutineScope(globalFleetConnection.lifetime.nested().toJob())

  // Holds one entry per createUploadRoot call, pairing the requested remote path (null for the
  // default volume) with the promise that prepareRemoteRoots settles.
  val uploadRootPromises: MutableList<Pair<String?, AsyncPromise<ProtocolPath>>> = arrayListOf()

  // Created on first access, which adds a null-path entry to uploadRootPromises;
  // prepareRemoteRoots skips that entry, so its promise is not settled there.
  override val defaultVolume: Volume by lazy {
    createUploadRoot(null, true)
  }

  override fun getConfiguration(): FleetExecApiTargetEnvironmentConfiguration = configuration

  // The four sets are copied, so later changes to the copy leave this request untouched.
  // uploadRootPromises and the lazy values are not carried over, and the copy starts with an empty
  // root list.
  override fun duplicate(): TargetEnvironmentRequest = FleetExecApiTargetEnvironmentRequest(projectRootFileAddress,
                                                                                            configuration,
                                                                                            uploadVolumes.toHashSet(),
                                                                                            downloadVolumes.toHashSet(),
                                                                                            targetPortBindings.toHashSet(),
                                                                                            localPortBindings.toHashSet())

  // Volume whose remote location becomes known only when uploadRootPromise settles; getPlatform
  // goes through the owning request's lazily computed targetPlatform.
  open class ExecApiVolume(internal val request: FleetExecApiTargetEnvironmentRequest, val uploadRootPromise: Promise<ProtocolPath>) : Volume {
    private val volumeId = System.identityHashCode(this).toString()

    override fun getVolumeId() = volumeId

    override fun createUpload(localPath: String): TargetValue<String> = uploadTargetValue(localPath, this)
    override fun getPlatform(): Platform = request.targetPlatform.platform
  }

  // The temporary flag is not used. The returned volume's promise stays pending until
  // prepareEnvironment runs prepareRemoteRoots.
  override fun createUploadRoot(remoteRootPath: String?, temporary: Boolean): Volume {
    val listener = AsyncPromise<ProtocolPath>()
    uploadRootPromises += remoteRootPath to listener
    return ExecApiVolume(this, listener)
  }

  // A null path throws. Otherwise the path is resolved at once: a found remote path yields a
  // resolved promise, and a path that cannot be found yields a rejected promise naming the root
  // and host.
  override fun createDownloadRoot(remoteRootPath: String?): DownloadableVolume {
    remoteRootPath ?: throw UnsupportedOperationException("Cannot download from unspecified place")
    return ExecApiDownloadableVolume(remoteRootPath, ExecApiVolume(this, FileAddress.fromPathOnRemote(projectRootFileAddress.hostId,
                                                                                                      remoteRootPath)?.path?.let { resolvedPromise(it) }
                                                                         ?: rejectedPromise("Cannot find root [$remoteRootPath] on the remote [${projectRootFileAddress.hostId}]")))
  }

  override fun bindTargetPort(targetPort: Int): TargetValue<Int> {
    throw UnsupportedOperationException()
  }

  override fun bindLocalPort(localPort: Int): TargetValue<HostPort> {
    throw UnsupportedOperationException()
  }

  // Volume calls are delegated to the wrapped ExecApiVolume, and remoteRoot exposes the path given
  // at creation.
  private class ExecApiDownloadableVolume(
    val remoteRootPath: String,
    volume: ExecApiVolume) : Volume by volume, DownloadableVolume {
    override val remoteRoot: String = remoteRootPath

    override fun createDownload(rootRelativePath: String): TargetValue<String> {
      val platform = getPlatform()
      // For example, root "/data", separator '/' and relative path "out.txt" give
      // "/data/out.txt".
      return TargetValue.fixed("${remoteRootPath}${platform.fileSeparator}$rootRelativePath")
    }
  }

  @Throws(ExecutionException::class)
  override fun prepareEnvironment(progressIndicator: TargetProgressIndicator): TargetEnvironment {
    if (log.isTraceEnabled) {
      log.trace("Preparing remote environment")
    }
    val hostId = configuration.projectRootFileAddress.hostId
    // The new Job has the shared scope's job as its parent, so cancelling that job also cancels
    // this call's root creation and environment build.
    val scope = coroutineScope.run {
      this + Job(coroutineScope.coroutineContext[Job])
    }
    // Remote roots are created in the background; their promises resolve the upload volumes.
    scope.launch {
      prepareRemoteRoots(hostId)
    }
    // Blocks the calling thread until buildEnvironment returns, and runs in the child scope's
    // context under the same job.
    return runBlocking(scope.coroutineContext) {
      buildEnvironment(hostId, scope, this@FleetExecApiTargetEnvironmentRequest, progressIndicator)
    }
  }

  private suspend fun prepareRemoteRoots(hostId: HostId) {
    if (log.isTraceEnabled) {
      log.trace("Preparing remote roots")
    }
    // Waits for the host's file system service; if a null comes back, the !! throws and none of
    // the upload promises are settled.
    val api = globalFleetConnection.waitForServiceWithTimeout<FsApi>(hostId)!!
    for ((remoteRootPath, result) in uploadRootPromises) {
      // Roots without a path (such as the default volume) and paths that cannot be resolved on the
      // host are skipped, and their promises are left as they are.
      remoteRootPath ?: continue
      val path = FileAddress.fromPathOnRemote(hostId, remoteRootPath)?.path ?: continue
      try {
        if (log.isTraceEnabled) {
          log.trace("Create directories for remote root $remoteRootPath")
        }
        // unwrap throws if directory creation fails, so setResult runs only after the directories
        // exist.
        api.createDirectoryAll(path).unwrap()
        result.setResult(path)
      }
      catch (e: Exception) {
        // The failure rejects only this root's promise, and the loop goes on to the next root.
        result.setError("Cannot create directory [${remoteRootPath}] on remote [$hostId]")
      }
    }
  }
}
