// Host stand-in: the IDE platform's languages, their parser definitions, and the extensions
// registered per language in plug-in descriptors (or explicitly by the host).
package com.intellij.lang

import com.intellij.openapi.editor.Document
import com.intellij.openapi.extensions.PluginDescriptors
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiFile
import java.util.concurrent.ConcurrentHashMap

abstract class Language protected constructor(val id: String, open val displayName: String = id) {
  init {
    // A duplicate id silently replaces the earlier language here; the platform's constructor
    // throws instead.
    languages[id] = this
  }

  override fun toString(): String = "Language: $id"

  companion object {
    private val languages = ConcurrentHashMap<String, Language>()

    fun findLanguageByID(id: String): Language? = languages[id]
  }
}

/** Builds the PSI of files with [fileExtension]. */
interface ParserDefinition {
  val fileExtension: String

  fun createFile(project: Project, file: VirtualFile, document: Document): PsiFile

  companion object {
    private val definitions = ConcurrentHashMap<String, ParserDefinition>()

    fun register(definition: ParserDefinition) {
      definitions[definition.fileExtension] = definition
    }

    fun forExtension(extension: String): ParserDefinition? = definitions[extension]
  }
}

class LanguageExtension<T : Any>(private val name: String) {
  private val explicit = ConcurrentHashMap<String, T>()

  fun addExplicitExtension(language: Language, extension: T) {
    explicit[language.id] = extension
  }

  @Suppress("UNCHECKED_CAST")
  fun forLanguage(language: Language): T? {
    // Only the exact id is looked up; the platform also tries base languages.
    explicit[language.id]?.let { return it }
    val entry = PluginDescriptors.entries(name).firstOrNull { it.attributes["language"] == language.id } ?: return null
    return PluginDescriptors.instance(entry.attributes.getValue("implementationClass")) as T
  }
}
