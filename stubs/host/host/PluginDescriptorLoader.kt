// Stands in for the IDE platform's plugin loading (the host's part): reads every META-INF/plugin.xml on
// the class path into the application: services, listeners, extension points, extensions and starters.
// A registration whose class is missing is logged and skipped.
package host

import com.intellij.openapi.application.Application
import com.intellij.openapi.components.ComponentManager
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.extensions.impl.XmlExtensionAdapter
import com.intellij.util.xml.dom.XmlElement
import org.w3c.dom.Element
import javax.xml.parsers.DocumentBuilderFactory

class PluginDescriptorLoader(private val application: Application) {
  /** The starters by id (appStarter extensions): the class names. */
  val starters = mutableMapOf<String, String>()

  fun loadAll(classLoader: ClassLoader = javaClass.classLoader, descriptor: String = DESCRIPTOR) {
    for (url in classLoader.getResources(descriptor)) {
      LOG.info("Loading $url")
      url.openStream().use { load(toXmlElement(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(it).documentElement)) }
    }
  }

  fun load(plugin: XmlElement) {
    val pluginId = plugin.getChild("id")?.content?.trim()
    for (element in plugin.children) {
      // Only these four sections are read; other plugin.xml elements that the IDE's loader
      // handles, such as depends or actions, are ignored in this stub.
      when (element.name) {
        "extensionPoints" -> for (point in element.children) {
          val name = point.attributes["qualifiedName"] ?: "$pluginId.${point.attributes["name"]}"
          // Only beanClass is passed on, so an extension point declared with an interface
          // attribute, which the IDE also accepts, is registered here with no class.
          application.extensionArea.registerExtensionPoint(name, point.attributes["beanClass"])
        }
        "applicationListeners" -> for (listener in element.children) addListener(application.registrations, listener)
        "projectListeners" -> for (listener in element.children) addListener(application.projectRegistrations, listener)
        "extensions" -> {
          val namespace = element.attributes["defaultExtensionNs"] ?: element.attributes["xmlns"]
          for (extension in element.children) addExtension(namespace, extension)
        }
      }
    }
  }

  private fun addListener(registrations: ComponentManager.Registrations, listener: XmlElement) {
    val className = listener.attributes["class"] ?: return
    val topic = listener.attributes["topic"] ?: return
    if (exists(className)) registrations.addListener(topic, className)
  }

  private fun addExtension(namespace: String?, extension: XmlElement) {
    val attributes = extension.attributes
    if (namespace == "com.intellij") {
      when (extension.name) {
        "applicationService", "projectService" -> {
          val implementation = attributes["serviceImplementation"] ?: return
          if (!exists(implementation)) return
          val registrations = if (extension.name == "applicationService") application.registrations else application.projectRegistrations
          registrations.services[attributes["serviceInterface"] ?: implementation] = implementation
          return
        }
        "appStarter" -> {
          val implementation = attributes["implementation"] ?: return
          if (!exists(implementation)) return
          starters[attributes["id"] ?: implementation] = implementation
        }
      }
    }
    val className = XmlExtensionAdapter.implementationOf(extension)
    // The IDE registers extensions without loading their classes; this stub drops a registration
    // at load time when its class cannot be found.
    if (className != null && !exists(className)) return
    application.extensionArea.registerExtension(if (namespace == null) extension.name else "$namespace.${extension.name}", attributes)
  }

  private fun exists(className: String): Boolean = try {
    Class.forName(className, false, javaClass.classLoader)
    true
  }
  catch (e: Throwable) {
    LOG.warn("Skipped $className: the class is missing ($e)")
    false
  }

  private fun toXmlElement(element: Element): XmlElement {
    val attributes = (0 until element.attributes.length).associate { element.attributes.item(it).let { a -> a.nodeName to a.nodeValue } }
    val children = (0 until element.childNodes.length).map { element.childNodes.item(it) }.filterIsInstance<Element>().map { toXmlElement(it) }
    return XmlElement(element.tagName, attributes, children, element.textContent)
  }

  companion object {
    const val DESCRIPTOR = "META-INF/plugin.xml"
    private val LOG = Logger.getInstance(PluginDescriptorLoader::class.java)
  }
}
