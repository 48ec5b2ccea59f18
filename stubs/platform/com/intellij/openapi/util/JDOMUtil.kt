// Stands in for the IDE platform: helpers over org.jdom elements: emptiness, and reading and writing them as XML text.
package com.intellij.openapi.util

import org.jdom.Element
import java.io.StringReader
import java.io.StringWriter
import javax.xml.parsers.DocumentBuilderFactory
import javax.xml.transform.OutputKeys
import javax.xml.transform.TransformerFactory
import javax.xml.transform.dom.DOMSource
import javax.xml.transform.stream.StreamResult
import org.xml.sax.InputSource

object JDOMUtil {
  /** True when the element has no attributes, no children and no text. */
  @JvmStatic
  fun isEmpty(element: Element?): Boolean =
    element == null || (element.attributes.isEmpty() && element.children.isEmpty() && element.text.isBlank())

  @JvmStatic
  fun load(text: String): Element {
    val document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(InputSource(StringReader(text)))
    return convert(document.documentElement)
  }

  private fun convert(node: org.w3c.dom.Element): Element {
    val element = Element(node.tagName)
    for (i in 0 until node.attributes.length) node.attributes.item(i).let { element.setAttribute(it.nodeName, it.nodeValue) }
    val children = (0 until node.childNodes.length).map { node.childNodes.item(it) }
    children.filterIsInstance<org.w3c.dom.Element>().forEach { element.addContent(convert(it)) }
    // Only plain text nodes are kept, so the text of a CDATA section is dropped here, while the
    // platform's JDOMUtil keeps it.
    children.filter { it.nodeType == org.w3c.dom.Node.TEXT_NODE }.joinToString("") { it.nodeValue }.trim()
      .takeIf { it.isNotEmpty() }?.let { element.setText(it) }
    return element
  }

  @JvmStatic
  fun write(element: Element): String {
    val document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument()
    fun convert(from: Element): org.w3c.dom.Element = document.createElement(from.name).also { node ->
      from.attributes.forEach { (name, value) -> node.setAttribute(name, value) }
      if (from.text.isNotEmpty()) node.appendChild(document.createTextNode(from.text))
      from.children.forEach { node.appendChild(convert(it)) }
    }
    document.appendChild(convert(element))
    val writer = StringWriter()
    TransformerFactory.newInstance().newTransformer().apply {
      setOutputProperty(OutputKeys.INDENT, "yes")
      setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes")
    }.transform(DOMSource(document), StreamResult(writer))
    return writer.toString()
  }
}
