/*
 * Builds SQL scripts from database model objects. A caller picks the objects through one of the
 * makeScript overloads: a schema, several schemata, or explicit scriptable objects. The objects
 * are ordered by a string key and handed to a generator chosen by ScriptCategory. Every generator
 * receives the same ScriptingContext, which holds the current database and schema, the options,
 * the native definitions retriever and the statement list. getScript, getScriptText and
 * getScriptStatements read that list, and it persists across calls until clearScript empties it.
 */
package com.intellij.database.scripting

import com.intellij.database.model.ModelFun
import com.intellij.database.model.ObjectKind
import com.intellij.database.model.basic.BasicArrangedElement
import com.intellij.database.model.basic.BasicDatabase
import com.intellij.database.model.basic.BasicElement
import com.intellij.database.model.basic.BasicIdentifiedElement
import com.intellij.database.model.basic.BasicMajorObject
import com.intellij.database.model.basic.BasicModel
import com.intellij.database.model.basic.BasicNamedElement
import com.intellij.database.model.basic.BasicSchema
import com.intellij.database.model.basic.BasicSchemaObject
import com.intellij.database.model.basic.BasicScriptable
import java.util.TreeMap

abstract class AbstractScriptingService<M : BasicModel, D : BasicDatabase, S : BasicSchema?> protected constructor(val model: M, database: D) : ScriptingService {
  protected val context: ScriptingContext
  internal fun init() {}


  /**
   * Steps run in order because each reads the context built just before. The current schema is
   * derived from the given database. A subclass override of getNativeDefinitionsRetriever runs
   * here, during construction; the base version only reads the context field back into itself.
   */
  init {
    context = ScriptingContext(model)
    context.currentDatabase = database
    context.setCurrentSchema(ModelFun.getCurrentSchema(database))
    context.nativeDefinitionsRetriever = getNativeDefinitionsRetriever()
  }

  override var considerOrderHeuristic: Boolean = false

  override fun assumeCurrentDatabase(database: BasicDatabase) {
    context.currentDatabase = database
  }

  override fun getCurrentDatabase(): D? {
    // The cast to D is erased at runtime, so whatever database assumeCurrentDatabase stored is
    // returned as-is.
    @Suppress("UNCHECKED_CAST")
    return context.currentDatabase as D?
  }

  fun setCurrentDatabase(value: D?) {
    context.currentDatabase = value
  }

  override fun assumeCurrentSchema(schema: BasicSchema?) {
    context.setCurrentSchema(schema)
  }

  override fun getCurrentSchema(): S? {
    @Suppress("UNCHECKED_CAST")
    return context.currentSchema as S?
  }

  fun setCurrentSchema(value: S?) {
    context.setCurrentSchema(value)
  }

  private val currentSchemaName: String?
    get() {
      val schema = context.currentSchema
      return if (schema != null) schema.getRealName() else null
    }

  override fun getNativeDefinitionsRetriever(): Function1<List<BasicElement>, Map<BasicElement, Array<String>>>? {
    return context.nativeDefinitionsRetriever
  }

  override fun setNativeDefinitionsRetriever(nativeDefinitionsRetriever: Function1<List<BasicElement>, Map<BasicElement, Array<String>>>?) {
    context.nativeDefinitionsRetriever = nativeDefinitionsRetriever
  }

  /**
   * An explicit schema wins over the current one, and it also becomes the current schema for the
   * generator and for later calls. If both are null, nothing is generated and no generator is
   * created. Auto-created objects are left out by getScriptableMajorObjects.
   */
  override fun makeScript(category: ScriptCategory, schema: BasicSchema?) {
    val s = schema ?: getCurrentSchema()
    if (s == null) return
    val elements = ArrayList<BasicMajorObject>()
    if (schema != null)
      setCurrentSchema(schema as S)
    for (o in getScriptableMajorObjects(s)) {
      elements.add(o)
    }
    sortAndGenerate(category, elements)
  }

