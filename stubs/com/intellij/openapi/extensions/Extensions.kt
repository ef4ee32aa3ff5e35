// Host stand-in: the IDE platform's extension points, filled from every META-INF/plugin.xml on the
// class path the way the IDE loads plug-in descriptors; each extension class is created once.
package com.intellij.openapi.extensions

import java.util.concurrent.ConcurrentHashMap
import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Element

/** One `<extensions>` entry: its qualified extension point name and its attributes. */
class ExtensionEntry(val pointName: String, val attributes: Map<String, String>)

object PluginDescriptors {
  @Volatile
  var entries: List<ExtensionEntry> = emptyList()
    private set

  private val instances = ConcurrentHashMap<String, Any>()

  fun load() {
    val loaded = mutableListOf<ExtensionEntry>()
    for (url in PluginDescriptors::class.java.classLoader.getResources("META-INF/plugin.xml")) {
      val root = url.openStream().use { DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(it) }.documentElement
      val sections = root.getElementsByTagName("extensions")
      for (i in 0 until sections.length) {
        val section = sections.item(i) as Element
        val namespace = section.getAttribute("defaultExtensionNs")
        val children = section.childNodes
        for (j in 0 until children.length) {
          val child = children.item(j) as? Element ?: continue
          val attributes = (0 until child.attributes.length).associate { child.attributes.item(it).let { a -> a.nodeName to a.nodeValue } }
          loaded += ExtensionEntry("$namespace.${child.tagName}", attributes)
        }
      }
    }
    entries = loaded
  }

  /** The entries of [pointName], once the application has started and loaded the descriptors. */
  fun entries(pointName: String): List<ExtensionEntry> {
    com.intellij.openapi.application.ApplicationManager.getApplication()
    return entries.filter { it.pointName == pointName }
  }

  fun instance(className: String): Any = instances.computeIfAbsent(className) {
    Class.forName(className).getDeclaredConstructor().apply { isAccessible = true }.newInstance()
  }
}

class ExtensionPointName<T : Any>(val name: String) {
  /**
   * Listed in class-path order; the order attribute, which the platform honours, is ignored.
   */
  @Suppress("UNCHECKED_CAST")
  val extensionList: List<T>
    get() = PluginDescriptors.entries(name).map { PluginDescriptors.instance(it.attributes.getValue("implementation")) as T }
}
