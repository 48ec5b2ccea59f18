/*
 * Wraps the shared httpClient in suspend helpers that fetch a body as a string, a file or a stream
 * of Blob chunks, or POST JSON text. Every call goes through sendAsync, which awaits the client's
 * future and throws ConnectException for any status other than 200. On failure, downloads delete
 * the target file or close the Blob channel with the error.
 */
package fleet.net

import fleet.rpc.core.Blob
import fleet.util.httpClient
import io.ktor.http.HttpStatusCode
import java.net.ConnectException
import java.net.URI
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.net.http.HttpResponse.BodyHandler
import java.net.http.HttpResponse.ResponseInfo
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.channels.trySendBlocking
import kotlinx.coroutines.future.await
import kotlinx.coroutines.withContext

object FleetHttpRequest {
  suspend fun getString(uri: String): String =
    get(uri, HttpResponse.BodyHandlers.ofString()).body()

  suspend fun postString(uri: String, body: String): String =
    post(uri, HttpRequest.BodyPublishers.ofString(body), HttpResponse.BodyHandlers.ofString()).body()

  suspend fun downloadFileToPath(
    uri: String,
    path: Path,
    progressChannel: SendChannel<HttpRequestProgress>? = null,
  ): Path {
    return try {
      get(
        uri,
        HttpResponse.BodyHandlers.ofFile(path).withProgress(progressChannel)
      ).body()
    }
    catch (e: Throwable) {
      // remove the partially written file before rethrowing
      withContext(Dispatchers.IO) {
        // Runs on the IO dispatcher because the delete blocks, and it also runs after a non-200
        // status, when the file may already hold the error body.
        Files.deleteIfExists(path)
      }
      throw e
    }
  }

  suspend fun downloadFileToChannel(
    uri: String,
    channel: SendChannel<Blob>,
    progressChannel: SendChannel<HttpRequestProgress>? = null,
  ) {
    // Each non-empty chunk is sent with trySendBlocking, which blocks the thread delivering the
    // body until the channel accepts it.
    try {
      var len = 0L
      get(
        uri,
        HttpResponse.BodyHandlers.ofByteArrayConsumer { bytes -> if (bytes.isPresent) { bytes.get().let { len += it.size; channel.trySendBlocking(Blob(it)) } } }
          .withProgress(progressChannel),
      )
    }
    catch (e: Throwable) {
      // Closing with the cause lets the receiver see a failure rather than a normal end of stream.
      channel.close(e)
      throw e
    }
    channel.close()
  }

  @Suppress("unused")
  private suspend fun head(uri: String): HttpResponse<Void> =
    sendAsync(toRequestBuilder(uri).method("HEAD", HttpRequest.BodyPublishers.noBody()), HttpResponse.BodyHandlers.discarding())

  private suspend fun <T> get(uri: String, handler: HttpResponse.BodyHandler<T>): HttpResponse<T> =
    sendAsync(toRequestBuilder(uri), handler)

  private suspend fun <T> post(uri: String, publisher: HttpRequest.BodyPublisher, handler: HttpResponse.BodyHandler<T>): HttpResponse<T> =
    sendAsync(toRequestBuilder(uri).header("Content-Type", "application/json").POST(publisher), handler)

  private suspend fun <T> sendAsync(builder: HttpRequest.Builder, handler: HttpResponse.BodyHandler<T>): HttpResponse<T> {
    val request = builder.build()
    return httpClient.sendAsync(request, handler).await().apply {
      // The check runs only after the handler has consumed the whole body.
      statusCode().also { if (it != HttpStatusCode.OK.value) throw ConnectException("Request failed: $request: ${HttpStatusCode.fromValue(it)}") }
    }
  }

  private fun toRequestBuilder(uri: String): HttpRequest.Builder =
    HttpRequest.newBuilder().uri(URI.create(uri)).header("User-Agent", "Fleet/1.0")
}

fun <T> BodyHandler<T>.withProgress(progressChannel : SendChannel<HttpRequestProgress>?): BodyHandler<T> {
  return BodyHandler { responseInfo: ResponseInfo ->
    val contentLength = responseInfo.headers().firstValue("Content-Length").orElse(null)?.toLong()
    val originalSubscriber = apply(responseInfo)
    when {
      // With no progress channel, the wrapped handler's subscriber is returned unchanged.
      progressChannel != null -> ProgressSubscriber(contentLength, originalSubscriber, progressChannel)
      else -> originalSubscriber
    }
  }
}