  /**
   * A one-element list is delegated so that its schema becomes current. Otherwise the current
   * schema is left untouched. An empty list still creates a generator and runs it with no
   * elements.
   */
  override fun makeScript(category: ScriptCategory, schemata: List<BasicSchema>) {
    val elements = ArrayList<BasicMajorObject>()
    if (schemata.size == 1) {
      makeScript(category, schemata.first())
      return
    }
    for (s in schemata) {
      for (o in getScriptableMajorObjects(s)) {
        elements.add(o)
      }
    }
    sortAndGenerate(category, elements)
  }

  override fun makeScript(category: ScriptCategory, objects: Collection<BasicScriptable>, recursive: Boolean) {
    val elements = ArrayList<BasicScriptable>(objects)
    // The current schema changes only when every object reports the same non-null schema.
    val singleSchema = checkForSingleSchema(objects)
    if (singleSchema != null)
      setCurrentSchema(singleSchema as S)
    sortAndGenerate(category, elements)
  }

  /**
   * Returns null for an empty collection, for any object without a schema, or for mixed schemata.
   * For example, objects in [s1, s1] give s1, while [s1, s2] gives null once the second object is
   * seen. Schemata are compared with equals.
   */
  private fun checkForSingleSchema(objects: Collection<BasicScriptable>): S? {
    if (objects.isEmpty())
      return null
    var schema: BasicSchema? = null
    for (o in objects) {
      val s = o.getSchema() ?: return null
      if (schema == null)
        schema = s
      if (schema != s)
        return null
    }
    return schema as S
  }

  protected open fun getScriptableMajorObjects(o: BasicSchema): Iterable<BasicMajorObject> {
    // Takes the schema's direct children that are major objects, dropping those flagged as
    // auto-created.
    val majorObjects = o.getDasChildren(null).filter(BasicMajorObject::class.java).filter { !it.isAutoCreated }
    return majorObjects
  }

  protected open fun getScriptableChildren(o: BasicSchemaObject): Iterable<BasicSchemaObject> {
    return o.getDasChildren(null).filter(BasicSchemaObject::class.java)
  }

  /**
   * The preliminary order decides the final order, because the topological pass returns its input
   * unchanged.
   */
  protected fun sortAndGenerate(category: ScriptCategory, unsortedObjects: Iterable<BasicScriptable>) {
    val preliminarySortedObjects = sortPreliminary(unsortedObjects)
    val topoSortedObjects = sortTopologically(preliminarySortedObjects)
    val generator = createGenerator(category)
    generator.setElementsToGenerate(topoSortedObjects)
    generator.generate()
  }

  protected open fun createGenerator(category: ScriptCategory): AbstractCodeGenerator {
    // Categories not listed here fall back to StupidGenerator, which emits only placeholder
    // comments.
    return when (category) {
      ScriptCategory.CREATE_DEFINITION, ScriptCategory.CREATE_COMPLETE -> createCreatingGenerator(category)
      ScriptCategory.NATIVE_DEFINITION -> createNativeDefinitionsGenerator(category)
      ScriptCategory.ENABLE_CONSTRAINTS, ScriptCategory.DISABLE_CONSTRAINTS -> createEnableDisableGenerator(category)
      ScriptCategory.REFRESH -> createRefreshingGenerator(category)
      ScriptCategory.EXECUTE -> createExecuteGenerator(category)
      ScriptCategory.DROP_COMPLETE -> createDropGenerator(category)
      else -> StupidGenerator(context, category)
    }
  }

  protected open fun createCreatingGenerator(category: ScriptCategory): AbstractCodeGenerator {
    return BaseCreatingGenerator(context, category)
  }

  protected open fun createNativeDefinitionsGenerator(category: ScriptCategory): AbstractCodeGenerator {
    return BaseNativeDefinitionsGenerator(context, category)
  }

