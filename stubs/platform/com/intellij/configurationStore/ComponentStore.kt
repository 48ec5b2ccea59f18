// Stands in for the IDE platform: the store of the persistent states: each state is a component element of its storage file under
// the config folder's options, with one option element per property of a plain type (text, number, flag).
package com.intellij.configurationStore

import com.intellij.openapi.application.PathManager
import com.intellij.openapi.components.PersistentStateComponent
import com.intellij.openapi.components.State
import com.intellij.openapi.diagnostic.Logger
import com.intellij.util.xmlb.XmlSerializerUtil
import org.w3c.dom.Element
import java.lang.reflect.ParameterizedType
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.util.concurrent.CopyOnWriteArrayList
import javax.xml.parsers.DocumentBuilderFactory
import javax.xml.transform.OutputKeys
import javax.xml.transform.TransformerFactory
import javax.xml.transform.dom.DOMSource
import javax.xml.transform.stream.StreamResult

object ComponentStore {
  private val components = CopyOnWriteArrayList<PersistentStateComponent<*>>()
  /**
   * Only properties of these types are stored; this stub leaves out lists, maps, enums and nested
   * beans, which the platform's XML serializer writes too.
   */
  private val plainTypes = setOf(String::class.java, Int::class.java, Long::class.java, Boolean::class.java, Double::class.java)

  private fun file(name: String): Path = Paths.get(PathManager.getConfigPath(), "options", name)

  private fun stateClass(component: PersistentStateComponent<*>): Class<*>? =
    generateSequence<Class<*>>(component.javaClass) { it.superclass }.flatMap { it.genericInterfaces.asSequence() }
      .filterIsInstance<ParameterizedType>().firstOrNull { it.rawType == PersistentStateComponent::class.java }
      ?.actualTypeArguments?.get(0) as? Class<*>

  /** Loads the stored state of a new component, or tells it that none is stored. */
  @Suppress("UNCHECKED_CAST")
  fun initialize(component: PersistentStateComponent<*>) {
    val annotation = component.javaClass.getAnnotation(State::class.java) ?: return
    components.add(component)
    val element = annotation.storages.map { file(it.value) }.filter { Files.exists(it) }.firstNotNullOfOrNull { read(it, annotation.name) }
    val stateClass = stateClass(component)
    if (element == null || stateClass == null) return component.noStateLoaded()
    val state = stateClass.getDeclaredConstructor().apply { isAccessible = true }.newInstance()
    val accessors = XmlSerializerUtil.accessors(stateClass)
    // Options are read as one flat list of name and value pairs, found at any depth, unlike the
    // platform, which reads collections and nested beans back into the state.
    val options = element.getElementsByTagName("option")
    for (i in 0 until options.length) {
      val option = options.item(i) as Element
      val setter = accessors[option.getAttribute("name")]?.second ?: continue
      val value = option.getAttribute("value")
      setter.invoke(state, when (setter.parameterTypes[0]) {
        Int::class.java -> value.toInt()
        Long::class.java -> value.toLong()
        Boolean::class.java -> value.toBoolean()
        Double::class.java -> value.toDouble()
        else -> value
      })
    }
    (component as PersistentStateComponent<Any>).loadState(state)
  }

  private fun read(file: Path, name: String): Element? {
    val components = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file.toFile()).getElementsByTagName("component")
    return (0 until components.length).map { components.item(it) as Element }.firstOrNull { it.getAttribute("name") == name }
  }

  /** Writes the state of every component to the first storage that is not deprecated. */
  fun save() {
    for (component in components) {
      val annotation = component.javaClass.getAnnotation(State::class.java)
      val storage = annotation.storages.firstOrNull { !it.deprecated } ?: continue
      val state = component.getState() ?: continue
      try {
        write(file(storage.value), annotation.name, state)
      }
      catch (e: Exception) {
        Logger.getInstance(ComponentStore::class.java).warn("Cannot save ${annotation.name}", e)
      }
    }
  }

  @Synchronized
  private fun write(file: Path, name: String, state: Any) {
    val builder = DocumentBuilderFactory.newInstance().newDocumentBuilder()
    val document = if (Files.exists(file)) builder.parse(file.toFile()) else builder.newDocument().apply { appendChild(createElement("application")) }
    val root = document.documentElement
    val old = (0 until root.childNodes.length).map { root.childNodes.item(it) }.filterIsInstance<Element>().firstOrNull { it.getAttribute("name") == name }
    old?.let { root.removeChild(it) }
    root.appendChild(document.createElement("component").apply {
      setAttribute("name", name)
      for ((property, accessor) in XmlSerializerUtil.accessors(state.javaClass).toSortedMap()) {
        if (accessor.first.returnType !in plainTypes) continue
        val value = accessor.first.invoke(state) ?: continue
        appendChild(document.createElement("option").apply {
          setAttribute("name", property)
          setAttribute("value", value.toString())
        })
      }
    })
    Files.createDirectories(file.parent)
    TransformerFactory.newInstance().newTransformer().apply { setOutputProperty(OutputKeys.INDENT, "yes") }
      .transform(DOMSource(document), StreamResult(file.toFile()))
  }
}
