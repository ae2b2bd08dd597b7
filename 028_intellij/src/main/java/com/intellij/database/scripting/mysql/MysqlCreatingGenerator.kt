/*
 * Generates MySQL-flavoured DDL scripts on top of BaseCreatingGenerator. Views, routines and
 * events get their own generators, and all other elements go to the base class. Several base hooks
 * are overridden to put MySQL clauses straight into table and column text: auto_increment, on
 * update, charset or collate, engine and comments. The separate table and column comment hooks are
 * left empty, because those comments are already written inline. The choice between charset and
 * collate rests on looking up the collation in the model's MysqlRoot.
 */
package com.intellij.database.scripting.mysql

import com.intellij.database.model.TrigTurn
import com.intellij.database.model.basic.BasicArgument
import com.intellij.database.model.basic.BasicElement
import com.intellij.database.model.basic.BasicIndex
import com.intellij.database.model.basic.BasicKey
import com.intellij.database.model.basic.BasicLikeColumn
import com.intellij.database.model.basic.BasicModel
import com.intellij.database.model.basic.BasicTable
import com.intellij.database.model.basic.BasicTableOrView
import com.intellij.database.model.basic.BasicTableOrViewColumn
import com.intellij.database.model.basic.BasicTrigger
import com.intellij.database.model.mysql.MysqlCollation
import com.intellij.database.model.mysql.MysqlEvent
import com.intellij.database.model.mysql.MysqlKey
import com.intellij.database.model.mysql.MysqlRoot
import com.intellij.database.model.mysql.MysqlRoutine
import com.intellij.database.model.mysql.MysqlTable
import com.intellij.database.model.mysql.MysqlTableColumn
import com.intellij.database.model.mysql.MysqlTrigger
import com.intellij.database.model.mysql.MysqlView
import com.intellij.database.model.properties.MysqlColumnKind
import com.intellij.database.model.properties.MysqlEventStatus
import com.intellij.database.scripting.BaseCreatingGenerator
import com.intellij.database.scripting.CompositeText
import com.intellij.database.scripting.HeaderFooter
import com.intellij.database.scripting.ScriptCategory
import com.intellij.database.scripting.ScriptLocus
import com.intellij.database.scripting.ScriptingContext

class MysqlCreatingGenerator(context: ScriptingContext, category: ScriptCategory) : BaseCreatingGenerator(context, category) {
  /**
   * Index elements are never qualified; every other element follows the base rule.
   */
  override fun canQualify(element: BasicElement) = 
    element !is BasicIndex && super.canQualify(element)

  /**
   * Picks keys of the column's table that can be written inside the column definition: a surrogate
   * name, accepted by canCreateInColumn, and exactly this one column. For example, a key on (id)
   * matches column id, but a key on (id, name) does not. A column without a likeTable yields an
   * empty set.
   */
  override fun getSingleColumnElements(column: BasicLikeColumn): Iterable<BasicElement> = 
    column.likeTable?.let { table ->
      table.children
        .filter(BasicKey::class.java)
        .filter { canCreateInColumn(it) && it.isNameSurrogate && it.colNames.size == 1 && it.colNames.first() == column.name }
    } ?: emptySet()

  override fun shouldCollectColumnElements() = locus == ScriptLocus.IN_TABLE

