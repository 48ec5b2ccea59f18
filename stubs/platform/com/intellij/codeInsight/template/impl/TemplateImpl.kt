// Stands in for the IDE platform: a live template parsed from its text: each `$NAME$` is a segment (`$$` is a dollar sign);
// the expressions of its variables are nodes parsed by MacroParser: a quoted constant, a variable name, or a macro call.
package com.intellij.codeInsight.template.impl

import com.intellij.codeInsight.lookup.LookupElement
import com.intellij.codeInsight.template.Expression
import com.intellij.codeInsight.template.ExpressionContext
import com.intellij.codeInsight.template.Macro
import com.intellij.codeInsight.template.Result
import com.intellij.codeInsight.template.Template
import com.intellij.codeInsight.template.TextResult
import com.intellij.openapi.extensions.ExtensionPointName

class TemplateImpl(val key: String, override val string: String, val groupName: String) : Template() {
  private val segments = mutableListOf<Pair<String, Int>>()
  override val variables = mutableListOf<Variable>()

  init {
    val text = StringBuilder()
    var i = 0
    while (i < string.length) {
      val close = if (string[i] == '$') string.indexOf('$', i + 1) else -1
      when {
        close == i + 1 -> text.append('$').also { i += 2 }
        close > i && string.substring(i + 1, close).all { it.isLetterOrDigit() || it == '_' } -> {
          segments.add(string.substring(i + 1, close) to text.length)
          i = close + 1
        }
        else -> text.append(string[i++])
      }
    }
  }

  override val segmentsCount: Int get() = segments.size
  override fun getSegmentName(index: Int): String = segments[index].first
  override fun getSegmentOffset(index: Int): Int = segments[index].second

  fun addVariable(name: String, expression: String, defaultValue: String, isAlwaysStopAt: Boolean): Variable =
    Variable(name, expression, defaultValue, isAlwaysStopAt).also { variables.add(it) }
}

class Variable(val name: String, val expressionString: String, val defaultValueString: String, val isAlwaysStopAt: Boolean) {
  val expression: Expression by lazy { MacroParser.parse(expressionString) }

  /** A variable whose value is computed from others is not a place to start editing at. */
  fun skipOnStart(): Boolean = expressionString.isNotEmpty() && !isAlwaysStopAt
}

class ConstantNode(val value: String) : Expression() {
  override fun calculateResult(context: ExpressionContext): Result = TextResult(value)
}

class VariableNode(val name: String, val initialValue: Expression?) : Expression() {
  override fun calculateResult(context: ExpressionContext): Result? =
    context.getVariableValue(name) ?: initialValue?.calculateResult(context)
}

class MacroCallNode(val macro: Macro?, val macroName: String) : Expression() {
  val parameters = mutableListOf<Expression>()

  fun addParameter(node: Expression) = parameters.add(node)

  override fun calculateResult(context: ExpressionContext): Result? = macro?.calculateResult(parameters.toTypedArray(), context)

  companion object {
    val EP_NAME = ExtensionPointName.create<Macro>("com.intellij.liveTemplateMacro")
  }
}

object MacroParser {
  /** Parses an expression; an empty or unreadable one is an empty constant. */
  @JvmStatic
  fun parse(expression: String): Expression {
    val parser = Parser(expression)
    return runCatching { parser.node().takeIf { parser.atEnd() } }.getOrNull() ?: ConstantNode("")
  }

  private class Parser(private val text: String) {
    private var at = 0

    fun atEnd(): Boolean = skip().let { at >= text.length }

    private fun skip() {
      while (at < text.length && text[at].isWhitespace()) at++
    }

    fun node(): Expression {
      skip()
      if (text[at] == '"') {
        val close = text.indexOf('"', at + 1).also { require(it > 0) }
        return ConstantNode(text.substring(at + 1, close)).also { at = close + 1 }
      }
      val start = at
      while (at < text.length && (text[at].isLetterOrDigit() || text[at] == '_')) at++
      require(at > start)
      val name = text.substring(start, at)
      skip()
      if (at >= text.length || text[at] != '(') return VariableNode(name, null)
      at++
      val call = MacroCallNode(MacroCallNode.EP_NAME.extensionList.firstOrNull { it.name == name }, name)
      skip()
      if (text[at] == ')') return call.also { at++ }
      while (true) {
        call.addParameter(node())
        skip()
        when (text[at++]) {
          ')' -> return call
          ',' -> continue
          else -> throw IllegalArgumentException(text)
        }
      }
    }
  }
}

/** A lookup item that inserts a live template. */
class LiveTemplateLookupElementImpl(val template: TemplateImpl) : LookupElement() {
  override fun getLookupString(): String = template.key
}
