/*
 * Generates Postgres create scripts for routines and views. It also keeps indexes from being
 * qualified, as canQualify shows. createProducer sends routines to PgBaseCreateFunction, and
 * generateSourceAwareUsingSources sends views to generateView. All other elements go to the base
 * generator. The function body is wrapped in a dollar-quote delimiter chosen by
 * thinkOutFunDelimiter. Subclasses must supply getVolatilityKind and may extend appendViewOptions
 * and appendRoutineAttributes to add dialect-specific clauses.
 */
package com.intellij.database.scripting.postgres

import com.intellij.database.model.basic.BasicElement
import com.intellij.database.model.basic.BasicIndex
import com.intellij.database.model.basic.BasicSourceAware
import com.intellij.database.model.postgresbase.PostgresBaseRoutine
import com.intellij.database.model.postgresbase.PostgresBaseView
import com.intellij.database.scripting.BaseCreatingGenerator
import com.intellij.database.scripting.CompositeText
import com.intellij.database.scripting.ScriptingContext
import com.intellij.database.scripting.ScriptingTask

abstract class PostgresBaseCreatingGenerator(context: ScriptingContext, task: ScriptingTask) : BaseCreatingGenerator(context, task) {

  /** picks a dollar-quote delimiter that does not occur in the text */
  internal fun thinkOutFunDelimiter(text: CharSequence): String {
    // Candidates are tried in order: $$, then $fun$, then $function$. For example, a body
    // containing $$ but not $fun$ gets $fun$. If all three occur, $function$ is still returned.
    var d = "$" + "$"
    if (text.contains(d)) {
      d = "$" + "fun" + "$"
    }
    if (text.contains(d)) {
      d = "$" + "function" + "$"
    }
    return d
  }

  /**
   * Indexes are never qualified, whatever the base class decides.
   */
  override fun canQualify(element: BasicElement) = element !is BasicIndex && super.canQualify(element)

  override fun createProducer(element: BasicElement) : CreateProducer<*> {
    return when (element) {
      is PostgresBaseRoutine -> PgBaseCreateFunction(element)
      else -> super.createProducer(element)
    }
  }

  override fun generateSourceAwareUsingSources(element: BasicSourceAware) {
    when (element) {
      is PostgresBaseView -> generateView(element)
      else -> super.generateSourceAwareUsingSources(element)
    }
  }

  private inner class PgBaseCreateFunction(element: PostgresBaseRoutine) : CreateProducer<PostgresBaseRoutine>(element) {
    override fun produce() {
      val name = currentScopeName(element)
      // A routine without an argument definition is written with empty parentheses, for example
      // name().
      val t1:String = element.argumentsDefinition ?: ""
      val ad: String = t1
      val rd: String? = element.resultsDefinition
      val l: String? = element.languageName
      val text: CharSequence? = element.originalSourceText
      coding {
        // Clauses follow a fixed order: create-or-replace header, returns, language, attributes,
        // then the body.
        builder.phrase(element.kind.createOrReplace(), "function", "$name($ad)")
        if (rd != null) builder.phrase("returns", rd)
        if (l != null) builder.phrase("language", l)
        appendRoutineAttributes(element)
        // The body goes between two copies of the same delimiter; without source text an error
        // comment is written in its place.
        if (text != null) {
          val d = thinkOutFunDelimiter(text)
          builder.phrase("as", d)
          builder.append(text)
          builder.append(d)
        }
        else builder.appendErrorComment("missing source code for " + name)
      }
    }
  }

  private fun generateView(view: PostgresBaseView) {
    val name = currentScopeName(view)
    // Only the ORIGINAL_TEXT fragment of the view source is used as the query after "as".
    val sourceText: CompositeText.Fragment? = view.sourceText?.first(CompositeText.Kind.ORIGINAL_TEXT)
    coding {
      builder.phrase(view.kind.createOrReplace(), "view", name, "as")
      if (sourceText != null) builder.append(sourceText)
      else builder.appendErrorComment("missing source code for " + name)
      // View options are appended after the query text, or after the error comment when the source
      // is missing.
      appendViewOptions(view)
    }
  }

  protected open fun appendViewOptions(view: PostgresBaseView) {
  }

  /**
   * The volatility keyword, if any, is written at one extra indentation level.
   */
  protected open fun appendRoutineAttributes(f: PostgresBaseRoutine) {
    val vKind = getVolatilityKind(f)
    if (vKind != null) {
      val indented = builder
      indented.indent()
      try {
        builder.append(vKind)
      }
      finally {
        // Unindenting in finally restores the indentation even if appending throws, so later
        // output keeps its level.
        indented.unindent()
      }
    }
  }

  /**
   * Returning null leaves out the volatility clause.
   */
  protected abstract fun getVolatilityKind(f: PostgresBaseRoutine): String?

}
