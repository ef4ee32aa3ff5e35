// Host stand-in: the PSI of a small Kotlin subset (files, classes, functions with a parameter list,
// an optional return type and a block body, bracket groups, whitespace, comments and other tokens),
// built from a document's text and built again when the document changed since the last build.
package com.intellij.lang.kotlin

import com.intellij.lang.Language
import com.intellij.openapi.editor.Document
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.CommittablePsiFile
import com.intellij.psi.FileViewProvider
import com.intellij.psi.PsiComment
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiErrorElement
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiNameIdentifierOwner
import com.intellij.psi.PsiWhiteSpace

/** The PSI of one `*.kt` document; it follows the document's text on [commit] and on each read. */
class KtFile(override val project: Project, override val virtualFile: VirtualFile, private val document: Document)
  : CommittablePsiFile, FileViewProvider {
  private var builtStamp = -1L
  private var snapshot = KtSnapshot(this, "")
  private var topLevel: List<KtElement> = emptyList()

  @Synchronized
  override fun commit() {
    val stamp = document.modificationStamp
    if (stamp == builtStamp) return
    snapshot = KtSnapshot(this, document.text)
    topLevel = KtParser(snapshot).parseFile()
    topLevel.forEach { it.adoptedBy(this, topLevel) }
    builtStamp = stamp
  }

  /**
   * Reads rebuild the tree from the current text here; in the platform, PSI keeps the last
   * committed text until the document is committed.
   */
  private fun current(): KtSnapshot {
    commit()
    return snapshot
  }

  override val name: String get() = virtualFile.name
  override val language: Language get() = KotlinLanguage
  /**
   * Null here, where a platform file's parent is its directory.
   */
  override val parent: PsiElement? get() = null
  override val children: Array<PsiElement>
    get() {
      commit()
      return topLevel.toTypedArray()
    }
  override val prevSibling: PsiElement? get() = null
  override val nextSibling: PsiElement? get() = null
  override val textRange: TextRange get() = TextRange(0, current().text.length)
  override val text: String get() = current().text
  override val containingFile: PsiFile get() = this
  override val viewProvider: FileViewProvider get() = this
  override val contents: CharSequence get() = current().text
}

/** The text one build of a file's tree was made from. */
internal class KtSnapshot(val file: KtFile, val text: String)

abstract class KtElement internal constructor(internal val snapshot: KtSnapshot) : PsiElement {
  private var parentElement: PsiElement? = null
  internal var siblings: List<KtElement> = emptyList()
  internal open val childList: List<KtElement> get() = emptyList()

  internal fun adoptedBy(parent: PsiElement, siblings: List<KtElement>) {
    parentElement = parent
    this.siblings = siblings
  }

  override val project: Project get() = snapshot.file.project
  override val language: Language get() = KotlinLanguage
  override val parent: PsiElement? get() = parentElement
  override val children: Array<PsiElement> get() = childList.toTypedArray()
  override val prevSibling: PsiElement? get() = siblings.getOrNull(siblings.indexOf(this) - 1)
  override val nextSibling: PsiElement? get() = siblings.indexOf(this).let { if (it < 0) null else siblings.getOrNull(it + 1) }
  override val text: String get() = textRange.substring(snapshot.text)
  override val containingFile: PsiFile get() = snapshot.file
}

/** A leaf: one token, whitespace run or comment. */
open class KtToken internal constructor(snapshot: KtSnapshot, override val textRange: TextRange) : KtElement(snapshot)

class KtWhiteSpace internal constructor(snapshot: KtSnapshot, range: TextRange) : KtToken(snapshot, range), PsiWhiteSpace

class KtComment internal constructor(snapshot: KtSnapshot, range: TextRange) : KtToken(snapshot, range), PsiComment

/** Where a bracket does not close (empty, after the open group), or a closing bracket nothing opened. */
class KtErrorElement internal constructor(snapshot: KtSnapshot, range: TextRange, override val errorDescription: String)
  : KtToken(snapshot, range), PsiErrorElement

