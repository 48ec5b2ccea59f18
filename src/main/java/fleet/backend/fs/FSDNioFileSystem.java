/*
 * Implements a java.nio FileSystem whose paths are FsdNioPath objects built from path strings.
 * getPath joins its arguments and first tries to read the result as a file address; if that fails,
 * it falls back to an fsd-style host id and relative path. The set of file attribute views is
 * computed once, on first request. The only state is the provider and an open flag that close
 * clears. Watch services, principal lookup and path matchers are unsupported, and no stores or
 * roots are exposed.
 */
package fleet.backend.fs;

import com.intellij.openapi.util.NotNullLazyValue;
import com.intellij.openapi.util.SystemInfo;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.util.text.Strings;
import com.intellij.util.containers.ContainerUtil;

import fleet.api.FileAddress;
import fleet.api.HostId;
import fleet.util.UID;

import java.nio.file.FileStore;
import java.nio.file.FileSystem;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.nio.file.WatchService;
import java.nio.file.attribute.UserPrincipalLookupService;
import java.nio.file.spi.FileSystemProvider;
import java.util.Collections;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class FSDNioFileSystem extends FileSystem {
  /**
   * Unix-style views are chosen when the compat flag is set or the platform is Unix; otherwise
   * Windows-style views are used.
   */
  private final NotNullLazyValue<Set<String>> supportedFileAttributeViews = NotNullLazyValue.lazy(() -> {
    if (NioFsApi.INSTANCE.getUseFsdFlagCompat() || SystemInfo.isUnix) {
      return ContainerUtil.set("basic", "posix", "unix");
    }
    else {
      return ContainerUtil.set("basic", "dos", "acl");
    }
  });

  public static final String SEPARATOR = "/";

  private final FileSystemProvider myProvider;
  /**
   * This is volatile so that a close on one thread is seen by isOpen on other threads.
   */
  private volatile boolean myOpen = true;

  public FSDNioFileSystem(@NotNull FileSystemProvider provider) {
    myProvider = provider;
  }

  @Override
  public String getSeparator() {
    return SEPARATOR;
  }

  @Override
  public boolean isReadOnly() {
    return false;
  }

  @Override
  public FileSystemProvider provider() {
    return myProvider;
  }

  @Override
  public boolean isOpen() {
    return myOpen;
  }

  @Override
  public Set<String> supportedFileAttributeViews() {
    return supportedFileAttributeViews.get();
  }

  @Override
  public @NotNull Path getPath(@NotNull String first, String... more) {
    String normalized = FleetRoutingFileSystemProvider.normalizePath(first);
    // Extra parts get a leading separator only when there are any, so with more ["b","c"] the
    // suffix is "/b/c", and with none it is "".
    String s = more.length == 0 ? "" : SEPARATOR + StringUtil.join(more, SEPARATOR);

    // If the joined string resolves to a file address, that address is used and the fsd parsing
    // below is skipped.
    var address = FleetBackendFileAddressKt.fromVirtualFilePath(FileAddress.Companion, normalized + s);

    if (address != null) {
      return new FsdNioPath(this, address);
    }

    // Otherwise parse "/fsd:<host id>:<relative path>"
    var value = Strings.trimStart(normalized + s, "/fsd:");
    // Only the first colon splits the value, so "/fsd:h1:a/b" gives host "h1" and path "a/b",
    // which becomes the segments "a" and "b". With no colon, the whole value is the host id and
    // the path is empty.
    var sepIndex = value.indexOf(":");
    String hostId = sepIndex != -1 ? value.substring(0, sepIndex) : value;
    String relativePath = sepIndex != -1 ? value.substring(sepIndex + 1) : "";
    return new FsdNioPath(this, new HostId(UID.Companion.fromString(hostId)), null, StringUtil.split(relativePath, SEPARATOR));
  }

  @Override
  public void close() {
    // Only the flag changes here; the provider is left untouched.
    myOpen = false;
  }

  @Override
  public Iterable<FileStore> getFileStores() {
    return Collections.emptyList();
  }

  @Override
  public WatchService newWatchService() {
    // Watching, principal lookup and pattern matching all throw instead of returning a partial
    // result.
    throw new UnsupportedOperationException();
  }

  @Override
  public UserPrincipalLookupService getUserPrincipalLookupService() {
    throw new UnsupportedOperationException();
  }

  @Override
  public PathMatcher getPathMatcher(String syntaxAndPattern) {
    throw new UnsupportedOperationException();
  }

  @Override
  public Iterable<Path> getRootDirectories() {
    // Like getFileStores, this returns an empty list rather than throwing.
    return Collections.emptyList();
  }
}