  /**
   * A primary key on a single auto_increment column may be generated inside the column definition
   * even when the base rule refuses it.
   */
  override fun canGenerateHere(locus: ScriptLocus, element: BasicElement?) =
    if (locus == ScriptLocus.IN_COLUMN && element is MysqlKey && element.isPrimary) {
      // The column is resolved only when the key names exactly one column; otherwise it is null.
      val column = element.colNames.takeIf { it.size == 1 }?.let { element.table?.columns?.get(it.first()) as? MysqlTableColumn}
      // Because && binds tighter than ||, this reads as (column != null && column.isAutoInc()) ||
      // super.canGenerateHere(...).
      column != null && column.isAutoInc() || super.canGenerateHere(locus, element)
    }
    else super.canGenerateHere(locus, element)
  

  
  /**
   * A null base specification stays null, and non-MySQL columns keep the base text. Otherwise the
   * clauses are appended in order: auto_increment, on update, then charset or collate.
   */
  override fun makeNormalColumnSpecification(column: BasicLikeColumn): String? {
    return super.makeNormalColumnSpecification(column)?.let {i ->
      if (column !is MysqlTableColumn) i else {
        val uc = if (column.isAutoInc()) " auto_increment" else ""
        var cset = ""
        var collate = ""
        if (column.onUpdate != null) {
          cset += " on update " + column.onUpdate
        }
        val colcol = column.collation
        // This is non-null only when the column's collation is the default for its charset. In
        // that case the charset alone is written, because it implies that collation; otherwise the
        // explicit collation is written.
        val defaultcharset = defaultCollationForCharset(context.model, colcol)
        if (defaultcharset != null) {
          cset += " charset " + naming.nameToScript(defaultcharset)
        }
        else {
          if (colcol != null) {
            collate += " collate " + naming.nameToScript(colcol)
          }
        }
        "$i$uc$cset$collate"
      }

    }
  }

  override fun generateElement(element: BasicElement) {
    when (element) {
      is MysqlView -> generateView(element)
      is MysqlRoutine -> generateRoutine(element)
      is MysqlEvent -> generateEvent(element)
      else -> super.generateElement(element)
    }
  }

  /**
   * Events with an interval become "every … [starts …] [ends …]", while one-time events become
   * "at" with their start, or ??? if none is known. The body is copied from the original source
   * text, or replaced by a SQL comment line when there is none.
   */
  private fun generateEvent(event: MysqlEvent) {
    coding {
      val def = event.definer
      // Each part of user@host is scripted separately by getScr and then joined back with @.
      val def1 = def?.split('@')?.joinToString("@") { getScr(it) }
      builder.phrase("create", def1?.let { "definer = $it" }, "event", currentScopeName(event), "on schedule")
      builder.indented {
        val ivl = event.interval
        if (ivl != null) {
          builder.phrase("every", ivl)
          event.starts?.let { builder.phrase("starts", it) }
          event.ends?.let { builder.phrase("ends", it) }
        }
        else {
          builder.phrase("at", event.starts ?: "???")
        }
        if (event.preserve == true) {
          builder.phrase("on completion preserve")
        }
        val status = when (event.status) {
          MysqlEventStatus.ENABLED -> "enable"
          MysqlEventStatus.DISABLED -> "disable"
          MysqlEventStatus.SLAVESIDE_DISABLED -> "disable on slave"
          else -> null
        }
        builder.phrase(status)
        event.comment?.let { builder.phrase("comment", getSqlString(it)) }
        builder.phrase("do")

        val originalSourceText = event.originalSourceText
        if (originalSourceText != null) {
          builder.append(originalSourceText, CompositeText.Kind.ORIGINAL_TEXT)
        }
        else {
          builder.append("-- no original text")
        }
      }
    }
  }

  private fun argDataType(arg : BasicArgument?) = if (arg == null) "/*none*/" else script(arg.dataType)
  /**
   * Each clause is added with a leading space, and substring(1) drops the first one. For example,
   * comment 'x' plus engine InnoDB gives "comment 'x' engine=InnoDB". A non-empty footer replaces
   * the base footer, and an empty one keeps the base HeaderFooter as it is.
   */
  override fun makeTableHeaderFooter(table: BasicTable): HeaderFooter {
    val hf = super.makeTableHeaderFooter(table)
    val footer = StringBuilder()
    if (table.comment != null) {
      footer.append(" comment " + getSqlString(table.comment!!))
    }

    if (table is MysqlTable) {
      if (table.engine != null) {
        footer.append(" engine=" + naming.nameToScript(table.engine!!))
      }
      val colcol = table.collation
      val defaultcharset = defaultCollationForCharset(context.model,  colcol)
      if (defaultcharset != null) {
        footer.append(" charset=" + naming.nameToScript(defaultcharset))
      }
      else {
        if (colcol != null) {
          footer.append(" collate=" + naming.nameToScript(colcol))
        }
      }
    }

    val footerstr = footer.toString()
    return if (footerstr.isEmpty()) hf else HeaderFooter(hf.header, footerstr.substring(1))
  }