  protected open fun createEnableDisableGenerator(category: ScriptCategory): AbstractCodeGenerator {
    return BaseEnableDisableGenerator(context, category)
  }

  protected open fun createRefreshingGenerator(category: ScriptCategory): AbstractCodeGenerator {
    return BaseRefreshMatViewGenerator(context, category)
  }

  protected open fun createExecuteGenerator(category: ScriptCategory): AbstractCodeGenerator {
    return StupidGenerator(context, category)
  }

  protected open fun createDropGenerator(category: ScriptCategory): AbstractCodeGenerator {
    return BaseDropGenerator(context, category)
  }

  /**
   * The TreeMap yields elements in ascending string order of their keys. Two elements with equal
   * keys collide, and only the later one survives. For example, inputs keyed "b", "a", "b" produce
   * two elements: the "a" element, then the second "b".
   */
  protected fun sortPreliminary(objects: Iterable<BasicElement>): Collection<BasicElement> {
    val sortingTree = TreeMap<String, BasicElement>()
    for (o in objects) {
      val order = getPreliminaryOrder(o)
      sortingTree.put(order, o)
    }
    return sortingTree.values
  }

  /**
   * The key is built from the element outward through its parents and stops at the first major
   * object, inclusive. Parts are prepended, so the outermost part comes first. For example, a
   * column of a table gives "<table part>.<column part>"; the schema above the table is not
   * included.
   */
  open fun getPreliminaryOrder(element: BasicElement): String {
    val b = StringBuilder(60)
    var currentElement: BasicElement? = element
    while (currentElement != null) {
      if (!b.isEmpty()) b.insert(0, '.')
      b.insert(0, getPreliminaryOrderPart(currentElement))
      if (currentElement is BasicMajorObject)
      //We now consider everything to the left of major object irrelevant
        break
      currentElement = currentElement.parent
    }
    return b.toString()
  }

  open fun getPreliminaryOrderPart(element: BasicElement): String {
    val kindOrder = orderString(element.kind)
    // The first matching branch wins. An element that is both arranged and named is therefore
    // ordered by position, as "#" plus the fixed-width position, rather than by name. Identified
    // elements sort by object id first, then by name.
    val elementOrder = when (element) {
      is BasicArrangedElement -> "#" + toFixedOrderString(element.position)
      is BasicIdentifiedElement -> toOrderString(element.objectId) + "_" + element.realName
      is BasicNamedElement -> "?_" + (element.realName ?: "???")
      else -> "?????"
    }
    return kindOrder + "_" + elementOrder
  }

  private fun sortTopologically(objects: Collection<BasicElement>): Collection<BasicElement> {
    // no topological ordering is applied; the preliminary order is kept
    return objects
  }

  override fun getScriptStatements(): Array<String> {
    // Each statement is converted separately, in list order, without delimiters.
    return Array(statements.size, { i -> statements.get(i).getText().toString() })
  }

  override fun getScriptText(): String {
    return getScript().getText().toString()
  }

  override fun getScript(): CompositeText {
    // The capacity is the total statement length plus 8 characters per statement to cover the
    // delimiter and blank lines. For example, statements of 20 and 30 characters give 20 + 30 + 2
    // × 8 = 66.
    val capacity = statements.sumBy { it.getText().length } + statements.size * 8
    val b = CodeTextBuilder(capacity)
    for (stmt in statements) {
      for (f in stmt.getFragments()) {
        b.append(f)
      }
      // The delimiter is added only if the statement does not already end with it, ignoring
      // whitespace. This avoids doubling the delimiter after generators that emit it themselves.
      val hasDelimiter = b.endsWithIgnoreSpace(getStatementDelimiterStr())
      if (!hasDelimiter) {
        // When the delimiter owns a line, a line break is ensured before it.
        if (getStatementDelimiterOwnsLine())
          b.ensureEoln(CompositeText.Kind.SQL_DELIMITER)
        b.append(getStatementDelimiterStr(), CompositeText.Kind.SQL_DELIMITER)
      }
      // A blank line follows every statement, whether or not a delimiter was added.
      b.ensureBlankLine(CompositeText.Kind.SQL_DELIMITER)
    }
    return b
  }