/** An element made of others; it spans its first to its last child. */
abstract class KtComposite internal constructor(snapshot: KtSnapshot) : KtElement(snapshot) {
  final override var childList: List<KtElement> = emptyList()
    private set

  internal fun adopt(children: List<KtElement>) {
    childList = children.toList()
    childList.forEach { it.adoptedBy(this, childList) }
  }

  override val textRange: TextRange get() = TextRange(childList.first().textRange.startOffset, childList.last().textRange.endOffset)
}

/** Brackets and what they hold: `( ... )` or `{ ... }`. */
open class KtGroup internal constructor(snapshot: KtSnapshot) : KtComposite(snapshot)

class KtParameterList internal constructor(snapshot: KtSnapshot) : KtGroup(snapshot)

class KtBlock internal constructor(snapshot: KtSnapshot) : KtGroup(snapshot)

class KtTypeReference internal constructor(snapshot: KtSnapshot) : KtComposite(snapshot)

abstract class KtDeclaration internal constructor(snapshot: KtSnapshot) : KtComposite(snapshot), PsiNameIdentifierOwner {
  /** `fun`, `class`, `interface` or `object`. */
  lateinit var keyword: KtToken
    internal set
  override var nameIdentifier: KtToken? = null
    internal set
  override val name: String? get() = nameIdentifier?.text
}

/** A function; its block body, when it has one, is a [KtBlock] child. */
class KtFunction internal constructor(snapshot: KtSnapshot) : KtDeclaration(snapshot) {
  var parameterList: KtParameterList? = null
    internal set
  var returnType: KtTypeReference? = null
    internal set
}

/** A class, interface or object; its body is a [KtBlock] child. */
class KtClass internal constructor(snapshot: KtSnapshot) : KtDeclaration(snapshot)

/** Builds the tree of one snapshot; brackets are matched, and text that fits no rule stays plain tokens. */
internal class KtParser(private val snapshot: KtSnapshot) {
  private val text = snapshot.text
  private val tokens = tokenize(text)
  private var pos = 0

  /** Closers of the groups being parsed, innermost last. */
  private val expectedClosers = ArrayDeque<Char>()

  fun parseFile(): List<KtElement> = parseSequence(closer = null)

  /** Parses until [closer] (left for the group), a closer an outer group expects, or the end. */
  private fun parseSequence(closer: Char?): List<KtElement> {
    val out = mutableListOf<KtElement>()
    while (pos < tokens.size) {
      val token = tokens[pos]
      val char = token.char
      when {
        char == ')' || char == '}' -> {
          if (char == closer || char in expectedClosers) break
          out += KtErrorElement(snapshot, token.range, "Unexpected '$char'")
          pos++
        }
        char == '(' || char == '{' -> parseGroup(KtGroup(snapshot), out)
        declarationKeywordAt(pos) != null -> parseDeclaration(out)
        else -> out += leaf(tokens[pos++])
      }
    }
    return out
  }

  /**
   * Parses the group opening at [pos] into [out]; a group that does not close is followed by an error
   * element, and its trailing blanks go after that. Returns whether it closed.
   */
  private fun parseGroup(group: KtGroup, out: MutableList<KtElement>): Boolean {
    val closer = if (tokens[pos].char == '(') ')' else '}'
    val children = mutableListOf<KtElement>(leaf(tokens[pos++]))
    expectedClosers.addLast(closer)
    children += parseSequence(closer)
    expectedClosers.removeLast()
    if (pos < tokens.size && tokens[pos].char == closer) {
      children += leaf(tokens[pos++])
      group.adopt(children)
      out += group
      return true
    }
    val trailing = children.takeLastWhile { it is KtWhiteSpace || it is KtComment }
    group.adopt(children.dropLast(trailing.size))
    out += group
    out += KtErrorElement(snapshot, TextRange(group.textRange.endOffset, group.textRange.endOffset), "'$closer' expected")
    out += trailing
    return false
  }

