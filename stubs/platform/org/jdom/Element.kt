// Stands in for the IDE platform's org.jdom (its own JDOM 2 form): an XML element with attributes, child elements and text.
package org.jdom

class Element(val name: String) : Cloneable {
  private val attributeMap = LinkedHashMap<String, String>()
  private val childList = ArrayList<Element>()
  private var textContent = ""

  val attributes: Map<String, String> get() = attributeMap

  val children: List<Element> get() = childList

  val text: String get() = textContent

  var parentElement: Element? = null
    private set

  fun getChildren(name: String): List<Element> = childList.filter { it.name == name }

  fun getChild(name: String): Element? = childList.firstOrNull { it.name == name }

  fun getAttributeValue(name: String): String? = attributeMap[name]

  fun setAttribute(name: String, value: String): Element = apply { attributeMap[name] = value }

  fun removeAttribute(name: String): Boolean = attributeMap.remove(name) != null

  fun setText(text: String?): Element = apply { textContent = text.orEmpty() }

  fun addContent(child: Element): Element = apply {
    // Unlike JDOM, which throws an IllegalAddException when the child already has a parent, this
    // stub quietly detaches the child from its old parent first.
    child.parentElement?.removeContent(child)
    childList.add(child)
    child.parentElement = this
  }

  fun removeContent(child: Element): Boolean = childList.remove(child).also { if (it) child.parentElement = null }

  fun getChildText(name: String): String? = getChild(name)?.text

  public override fun clone(): Element = Element(name).also { copy ->
    copy.attributeMap.putAll(attributeMap)
    copy.textContent = textContent
    childList.forEach { copy.addContent(it.clone()) }
  }

  override fun toString() = "[Element: <$name/>]"
}