  private fun getStatementDelimiter(stmt: CompositeText): String {
    val fragment = stmt.getFragments().lastOrNull()
    return if (fragment == null || fragment!!.getKind() != CompositeText.Kind.SQL_DELIMITER) getStatementDelimiterStr() + "\n\n" else "\n\n"
  }

  final override fun clearScript() {
    statements.clear()
  }

  /**
   * This is the context's own list, so clearing it also clears what later generators see.
   */
  protected val statements: MutableList<CompositeText>
    get() = context.script

  protected val generated: MutableSet<BasicElement>
    get() = context.generated

  /**
   * getScript compares against this string and appends it, so an override changes both the check
   * and the appended delimiter.
   */
  open fun getStatementDelimiterStr(): String {
    return ";"
  }

  /**
   * When true, getScript places the delimiter on a line of its own after each statement that lacks
   * one.
   */
  open fun getStatementDelimiterOwnsLine(): Boolean {
    return false
  }

  override fun getOptions(): ScriptingOptions {
    return context.options
  }

  override fun setOptions(newOptions: ScriptingOptions) {
    context.options = newOptions
  }

  override fun toString(): String {
    // A non-empty service renders its whole script text, which can be long.
    return if (statements.isEmpty())
      "ScriptingService for ${model.rdbms}. Empty."
    else
      "ScriptingService for ${model.rdbms}\nGenerated ${statements.size} statements:\n${getScriptText()}"
  }

  protected open fun createRefactoringGenerator(migrated: Map<BasicElement, BasicElement>): RefactoringGenerator {
    return RefactoringGenerator(context, migrated)
  }

  override fun makeRefactoringScript(elementPairsToProcess: Iterable<Pair<BasicElement, BasicElement>>, schema: BasicSchema?) {
    // toMap keeps the last pair for a repeated first element. Only the map keys are ordered and
    // passed to the generator, and keys with equal preliminary order collapse as in
    // sortPreliminary.
    val generator = createRefactoringGenerator(elementPairsToProcess.toMap())
    val preliminarySortedObjects = sortPreliminary(generator.migrated.keys)
    val topoSortedObjects = sortTopologically(preliminarySortedObjects)
    generator.setElementsToGenerate(topoSortedObjects)
    generator.generate()
  }


  /**
   * Appends a comment naming the unsupported category once, when constructed. It then appends one
   * comment per element, using the element's toString.
   */
  protected inner class StupidGenerator(context: ScriptingContext, category: ScriptCategory) : AbstractCodeGenerator(context, category) {
    init {
      coding {
        builder.append("-- We don't know how to generate ${category.name} :(")
      }
    }

    override fun generateElement(element: BasicElement) {
      coding {
        builder.append("-- $element")
      }
    }
  }

  /**
   * Uses the CREATE_DEFINITION category. For each element it appends a comment pairing the element
   * with its counterpart in migrated, which reads null when the element has no entry.
   */
  open inner class RefactoringGenerator(context: ScriptingContext, val migrated: Map<BasicElement, BasicElement>) : AbstractCodeGenerator(context, ScriptCategory.CREATE_DEFINITION) {
    override fun generateElement(element: BasicElement) {
      coding {
        builder.append("-- $element -> ${migrated[element]}")
      }
    }
  }

  interface Provider {
    /**
     * The database may be null, unlike the constructor parameter of the service itself.
     */
    fun create(model: BasicModel, database: BasicDatabase?): AbstractScriptingService<*, *, *>

    abstract
    fun scriptingVersion(kind: ObjectKind): Int

    abstract
    fun isSupported(category: ScriptCategory, kind: ObjectKind, context: Iterable<ObjectKind>): Boolean
  }
}