  /** A function or class, with the modifiers before its keyword. */
  private fun parseDeclaration(out: MutableList<KtElement>) {
    val keywordIndex = declarationKeywordAt(pos)!!
    val isFunction = tokens[keywordIndex].text == "fun"
    val declaration = if (isFunction) KtFunction(snapshot) else KtClass(snapshot)
    val children = mutableListOf<KtElement>()
    while (pos < keywordIndex) children += leaf(tokens[pos++])
    declaration.keyword = leaf(tokens[pos++])
    children += declaration.keyword
    if (isFunction) parseFunctionRest(declaration as KtFunction, children) else parseClassRest(declaration as KtClass, children)
    // Blanks after the last part belong to what follows.
    val trailing = children.takeLastWhile { it is KtWhiteSpace || it is KtComment }
    declaration.adopt(children.dropLast(trailing.size))
    out += declaration
    out += trailing
  }

  private fun parseFunctionRest(function: KtFunction, children: MutableList<KtElement>) {
    // Type parameters, a receiver and the name, up to the parameter list.
    while (true) {
      val next = nextSignificant(newlineAllowed = false) ?: break
      val token = tokens[next]
      if (token.kind != Kind.IDENTIFIER && token.char !in HEADER_CHARS) break
      consumeUpTo(next, children)
      if (token.kind == Kind.IDENTIFIER) function.nameIdentifier = children.last() as KtToken
    }
    if (nextSignificant(newlineAllowed = false)?.let { tokens[it].char } == '(') {
      consumeUpTo(nextSignificant(newlineAllowed = false)!! - 1, children)
      val parameters = KtParameterList(snapshot)
      function.parameterList = parameters
      if (!parseGroup(parameters, children)) return
    }
    if (nextSignificant(newlineAllowed = false)?.let { tokens[it].char } == ':') {
      consumeUpTo(nextSignificant(newlineAllowed = false)!!, children)
      val typeParts = mutableListOf<KtElement>()
      while (true) {
        val next = nextSignificant(newlineAllowed = false) ?: break
        val token = tokens[next]
        if (token.kind != Kind.IDENTIFIER && token.char !in TYPE_CHARS) break
        consumeUpTo(next, if (typeParts.isEmpty()) children else typeParts)
        if (typeParts.isEmpty()) typeParts += children.removeAt(children.lastIndex)
      }
      if (typeParts.isNotEmpty()) {
        function.returnType = KtTypeReference(snapshot).also { it.adopt(typeParts) }
        children += function.returnType!!
      }
    }
    parseBody(children)
  }

  private fun parseClassRest(klass: KtClass, children: MutableList<KtElement>) {
    nextSignificant(newlineAllowed = false)?.takeIf { tokens[it].kind == Kind.IDENTIFIER }?.let {
      consumeUpTo(it, children)
      klass.nameIdentifier = children.last() as KtToken
    }
    // A primary constructor and supertypes, up to the body.
    while (true) {
      val next = nextSignificant(newlineAllowed = false) ?: break
      val token = tokens[next]
      when {
        token.char == '(' -> {
          consumeUpTo(next - 1, children)
          if (!parseGroup(KtGroup(snapshot), children)) return
        }
        token.kind == Kind.IDENTIFIER && declarationKeywordAt(next) == null || token.char in HEADER_CHARS || token.char == ':' ->
          consumeUpTo(next, children)
        else -> break
      }
    }
    parseBody(children)
  }

  /** A block body, on this line or the next ones. */
  private fun parseBody(children: MutableList<KtElement>) {
    val next = nextSignificant(newlineAllowed = true) ?: return
    if (tokens[next].char != '{') return
    consumeUpTo(next - 1, children)
    parseGroup(KtBlock(snapshot), children)
  }

  /** Index of the next token that is neither whitespace nor a comment, or null at the end or past a line break when not allowed. */
  private fun nextSignificant(newlineAllowed: Boolean): Int? {
    var i = pos
    while (i < tokens.size && (tokens[i].kind == Kind.WHITESPACE || tokens[i].kind == Kind.COMMENT)) {
      if (!newlineAllowed && '\n' in tokens[i].text) return null
      i++
    }
    return i.takeIf { it < tokens.size }
  }

