package fleet.net

import java.net.http.HttpResponse.BodyHandler
import java.net.http.HttpResponse.ResponseInfo
import kotlinx.coroutines.channels.SendChannel

/**
 * With a null channel the original subscriber is returned unwrapped; a missing Content-Length
 * header gives the progress subscriber a null length.
 */
fun <T> BodyHandler<T>.withProgress(progressChannel : SendChannel<HttpRequestProgress>?): BodyHandler<T> {
  return BodyHandler { responseInfo: ResponseInfo ->
    val contentLength = responseInfo.headers().firstValue("Content-Length").orElse(null)?.toLong()
    val originalSubscriber = apply(responseInfo)
    when {
      progressChannel != null -> ProgressSubscriber(contentLength, originalSubscriber, progressChannel)
      else -> originalSubscriber
    }
  }
}