  /**
   * Returns null when the name is null, the model root is not a MysqlRoot, or no MysqlCollation
   * has that name.
   */
  private fun findCollation(model: BasicModel?, name: String?) : MysqlCollation? {
    if (name == null) return null
    val root1 = model?.root as? MysqlRoot
    val collations = root1?.collations
    return collations?.get(name) as? MysqlCollation
  }

  private fun defaultCollationForCharset(model: BasicModel?, name: String?) : String? {
    val c = findCollation(model, name)
    if (c?.defaultForCharset == true) return c.charset else return null
  }

  /**
   * The generation expression is taken from column.default. Only GENERATED_STORED columns get "
   * stored".
   */
  override fun makeComputedColumnSpecification(column: BasicTableOrViewColumn): String? {
    if (column !is MysqlTableColumn) return super.makeComputedColumnSpecification(column)

    var s = ""+script(column.dataType)+" as ("+column.default+")"
    if (column.columnKind == MysqlColumnKind.GENERATED_STORED) {
      s += " stored"
    }

    return s
  }

  /**
   * The comment is appended inline here, which is why generateColumnComment does nothing.
   */
  override fun makeColumnDefinition(column: BasicLikeColumn): String? {
    var definition = super.makeColumnDefinition(column)
    val columnComment = column.comment
    if (columnComment != null) definition += " comment " + getSqlString(columnComment)
    return definition
  }

  /**
   * The base generator is told not to allow a primary-key reference that omits its columns.
   */
  override fun allowReferenceOnPrimaryKeyWithoutColumns() = false

  private fun generateRoutine(routine: MysqlRoutine) {
    // A routine counts as a function exactly when it has a return argument.
    val isFunction = routine.returnArgument != null
    // Return and result arguments are left out of the list. Procedure parameters are prefixed with
    // their direction name, and function parameters are not.
    val params1 = routine.arguments.filter { !it.argumentDirection.isReturnOrResult }.joinToString {
      (if (isFunction) "" else it.argumentDirection.name + " ") + "" + getScr(it.name) + " " + script(it.dataType)
    }
    val routineType = if (isFunction) "function" else "procedure"
    val returns = if (isFunction) " returns " + argDataType(routine.returnArgument) else ""
    val comment = if (routine.comment == null) "" else " comment " + getSqlString(routine.comment!!)

    coding {
      // The header is followed directly by the stored source text as the body.
      builder.append("create $routineType ${currentScopeName(routine)} ($params1)$returns$comment")
      builder.append(routine.sourceText?.content)
    }
  }

  override fun generateTrigger(trigger: BasicTrigger) {
    if (trigger !is MysqlTrigger) {
      return super.generateTrigger(trigger)
    }
    // Only the first event of the trigger is written.
    val event = trigger.events.first().name
    // Any turn other than BEFORE_ROW is written as after.
    val turn = if (trigger.turn == TrigTurn.BEFORE_ROW) "before" else "after"
    coding {
      builder.append(
        ("create trigger ${currentScopeName(trigger)}\n" +
         "             ${turn} $event on ${trigger.table?.let { currentScopeName(it) }}\n" +
         "             for each row")
      )
      builder.append(trigger.sourceText?.content)
    }
  }

  private fun generateView(view: MysqlView) {
    coding {
      // The view's stored source text follows "as" as its query.
      builder.append("create view ${currentScopeName(view)} as ")
      builder.append(view.sourceText?.content)
    }
  }

  /**
   * Table comments are already written in the footer by makeTableHeaderFooter.
   */
  override fun generateTableComment(table: BasicTableOrView) {
    // comments emitted for table in MysqlCreatingGenerator
  }
  /**
   * Column comments are already appended by makeColumnDefinition.
   */
  override fun generateColumnComment(column: BasicLikeColumn){
    // comments emitted for column in MysqlCreatingGenerator
  }

  
}