  /** Adds the tokens from [pos] through [last] to [into] as leaves. */
  private fun consumeUpTo(last: Int, into: MutableList<KtElement>) {
    while (pos <= last) into += leaf(tokens[pos++])
  }

  /** The index of the `fun`/`class` keyword when a declaration starts at [index] (with its modifiers), else null. */
  private fun declarationKeywordAt(index: Int): Int? {
    var i = index
    while (i < tokens.size) {
      val token = tokens[i]
      when {
        token.kind == Kind.IDENTIFIER && token.text in DECLARATION_KEYWORDS -> return i
        token.kind == Kind.IDENTIFIER && token.text in MODIFIERS -> i++
        i > index && token.kind == Kind.WHITESPACE -> i++
        else -> return null
      }
    }
    return null
  }

  private fun leaf(token: Token): KtToken = when (token.kind) {
    Kind.WHITESPACE -> KtWhiteSpace(snapshot, token.range)
    Kind.COMMENT -> KtComment(snapshot, token.range)
    else -> KtToken(snapshot, token.range)
  }

  private enum class Kind { WHITESPACE, COMMENT, IDENTIFIER, OTHER }

  private inner class Token(val kind: Kind, val range: TextRange) {
    val text: String get() = range.substring(this@KtParser.text)

    /** The character of a one-character token, else a NUL. */
    val char: Char get() = if (kind == Kind.OTHER && range.length == 1) this@KtParser.text[range.startOffset] else '\u0000'
  }

  private fun tokenize(text: String): List<Token> {
    val result = mutableListOf<Token>()
    var i = 0
    while (i < text.length) {
      val start = i
      val c = text[i]
      val kind: Kind
      when {
        c.isWhitespace() -> {
          while (i < text.length && text[i].isWhitespace()) i++
          kind = Kind.WHITESPACE
        }
        text.startsWith("//", i) -> {
          i = text.indexOf('\n', i).let { if (it < 0) text.length else it }
          kind = Kind.COMMENT
        }
        text.startsWith("/*", i) -> {
          i = text.indexOf("*/", i + 2).let { if (it < 0) text.length else it + 2 }
          kind = Kind.COMMENT
        }
        text.startsWith("\"\"\"", i) -> {
          i = text.indexOf("\"\"\"", i + 3).let { if (it < 0) text.length else it + 3 }
          kind = Kind.OTHER
        }
        c == '"' || c == '\'' -> {
          // A quoted literal ends at its unescaped quote or at the end of its line.
          i++
          while (i < text.length && text[i] != c && text[i] != '\n') i += if (text[i] == '\\') 2 else 1
          i = minOf(text.length, if (i < text.length && text[i] == c) i + 1 else i)
          kind = Kind.OTHER
        }
        c == '`' -> {
          i = text.indexOf('`', i + 1).let { if (it < 0) text.length else it + 1 }
          kind = Kind.IDENTIFIER
        }
        c.isLetter() || c == '_' -> {
          while (i < text.length && (text[i].isLetterOrDigit() || text[i] == '_')) i++
          kind = Kind.IDENTIFIER
        }
        c.isDigit() -> {
          while (i < text.length && (text[i].isLetterOrDigit() || text[i] == '_')) i++
          kind = Kind.OTHER
        }
        else -> {
          i++
          kind = Kind.OTHER
        }
      }
      result += Token(kind, TextRange(start, i))
    }
    return result
  }

  private companion object {
    /**
     * `object` also becomes a KtClass here, unlike Kotlin PSI's own object declaration, and `val`
     * or `var` properties stay plain tokens.
     */
    val DECLARATION_KEYWORDS = setOf("fun", "class", "interface", "object")
    val MODIFIERS = setOf(
      "public", "private", "internal", "protected", "open", "final", "abstract", "override", "suspend", "inline",
      "operator", "infix", "tailrec", "external", "data", "enum", "sealed", "inner", "value", "annotation",
    )
    const val HEADER_CHARS = ".<>,?"
    /**
     * A function-type return type such as `(Int) -> Int` gets no type reference here, unlike
     * Kotlin PSI.
     */
    const val TYPE_CHARS = ".<>,?*"
  }
}
