/*
 * Tests how RpcResult turns failures into exceptions, wraps a Kotlin Result, and serializes.
 * unwrap, the top-level unwrap and getOrThrow turn each IOError into the matching java.nio.file
 * exception carrying the path. Other becomes a plain IOException, and an error that is not an
 * IOError becomes IllegalStateException.
 */
package fleet.api

import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import java.io.IOException
import java.nio.file.AccessDeniedException
import java.nio.file.FileAlreadyExistsException
import java.nio.file.NoSuchFileException

class RpcResultTest {
  @Test
  fun `unwrapping a failure throws the IOException that matches the IO error`() {
    // The thrown exception's file property must hold the path taken from the error.
    assertEquals("/a", assertThrows<NoSuchFileException> { RpcResult.failure<Unit, IOError>(IOError.FileNotFound("/a")).unwrap() }.file)
    assertThrows<FileAlreadyExistsException> { unwrap(RpcResult.failure<Unit, IOError>(IOError.FileAlreadyExists("/b"))) }
    assertThrows<AccessDeniedException> { RpcResult.failure<Unit, IOError>(IOError.PermissionDenied("/c")).getOrThrow() }
    val other = assertThrows<IOException> { RpcResult.failure<Unit, IOError>(IOError.Other("disk full")).unwrap() }
    // Comparing the exact class makes sure Other is not mapped to a subclass of IOException.
    assertEquals(IOException::class.java, other.javaClass)
    assertThrows<IllegalStateException> { RpcResult.failure<Unit, String>("no project").unwrap() }
    assertEquals(3, RpcResult.success<Int, IOError>(3).unwrap())
  }

  @Test
  fun `a caught exception becomes the failure that the mapping gives`() {
    // The mapping is applied only to the caught exception of a failure; here it turns the message
    // "boom" from error() into IOError.Other.
    val failed = toRpcResult(runCatching { error("boom") }) { IOError.Other(it.message!!) }
    assertEquals(IOError.Other("boom"), failed.errorOrNull())
    val succeeded = toRpcResult(runCatching { 5 }) { IOError.Other(it.toString()) }
    assertNull(succeeded.errorOrNull())
    assertEquals(5, succeeded.getOrThrow())
  }

  @Test
  fun `a result travels as JSON with the serializers of its value and error`() {
    // The serializer takes one serializer for the value and one for the error, and uses plain Json
    // without any protocol modules.
    val serializer = RpcResult.serializer(ListSerializer(String.serializer()), IOError.serializer())
    for (result in listOf(RpcResult.success<List<String>, IOError>(listOf("a.kt")), RpcResult.failure<List<String>, IOError>(IOError.NotDirectory("/a")))) {
      assertEquals(result, Json.decodeFromString(serializer, Json.encodeToString(serializer, result)))
    }
  }
}
