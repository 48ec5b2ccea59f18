// Stands in for the JVM language plugin's project model service (the host's part): a module's runtime classpath is what
// the JDI debugger stand-in runs on: the class folders under the module's content roots (each the folder that a class
// file's package path starts from) and the `.jar` files there.
package host.jdi

import com.intellij.openapi.module.ModuleManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import fleet.backend.execution.JvmProjectModelService
import kotlinx.coroutines.channels.SendChannel
import java.io.DataInputStream
import java.io.File

class JdiJvmProjectModelService : JvmProjectModelService {
  override fun getModuleRuntimeClasspath(project: Project, module: String, includeTests: Boolean,
                                         messageChannel: SendChannel<String>): List<VirtualFile> {
    val roots = ModuleManager.getInstance(project).findModuleByName(module)?.contentRoots
                ?: return emptyList<VirtualFile>().also { messageChannel.trySend("No module $module in ${project.name}") }
    val files = roots.flatMap { File(it.path).walkTopDown().filter(File::isFile) }
    val classFolders = files.filter { it.name.endsWith(".class") }
      .mapNotNull { file -> file.path.removeSuffix("/${className(file)}.class").takeIf { it != file.path } }.distinct().sorted()
    val jars = files.filter { it.name.endsWith(".jar") }.map { it.path }.sorted()
    return (classFolders + jars).mapNotNull { LocalFileSystem.getInstance().refreshAndFindFileByIoFile(File(it)) }
  }

  /** The class's binary name (`a/b/C`): the name of the constant pool's class entry that `this_class` points to. */
  private fun className(file: File): String = DataInputStream(file.inputStream().buffered()).use { input ->
    input.skipBytes(8) // magic, minor and major version
    val names = HashMap<Int, String>()
    val classes = HashMap<Int, Int>()
    val count = input.readUnsignedShort()
    var index = 1
    while (index < count) {
      when (input.readUnsignedByte()) {
        1 -> names[index] = input.readUTF()
        7 -> classes[index] = input.readUnsignedShort()
        8, 16, 19, 20 -> input.skipBytes(2)
        15 -> input.skipBytes(3)
        5, 6 -> input.skipBytes(8).also { index++ } // a long or a double takes two entries
        else -> input.skipBytes(4)
      }
      index++
    }
    input.skipBytes(2) // access flags
    names.getValue(classes.getValue(input.readUnsignedShort()))
  }
}
