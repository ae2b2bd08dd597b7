/*
 * Connects an SQL language dialect to the database dialect registered for its Dbms, and gives the
 * default behaviour that concrete dialects override. The defaults cover type categorisation, the
 * reserved entities nextval, currval and dual, identifier checks and quoting, search-path and
 * import patterns, and the inference of an SqlType for a resolved reference. The constructor looks
 * up the DbmsBean once, and most database-level answers (casing, quoting, meta model, icon) go
 * through getDatabaseDialect. Default types and the built-in type map are built lazily on first
 * use, so subclass hooks such as addTypes run only after construction has finished. Many methods
 * are plain hooks that return true, false, null, empty or their input unchanged until a subclass
 * overrides them.
 */
package com.intellij.sql.dialects;

import com.intellij.codeInsight.completion.PrefixMatcher;
import com.intellij.codeInsight.editorActions.enter.EnterHandlerDelegate;
import com.intellij.codeInspection.InspectionManager;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.database.Dbms;
import com.intellij.database.dataSource.LocalDataSource;
import com.intellij.database.dialects.DatabaseDialectEx;
import com.intellij.database.model.CasingProvider;
import com.intellij.database.model.DasColumn;
import com.intellij.database.model.DasModel;
import com.intellij.database.model.DasNamespace;
import com.intellij.database.model.DasObject;
import com.intellij.database.model.DasRoutine;
import com.intellij.database.model.DasSynonym;
import com.intellij.database.model.DasTypedObject;
import com.intellij.database.model.DasUserDefinedType;
import com.intellij.database.model.DataType;
import com.intellij.database.model.ObjectKind;
import com.intellij.database.model.ObjectName;
import com.intellij.database.model.PsiObject;
import com.intellij.database.model.PsiTable;
import com.intellij.database.model.basic.BasicNamespace;
import com.intellij.database.model.properties.DataTypeFactory;
import com.intellij.database.psi.DbCustomType;
import com.intellij.database.psi.DbDataSource;
import com.intellij.database.util.Case;
import com.intellij.database.util.Casing;
import com.intellij.database.util.DasUtil;
import com.intellij.database.util.DbImplUtil;
import com.intellij.database.util.ObjectPath;
import com.intellij.database.util.SearchPath;
import com.intellij.lang.ASTNode;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.AtomicNotNullLazyValue;
import com.intellij.openapi.util.Comparing;
import com.intellij.openapi.util.Conditions;
import com.intellij.openapi.util.NotNullLazyValue;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.pom.PomTargetPsiElement;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.intellij.psi.ResolveState;
import com.intellij.psi.codeStyle.CodeStyleSettingsManager;
import com.intellij.psi.scope.PsiScopeProcessor;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.TokenSet;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.psi.util.PsiUtilCore;
import com.intellij.sql.SqlMessages;
import com.intellij.sql.dialects.functions.SqlFunctionDefinition;
import com.intellij.sql.editor.QuoteIdentifierQuickFix;
import com.intellij.sql.formatter.settings.SqlCodeStyleSettings;
import com.intellij.sql.psi.SqlCommonTokens;
import com.intellij.sql.psi.SqlCompositeElementTypes;
import com.intellij.sql.psi.SqlCreateTypeStatement;
import com.intellij.sql.psi.SqlDbElementType;
import com.intellij.sql.psi.SqlDefinition;
import com.intellij.sql.psi.SqlDmlInstruction;
import com.intellij.sql.psi.SqlElement;
import com.intellij.sql.psi.SqlExpression;
import com.intellij.sql.psi.SqlExpressionList;
import com.intellij.sql.psi.SqlFile;
import com.intellij.sql.psi.SqlFromClause;
import com.intellij.sql.psi.SqlFunctionCallExpression;
import com.intellij.sql.psi.SqlIdentifier;
import com.intellij.sql.psi.SqlKeywordTokenType;
import com.intellij.sql.psi.SqlParenthesizedExpression;
import com.intellij.sql.psi.SqlPrimitiveType;
import com.intellij.sql.psi.SqlQueryExpression;
import com.intellij.sql.psi.SqlReferenceExpression;
import com.intellij.sql.psi.SqlSelectClause;
import com.intellij.sql.psi.SqlSelectIntoClause;
import com.intellij.sql.psi.SqlSelectStatement;
import com.intellij.sql.psi.SqlStatement;
import com.intellij.sql.psi.SqlTableExpression;
import com.intellij.sql.psi.SqlTableType;
import com.intellij.sql.psi.SqlType;
import com.intellij.sql.psi.SqlTypedDefinition;
import com.intellij.sql.psi.SqlUseDatabaseStatement;
import com.intellij.sql.psi.impl.SqlBlockStatementImpl;
import com.intellij.sql.psi.impl.SqlColumnDefinitionImpl;
import com.intellij.sql.psi.impl.SqlFileImpl;
import com.intellij.sql.psi.impl.SqlFunctionCallExpressionImpl;
import com.intellij.sql.psi.impl.SqlFunctionCallTableExpressionImpl;
import com.intellij.sql.psi.impl.SqlImplUtil;
import com.intellij.sql.psi.impl.SqlReferenceImpl;
import com.intellij.sql.psi.impl.SqlScopeProcessor;
import com.intellij.sql.psi.impl.SqlSelectIntoNewTableClauseImpl;
import com.intellij.sql.psi.impl.SqlTableTypeBase;
import com.intellij.sql.psi.impl.SqlTypeFactory;
import com.intellij.sql.psi.stubs.SqlColumnStub;
import com.intellij.sql.refactoring.SqlExtractVariableHelper;
import com.intellij.sql.util.SqlTokenRegistry;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.containers.JBIterable;

import java.sql.Types;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.swing.Icon;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class SqlLanguageDialectEx extends SqlLanguageDialect implements CasingProvider {

  /**
   * Shared type for references, named "reference" and placed in the REFERENCE category; it is
   * static, so every dialect returns the same instance.
   */
  public static final SqlType REFERENCE = SqlTypeFactory.of(DataTypeFactory.of("reference"), SqlType.Category.REFERENCE);

  /**
   * Set once in the constructor and never null afterwards, because the lookup result passes
   * through requireNonNull.
   */
  private final DbmsBean myDatabaseDialect;
  /**
   * Each default type is computed atomically the first time its accessor is called. The lambdas
   * capture this, so SqlTypeFactory receives the dialect only after construction has completed.
   */
  private final NotNullLazyValue<SqlType> BOOLEAN = AtomicNotNullLazyValue.createValue(() -> SqlTypeFactory.defaultType(SqlType.Category.BOOLEAN, this));
  private final NotNullLazyValue<SqlType> STRING = AtomicNotNullLazyValue.createValue(() -> SqlTypeFactory.defaultType(SqlType.Category.STRING, this));
  private final NotNullLazyValue<SqlType> INTEGER = AtomicNotNullLazyValue.createValue(() -> SqlTypeFactory.defaultType(SqlType.Category.INTEGER, this));
  private final NotNullLazyValue<SqlType> REAL = AtomicNotNullLazyValue.createValue(() -> SqlTypeFactory.defaultType(SqlType.Category.REAL, this));
  private final NotNullLazyValue<SqlType> DATE_TIME = AtomicNotNullLazyValue.createValue(() -> SqlTypeFactory.defaultType(SqlType.Category.DATE_TIME, this));

  /**
   * The built-in type map is filled once through the overridable addTypes hook and then returned
   * as the same instance on every getBuiltInTypes call.
   */
  private final NotNullLazyValue<Map<String, SqlFunctionDefinition.Type>> myTypes = AtomicNotNullLazyValue.createValue(() -> {
    Map<String, SqlFunctionDefinition.Type> map = ContainerUtil.newHashMap();
    addTypes(map);
    return map;
  });

  /**
   * Hook for filling the built-in type map. Overrides that want to keep the simple types must call
   * super, because that call is the only place they are added.
   */
  protected void addTypes(Map<String, SqlFunctionDefinition.Type> myTypes) {
    SqlFunctionDefinition.addSimpleTypes(myTypes, this);
  }

  /**
   * The five default-type accessors all read the lazy fields above. The first call to each one
   * creates its type, and later calls return that same object.
   */
  protected SqlType booleanType() {
    return BOOLEAN.getValue();
  }

  protected SqlType stringType() {
    return STRING.getValue();
  }

  protected SqlType integerType() {
    return INTEGER.getValue();
  }

  protected SqlType realType() {
    return REAL.getValue();
  }

  protected SqlType dateTimeType() {
    return DATE_TIME.getValue();
  }

  /**
   * The constructor calls getDbms before myDatabaseDialect is assigned. The inherited getDbms goes
   * through that still-null field, so a concrete dialect must override getDbms with a version that
   * does not depend on instance state.
   */
  public SqlLanguageDialectEx(@NonNls @NotNull String id) {
    super(id);

    // Throws a NullPointerException if no DbmsBean is registered for this dialect's Dbms, so a
    // dialect cannot be built without its database counterpart.
    myDatabaseDialect = Objects.requireNonNull(DbmsBean.findByDbms(getDbms()));
  }

  @NotNull
  @Override
  public String getDisplayName() {
    String displayName = getDbms().getDisplayName();
    return displayName;
  }

  @NotNull
  @Override
  public DatabaseDialectEx getDatabaseDialect() {
    // Delegates to the lazily held dialect in the bean, so every language dialect sharing that
    // bean sees one DatabaseDialectEx.
    DatabaseDialectEx value = myDatabaseDialect.databaseDialect.getValue();
    return value;
  }

  @NotNull
  @Override
  public Dbms getDbms() {
    // Derived from the database dialect, which in turn comes from myDatabaseDialect; see the
    // constructor for the ordering this requires.
    Dbms dbms = getDatabaseDialect().getDbms();
    return dbms;
  }

  @NotNull
  @Override
  public Icon getIcon() {
    Icon icon = getDatabaseDialect().getIcon();
    return icon;
  }

  /**
   * Defaults meaning no extract-variable support and no variable prefixes; dialects that have
   * variables override these.
   */
  @Nullable
  public SqlExtractVariableHelper getExtractVariableHelper() {
    return null;
  }

  public boolean isVariablePrefix(@Nullable String prefix) {
    return false;
  }

  /**
   * Offers nextval and currval as pseudo-columns when the name check passes and the element's
   * qualifier resolves to a sequence, typing both as the dialect's integer type. The name test is
   * delegated to SqlImplUtil.equalsInsensitiveOrTrue together with the resolve flag. Returning
   * false tells the caller that the processor asked to stop.
   */
  public boolean processReservedEntitiesWithType(@Nullable String name, @NotNull PsiElement element, boolean resolve, @NotNull SqlScopeProcessor processor) {
    if ((SqlImplUtil.equalsInsensitiveOrTrue(name, RE_NEXTVAL.name, resolve) || SqlImplUtil.equalsInsensitiveOrTrue(name, RE_CURRVAL.name, resolve)) &&
        SqlImplUtil.getQualifierKind(element) == ObjectKind.SEQUENCE) {
      // The || short-circuits: if the processor stops on nextval, currval is never offered, and
      // false is passed up at once.
      if (!processor.executeTarget(RE_NEXTVAL, element, integerType(), false, ResolveState.initial()) ||
          !processor.executeTarget(RE_CURRVAL, element, integerType(), false, ResolveState.initial())) {
        return false;
      }
    }

    return true;
  }

  @Nullable
  public ProblemDescriptor checkIdentifierText(SqlIdentifier o, InspectionManager manager, boolean onTheFly) {
    // By default only the non-PL reserved-keyword check is applied. Dialects can combine it with
    // checkIdentifierStartsWithLetter or the PL variant.
    return checkIdentifierIsKeyword(o, manager, onTheFly, false);
  }

  @Nullable
  protected ProblemDescriptor checkIdentifierIsKeyword(SqlIdentifier o, InspectionManager manager, boolean onTheFly, boolean pl) {
    // Only the first child's token type is examined, so an identifier counts as a keyword when its
    // leading token is a keyword token type that the dialect reserves.
    IElementType type = PsiUtilCore.getElementType(o.getFirstChild());
    // pl selects the PL keyword set instead of the plain SQL one. A match yields a problem
    // offering the quote quick fix; otherwise the result is null.
    if (type instanceof SqlKeywordTokenType && (pl ? isReservedKeywordPL(type) : isReservedKeyword(type))) {
      return manager.createProblemDescriptor(o,
                                             SqlMessages.message("identifier.1.should.be.quoted", o.getName()),
                                             new QuoteIdentifierQuickFix(this), ProblemHighlightType.GENERIC_ERROR_OR_WARNING, onTheFly);
    }
    return null;
  }

  @Nullable
  protected ProblemDescriptor checkIdentifierStartsWithLetter(SqlIdentifier o, InspectionManager manager, boolean onTheFly) {
    String text = o.getText();
    // Empty text is never reported. A leading digit or symbol fails Character.isLetter: "1abc" and
    // "_x" are both flagged, "abc1" is not. This check is reported as GENERIC_ERROR, unlike the
    // keyword check.
    if (text.length() > 0 && !Character.isLetter(text.charAt(0))) {
      return manager.createProblemDescriptor(o, SqlMessages.message("identifier.should.start.with.letter"), new QuoteIdentifierQuickFix(this), ProblemHighlightType.GENERIC_ERROR, onTheFly);
    }
    return null;
  }

  /**
   * Pseudo-columns of a sequence, offered by processReservedEntitiesWithType with the integer
   * type.
   */
  protected static final ReservedEntity RE_NEXTVAL = new ReservedEntity("nextval", ObjectKind.COLUMN);
  protected static final ReservedEntity RE_CURRVAL = new ReservedEntity("currval", ObjectKind.COLUMN);

  /**
   * Pseudo-table offered only by processReservedEntitiesWithTypeDual, which dialects with a dual
   * table can call from their overrides.
   */
  protected static final ReservedEntity RE_DUAL = new ReservedEntity("dual", ObjectKind.TABLE);

  protected static boolean processReservedEntitiesWithTypeDual(@Nullable String name, @NotNull PsiElement element, boolean resolve, @NotNull SqlScopeProcessor processor) {
    // When a column is expected, dual is skipped; returning true lets resolution continue with
    // other candidates.
    if (processor.isExpected(ObjectKind.COLUMN)) return true;
    // The FROM clause must be found before the search climbs past the enclosing statement, so a
    // dual in a nested statement's select list is not offered.
    if (PsiTreeUtil.getParentOfType(element, SqlFromClause.class, true, SqlStatement.class) == null) {
      return true;
    }
    // A qualified reference such as s.dual is left to normal resolution.
    if (element instanceof SqlReferenceExpression && ((SqlReferenceExpression)element).getQualifierExpression() != null) return true;

    // checkType is true here, so dual is offered only if the processor expects the TABLE kind.
    // Case sensitivity is forced off, and dual is typed as an empty table.
    return processReservedEntitiesWithTypeSimple(RE_DUAL, SqlTableTypeBase.EMPTY_TABLE, name, element, resolve, processor, true, false);
  }


  /**
   * Generic helper for one reserved entity: it executes the entity on the processor when the name
   * check passes and, if checkType is set, the processor expects the entity's kind. It returns
   * false only when the processor asks to stop.
   */
  protected static boolean processReservedEntitiesWithTypeSimple(
    DasObject entity,
    SqlType result,
    @Nullable String name,
    @NotNull PsiElement element,
    boolean resolve,
    @NotNull SqlScopeProcessor processor,
    boolean checkType,
    Boolean forcedCaseSense
  ) {
    if (SqlImplUtil.equalsInsensitiveOrTrue(name, entity.getName(), resolve) && (!checkType || processor.isExpected(entity.getKind()))) {
      if (!processor.executeTarget(entity, element, result, forcedCaseSense, ResolveState.initial())) {
        return false;
      }
    }
    return true;
  }

  @Override
  public TokenSet getStatementSeparators() {
    return SqlCommonTokens.STATEMENT_SEPARATORS;
  }

  /**
   * Reads the auto-value flag from the stub when one exists, which avoids walking the AST.
   * Otherwise it looks for a GENERATED AS IDENTITY clause in the column's AST. Columns that are
   * not PSI elements, or have no node, give false.
   */
  public boolean isAutoIncrementColumn(@NotNull DasColumn column) {
    SqlColumnStub stub = column instanceof SqlColumnDefinitionImpl ? ((SqlColumnDefinitionImpl)column).getStub() : null;
    if (stub != null) return stub.isAutoVal();

    ASTNode node = column instanceof PsiElement ? ((PsiElement)column).getNode() : null;
    if (node != null && node.findChildByType(SqlCompositeElementTypes.SQL_COLUMN_GENERATED_AS_IDENTITY_CLAUSE) != null) return true;

    return false;
  }

  /**
   * Adds to the caller's collection every kind that may contain or qualify the given kind, and
   * returns that same collection. Duplicates are possible when T is a list. For example INDEX adds
   * SCHEMA directly and again if the meta model also lists SCHEMA as a parent.
   */
  public <T extends Collection<ObjectKind>> T getParentDbTypes(T result, ObjectKind type) {
    if (type instanceof SqlDbElementType) {
      ContainerUtil.addIfNotNull(result, ((SqlDbElementType)type).parentType);
    }
    if (type == ObjectKind.VARIABLE) result.add(ObjectKind.VARIABLE);
    if (type == ObjectKind.INDEX) result.add(ObjectKind.SCHEMA);
    if (type == ObjectKind.TRIGGER) result.add(ObjectKind.SCHEMA);
    if (type == ObjectKind.OBJECT_TYPE) result.add(ObjectKind.SCHEMA);

    // The meta model is asked about the unaliased kind, so dialects that alias kinds through
    // unaliased get the parents of the real kind.
    getDatabaseDialect().getMetaModel().getParentKinds(unaliased(type)).addAllTo(result);

    // USER and SYSTEM_VARIABLE are added as their own parents, which lets these names be qualified
    // by names of the same kind.
    if (type == ObjectKind.USER) {
      result.add(ObjectKind.USER);
    }

    if (type == SqlDbElementType.SYSTEM_VARIABLE) {
      result.add(SqlDbElementType.SYSTEM_VARIABLE);
    }

    return result;
  }

  @Nullable
  public String getDefaultTypeName(@NotNull SqlType.Category cat) {
    switch (cat) {
      case INTEGER:
        return "integer";
      case REAL:
        return "decimal";
      case STRING:
        return "varchar";
      case BOOLEAN:
        return "boolean";
      case DATE_TIME:
        return "datetime";
      case DATE:
        return "date";
      case TIME:
        return "time";
      case TIMESTAMP:
        return "timestamp";
      case INTERVAL:
        return "interval";
      case BYTES:
        return "bytes";
      case ARRAY:
        return "array";
      case TABLE:
        return "table";
      case RECORD:
        return "record";
      case COLLECTION:
        return null;
      case REFERENCE:
        return null;
      case UNKNOWN:
        return null;
      case DEFAULT:
        return null;
    }
    return null;
  }

  @NotNull
  public String getNormalizedTypeName(@NotNull String name) {
    // A quoted name is returned exactly as written, because quoting makes its case significant.
    if (getDatabaseDialect().isQuotedIdentifier(name)) {
      return name;
    }
    Case casing = getCasing(ObjectKind.OBJECT_TYPE, null).plain;
    // MIXED casing would leave the result unpredictable, so it is lowered: with lower or mixed
    // casing "VARCHAR" becomes "varchar".
    if (casing == Case.MIXED) casing = Case.LOWER;

    String s = casing.apply(name);
    return s;
  }

  @NotNull
  public SqlType.Category getTypeCategory(@NotNull DataType dataType) {
    // Resolution order: name heuristics first, then the JDBC type, and UNKNOWN when neither gives
    // an answer.
    String name = getNormalizedTypeName(dataType.typeName);
    final SqlType.Category cat = getTypeCategoryByName(name);
    if (cat != SqlType.Category.UNKNOWN) {
      return cat;
    }

    // A jdbcType of 0 means none was recorded, so the dialect maps the normalized native name
    // instead. Types.OTHER means that mapping failed too.
    final int type = dataType.jdbcType == 0 ? getDatabaseDialect().getJavaTypeForNativeType(name) : dataType.jdbcType;
    if (type != Types.OTHER) {
      SqlType.Category category = SqlType.Category.findByJdbcType(type);
      return category;
    }

    // At this point cat is UNKNOWN, so the method returns UNKNOWN whether or not the name is
    // empty.
    if (StringUtil.isEmpty(name)) {
      SqlType.Category category = SqlType.Category.UNKNOWN;
      return category;
    }
    return cat;
  }

  @NotNull
  public SqlType.Category getTypeCategoryByName(@NotNull String typeName) {
    // Checks run on the upper-cased name in a fixed order, and the first match wins, so reordering
    // changes results.
    String fixed = StringUtil.toUpperCase(typeName);
    if (fixed.contains("BINARY")) {
      SqlType.Category category = SqlType.Category.BYTES;
      return category;
    }
    if (fixed.contains("BOOL")) {
      SqlType.Category category = SqlType.Category.BOOLEAN;
      return category;
    }
    // Exact matches for DATE, TIME and TIMESTAMP come before the substring test: "TIMESTAMP" gives
    // TIMESTAMP while "TIMESTAMPTZ" or "DATETIME" give DATE_TIME.
    if (fixed.equals("DATE")) {
      SqlType.Category category = SqlType.Category.DATE;
      return category;
    }
    if (fixed.equals("TIME")) {
      SqlType.Category category = SqlType.Category.TIME;
      return category;
    }
    if (fixed.equals("TIMESTAMP")) {
      SqlType.Category category = SqlType.Category.TIMESTAMP;
      return category;
    }
    if (fixed.contains("DATE") || fixed.contains("TIME")) {
      SqlType.Category category = SqlType.Category.DATE_TIME;
      return category;
    }
    if (fixed.contains("REAL") || fixed.contains("DOUBLE") || fixed.contains("FLOAT") || fixed.contains("NUMBER")) {
      SqlType.Category category = SqlType.Category.REAL;
      return category;
    }
    // INTERVAL is tested before INT, which it contains: "INTERVAL DAY" gives INTERVAL rather than
    // INTEGER, and "BIGINT" still gives INTEGER.
    if (fixed.contains("INTERVAL")) {
      SqlType.Category category = SqlType.Category.INTERVAL;
      return category;
    }
    if (fixed.contains("INT")) {
      SqlType.Category category = SqlType.Category.INTEGER;
      return category;
    }
    if (fixed.contains("CHAR")) {
      SqlType.Category category = SqlType.Category.STRING;
      return category;
    }
    if (fixed.contains("TEXT")) {
      SqlType.Category category = SqlType.Category.STRING;
      return category;
    }
    if (fixed.contains("REFERENCE")) {
      SqlType.Category category = SqlType.Category.REFERENCE;
      return category;
    }
    if (fixed.contains("RECORD")) {
      SqlType.Category category = SqlType.Category.RECORD;
      return category;
    }

    SqlType.Category category = SqlType.Category.UNKNOWN;
    return category;
  }

  /**
   * Adapts a name-to-definition map to BuiltinFunctions. The map is kept by reference, so later
   * changes to it are visible through this object.
   */
  public static class BuiltinFunctionsMap implements BuiltinFunctions {
    private final Map<String, SqlFunctionDefinition> myMap;

    public BuiltinFunctionsMap(@NotNull Map<String, SqlFunctionDefinition> map) {
      myMap = map;
    }

    @Nullable
    @Override
    public SqlFunctionDefinition get(@Nullable String name) {
      // Lookups use the map's own key equality, so the caller must pass the name in the form the
      // keys were stored in.
      return myMap.get(name);
    }

    @Override
    public boolean contains(@Nullable String name) {
      return myMap.containsKey(name);
    }

    @NotNull
    @Override
    public Iterable<SqlFunctionDefinition> byMatcher(@NotNull PrefixMatcher matcher) {
      // The filter is lazy and runs each time the iterable is traversed, yielding definitions
      // whose key the completion matcher accepts as a prefix match.
      JBIterable<SqlFunctionDefinition> map =
        JBIterable.from(myMap.entrySet()).filterMap(entry -> matcher.prefixMatches(entry.getKey()) ? entry.getValue() : null);
      return map;
    }

    @NotNull
    @Override
    public Collection<SqlFunctionDefinition> forTokens() {
      // Returns the map's live values view rather than a copy.
      Collection<SqlFunctionDefinition> collection = myMap.values();
      return collection;
    }
  }

  /**
   * Read access to a dialect's built-in functions: exact lookup by name, prefix matching for
   * completion, and the full set of definitions.
   */
  public interface BuiltinFunctions {
    @Nullable
    SqlFunctionDefinition get(@Nullable String name);

    boolean contains(@Nullable String name);

    @NotNull
    Iterable<SqlFunctionDefinition> byMatcher(@NotNull PrefixMatcher matcher);

    @NotNull
    Collection<SqlFunctionDefinition> forTokens();
  }

  @NotNull
  public abstract BuiltinFunctions getSupportedFunctions();

  @NotNull
  public Map<String, SqlFunctionDefinition.Type> getBuiltInTypes() {
    Map<String, SqlFunctionDefinition.Type> value = myTypes.getValue();
    return value;
  }

  /**
   * True only for zero-parameter prototypes whose function is not marked parens "required" or
   * analytic "true". For example, a zero-argument function with parens "required" gives false.
   */
  public boolean canBeCalledWithoutParens(@NotNull SqlFunctionDefinition.Prototype prototype) {
    SqlFunctionDefinition def = prototype.getFunction();
    return prototype.getParams().length == 0 &&
           !"required".equals(def.getDialectAttribute("parens")) &&
           !"true".equals(def.getDialectAttribute("analytic"));
  }

  @NotNull
  public SqlType getDefinitionType(@NotNull SqlTypedDefinition definition, @Nullable PsiElement usage) {
    SqlPrimitiveType type = SqlType.UNKNOWN;
    return type;
  }

  /**
   * Static and concurrent, so it is shared across all dialects. Kinds in this set make
   * shallResolve return false, meaning references to them are not resolved.
   */
  private static final Set<ObjectKind> ourUnresolvableKinds = ContainerUtil.newConcurrentSet();

  static {
    ourUnresolvableKinds.add(SqlDbElementType.CHARSET);
    ourUnresolvableKinds.add(ObjectKind.COLLATION);
    ourUnresolvableKinds.add(ObjectKind.TABLESPACE);
    ourUnresolvableKinds.add(ObjectKind.DB_LINK);
    ourUnresolvableKinds.add(SqlDbElementType.GENERIC_AT_LINK);
    ourUnresolvableKinds.add(ObjectKind.USER);
    ourUnresolvableKinds.add(SqlDbElementType.SYSTEM_VARIABLE);
    ourUnresolvableKinds.add(ObjectKind.ROLE);
    ourUnresolvableKinds.add(ObjectKind.OPERATOR);
  }

  public String quoteIdentifier(@NotNull SqlIdentifier identifier, @NotNull String newElementName) {
    return quoteIdentifier(identifier.getProject(), newElementName);
  }

  public String quoteIdentifier(@NotNull Project project, @NotNull String newElementName) {
    SqlCodeStyleSettings settings = (SqlCodeStyleSettings)CodeStyleSettingsManager.getSettings(project)
      .getCustomSettings(SqlCodeStyleSettings.class);
    // Quoting is forced when the QUOTE_IDENTIFIER setting is 0 or the new name matches a reserved
    // keyword token. Otherwise the opposite flag is passed as the third argument, and the database
    // dialect decides the final form.
    boolean force = settings.QUOTE_IDENTIFIER == 0 || isReservedKeyword(SqlTokenRegistry.findTokenType(newElementName));
    return getDatabaseDialect().quoteIdentifier(newElementName, force, !force);
  }

  public JBIterable<? extends SqlDefinition> extractDefinitions(@NotNull SqlElement statement) {
    // For SELECT, finds SELECT INTO new-table clauses anywhere below the statement. The traversal
    // does not descend into a clause it has already matched, so nested ones are not reported
    // twice.
    if (statement instanceof SqlSelectStatement) {
      return SqlImplUtil.sqlTraverser(statement).expand(Conditions.notInstanceOf(SqlSelectIntoNewTableClauseImpl.class)).filter(SqlSelectIntoNewTableClauseImpl.class);
    }

    if (statement instanceof SqlBlockStatementImpl) {
      // In a block, the direct child definitions come first, followed by definitions found by
      // recursing into each child; a SELECT child contributes its INTO new-table clauses.
      JBIterable<SqlElement> children = SqlImplUtil.childrenIt(statement).filter(SqlElement.class);
      return children.filter(SqlDefinition.class).
        append(children.flatten((child) -> extractDefinitions(child)));
    }

    return JBIterable.empty();
  }

  /**
   * Default resolve hooks add no candidates and return true so that resolution continues.
   */
  public boolean processUnqualifiedResolve(
    @NotNull SqlScopeProcessor processor,
    @NotNull ResolveState state,
    @NotNull PsiReference ref) {
    return true;
  }

  public boolean processQualifiedResolve(
    @NotNull SqlScopeProcessor processor,
    @NotNull ResolveState state,
    @NotNull PsiReference ref,
    @NotNull SqlExpression qualifier) {
    return true;
  }

  public boolean shouldWrap(SqlDefinition o, ObjectKind kind) {
    // Only packages and object types are wrapped by default.
    return kind == ObjectKind.PACKAGE || kind == ObjectKind.OBJECT_TYPE;
  }

  public boolean processTypeExtra(SqlTableType type, PsiScopeProcessor processor, ResolveState state, PsiElement place) {
    return true;
  }

  public boolean shallResolve(@Nullable SqlReferenceExpression o, ObjectKind type) {
    // Resolvable unless the kind is one of the static unresolvable kinds; the reference itself is
    // not consulted here.
    return !ourUnresolvableKinds.contains(type);
  }

  public boolean shouldQuotedTypeReferenceBeChecked(@NotNull String ref) {
    return true;
  }

  @NotNull
  @Override
  public Casing getCasing(@NotNull ObjectKind kind, @Nullable DasObject context) {
    // Casing comes entirely from the database dialect; getNormalizedTypeName reads it with the
    // OBJECT_TYPE kind.
    Casing casing = getDatabaseDialect().getCasing(kind, context);
    return casing;
  }

  @Nullable
  public EnterHandlerDelegate getEnterHandler() {
    return null;
  }

  public boolean supportsSql92CharSetSpecFor(@NotNull IElementType element) {
    return false;
  }

  public String getDelimiterAt(@NotNull SqlFile file, int offset) {
    // The delimiter is ";" at every offset; dialects that support custom delimiters override this.
    return ";";
  }

  public boolean mayContainExternalPsi() {
    return false;
  }

  public boolean isMajorChild(@NotNull ObjectKind kind) {
    // Defaults treat triggers and indexes as major children; dialects override these to change
    // which kinds count.
    return kind == ObjectKind.TRIGGER || kind == ObjectKind.INDEX;
  }

  public boolean shouldSkipFromQualification(@NotNull ObjectKind kind) {
    return kind == ObjectKind.TABLE;
  }

  @NotNull
  public TreePattern getDefaultImports(@Nullable DbDataSource dataSource) {
    ObjectName[] dsNames = SqlImportUtil.getRealDsNames(dataSource);
    TreePattern pattern = applyImplicitImports(dsNames, getBaseImports(dataSource, dsNames));
    return pattern;
  }


  @NotNull
  protected TreePattern getBaseImports(@Nullable DbDataSource dataSource, @Nullable ObjectName[] dsNames) {
    ObjectKind kind;
    // DATABASE is preferred when the meta model offers both root kinds. A meta model offering
    // neither is treated as an internal error.
    JBIterable<ObjectKind> kinds = getDatabaseDialect().getMetaModel().getRootNamespaceKinds();
    if (kinds.contains(ObjectKind.DATABASE)) {
      kind = ObjectKind.DATABASE;
    }
    else if (kinds.contains(ObjectKind.SCHEMA)) {
      kind = ObjectKind.SCHEMA;
    }
    else {
      throw new AssertionError("Unexpected root kind");
    }

    // The connection user's name stands in for a default namespace. It is used to find a root when
    // the model has no current one, and as a SCHEMA or root node in the pattern.
    ObjectName userName = ObjectName.plain(SqlDialectImplUtil.getUserName(SqlImportUtil.getConnectionConfig(dataSource)));
    DasNamespace namespace = getDefaultNamespace(dataSource, userName);
    if (namespace != null) {
      // When the default namespace is not itself a schema, a SCHEMA node named after the user is
      // added beneath it.
      TreePattern pattern = SqlDialectImplUtil.createObjectPattern(dsNames,
                                                namespace,
                                                namespace.getKind() == ObjectKind.SCHEMA ? null : SqlImportUtil.createNodeIfNotNull(userName, ObjectKind.SCHEMA));

      return pattern;
    }

    // Without a model namespace, the pattern is just the data sources, each with a node for the
    // user name under the root kind.
    TreePattern pattern =
      new TreePattern(SqlImportUtil.createDataSources(dsNames, SqlImportUtil.createNodeIfNotNull(userName, kind)));

    return pattern;
  }

  @Nullable
  protected static DasNamespace getDefaultNamespace(@Nullable DbDataSource dataSource, @Nullable ObjectName fallback) {
    // Only local data sources with a loaded model can supply a namespace; all other cases return
    // null.
    LocalDataSource ds = dataSource == null ? null : ObjectUtils.tryCast(dataSource.getDelegate(), LocalDataSource.class);
    DasModel model = ds == null ? null : ds.getModel();
    if (model == null) return null;

    DasNamespace cur = model.getCurrentRootNamespace();
    if (cur == null && fallback != null) {
      cur = model.getModelRoots().filter(DasNamespace.class)
        .filter(root -> Comparing.strEqual(fallback.name, root.getName(), fallback.quoted))
        .first();
    }
    // A non-schema root is narrowed to its current schema when one is flagged, and kept as it is
    // when none is.
    if (cur != null && cur.getKind() != ObjectKind.SCHEMA) {
      DasNamespace sc = getCurrentSchema(cur);
      cur = ObjectUtils.chooseNotNull(sc, cur);
    }
    return cur;
  }

  @Nullable
  protected static DasNamespace getCurrentSchema(@Nullable DasNamespace cur) {
    // Takes the first schema child that is a BasicNamespace marked current; null when the
    // namespace is null or no such schema exists.
    return cur == null ? null : cur.getDasChildren(ObjectKind.SCHEMA)
      .filter(BasicNamespace.class)
      .filter(current -> current.isCurrent())
      .first();
  }

  @NotNull
  public TreePattern applyImplicitImports(@Nullable ObjectName[] dsNames, @NotNull TreePattern pattern) {
    return pattern;
  }


  @NotNull
  public TreePattern forcedContextPattern(@Nullable DbDataSource dataSource, @Nullable SearchPath searchPath) {
    ObjectName[] dsNames = SqlImportUtil.getRealDsNames(dataSource);
    List<ObjectPath> elements = SearchPath.getElements(searchPath);
    // Explicit search-path entries take precedence and are joined in a union. With no entries and
    // no data source names the pattern is EMPTY. Otherwise the default base imports are used.
    TreePattern base = !elements.isEmpty()
                       ? TreePatternUtils.union(JBIterable.from(elements).transform(path -> SqlDialectImplUtil.createObjectPattern(dsNames, getDatabaseDialect(), path, (TreePatternNode.Group[])null)))
                       : dsNames == null ? TreePattern.EMPTY : getBaseImports(dataSource, dsNames);
    TreePattern pattern = applyImplicitImports(dsNames, base);
    return pattern;
  }

  @NotNull
  public TreePattern srcFilePattern(@Nullable DbDataSource dataSource, @NotNull SearchPath object) {
    TreePattern pattern = forcedContextPattern(dataSource, object);
    return pattern;
  }

  @NotNull
  public TreePattern processImports(@NotNull SqlUseDatabaseStatement stmt, @NotNull TreePattern prev) {
    List<SqlReferenceExpression> refs = ContainerUtil.newSmartList();
    ObjectKind kind = null;
    boolean reset = false;
    // References are scanned from last to first. A null entry stops the scan and forces a reset,
    // so any null among the references discards the collected ones and the statement falls back to
    // the file's initial pattern.
    for (SqlReferenceExpression ref : ContainerUtil.iterateBackward(stmt.getUseReferences())) {
      if (ref != null) {
        refs.add(ref);
        ObjectKind k = ref.getReferenceElementType().getTargetKind();
        // All non-null references must target one kind. With assertions disabled, the kind of the
        // earliest reference is kept.
        assert kind == null || kind == k;
        kind = k;
      }
      else {
        reset = true;
        break;
      }
    }
    if (reset) {
      TreePattern pattern = SqlDialectImplUtil.getDefaultInitialPattern((SqlFile)stmt.getContainingFile());
      return pattern;
    }

    boolean empty = refs.isEmpty();
    if (empty || kind == null) {
      // A USE that names nothing keeps the previous context unless the dialect allows having no
      // current schema.
      if (!canBeWithoutCurrentSchema()) {
        return prev;
      }
      List<ObjectKind> path = SqlImportUtil.getSingleRootPath(ObjectKind.SCHEMA, getDatabaseDialect());
      if (path == null) {
        TreePattern pattern = applyImplicitImports(null, TreePattern.EMPTY);
        return pattern;
      }
      // The path's kinds, minus its first entry and in reverse order, are passed with an all-true
      // mask.
      ObjectKind[] kinds = ContainerUtil.reverse(path.subList(1, path.size())).toArray(new ObjectKind[path.size() - 1]);
      boolean[] mask = new boolean[kinds.length];
      Arrays.fill(mask, true);
      TreePattern pattern = applyImplicitImports(null, TreePatternUtils.mask(prev, kinds, mask, false));
      return pattern;
    }

    // Each reference contributes its own pattern, and references that produce no pattern are
    // skipped.
    TreePattern state = TreePatternUtils.union(JBIterable.from(refs).transform(ref -> SqlImportUtil.createRefPattern(ref, getDatabaseDialect())).filter(pattern -> pattern != null));
    // attempt to replace other elements above kind (e.g. select "use <database>" should clean up "use <cluster>")
    List<ObjectKind> path = SqlImportUtil.getSingleRootPath(ObjectKind.SCHEMA, getDatabaseDialect());
    int k = path == null ? -1 : path.indexOf(kind);
    // Example: if path is [A, B, C] and kind is B, then k is 1, the reversed kinds are [C, B, A],
    // and k stays 1. The mask for prev becomes [true, false, true], and the loop then turns it
    // into [true, true, false] for the new state.
    if (k != -1 && path.size() > 0) {
      ObjectKind[] kinds = ContainerUtil.reverse(path).toArray(new ObjectKind[path.size()]);
      k = kinds.length - 1 - k;
      boolean[] mask = new boolean[kinds.length];
      Arrays.fill(mask, true);
      mask[k] = false;
      TreePattern masked = TreePatternUtils.mask(prev, kinds, mask, false);
      for (int i = k; i < mask.length; i++) mask[i] = i == k;
      // When kind is the last of the reversed kinds, the new state is used without masking.
      TreePattern maskedState = k == mask.length - 1 ? state : TreePatternUtils.mask(state, kinds, mask, false);

      // An inclusive USE keeps all of prev; otherwise the masked part of prev is removed before
      // the new state, restricted to it, is added.
      state = TreePatternUtils.union(stmt.isInclusive() ? prev : TreePatternUtils.minus(prev, masked), TreePatternUtils.intersect(maskedState, masked));
    }
    TreePattern pattern = applyImplicitImports(null, state);
    return pattern;
  }

  protected boolean canBeWithoutCurrentSchema() {
    // Default: a USE without references leaves the context unchanged.
    return false;
  }

  @NotNull
  public SqlTableType createSequenceType(@NotNull PsiElement element, @Nullable PsiElement object) {
    SqlTableType type = SqlTableTypeBase.EMPTY_TABLE;
    return type;
  }

  @NotNull
  public Set<ObjectKind> getIgnoredParentKinds(@Nullable PsiElement context, @NotNull ObjectKind target) {
    Set<ObjectKind> set = Collections.emptySet();
    return set;
  }

  @Nullable
  public IElementType getFunctionParserExtension(@NotNull String name) {
    IElementType e = SqlCompositeElementTypes.SQL_PARAMETER_REFERENCE;
    return SqlTokenRegistry.findCompositeType("SQL_" + name);
  }

  @NotNull
  public ObjectKind unaliased(@NotNull ObjectKind kind) {
    return kind;
  }

  @Nullable
  public SqlType getUnqualifiedAsteriskType(@NotNull PsiElement element) {
    // The search is strict, so the element itself is never taken as the query. Null when there is
    // no enclosing query or it has no table expression.
    SqlQueryExpression queryExpression = PsiTreeUtil.getParentOfType(element, SqlQueryExpression.class, true);
    SqlTableExpression tableExpression = queryExpression == null ? null : queryExpression.getTableExpression();

    return tableExpression == null ? null : tableExpression.getSqlType();
  }

  public boolean allowGlobalTableResolve(@NotNull PsiElement place) {
    // Global table resolution is off by default.
    return false;
  }

  @NotNull
  public Set<SqlFunctionDefinition.Location> getExpectedFunctionLocations(@Nullable SqlExpression expression) {
    if (expression != null && isTableFunctionCallRef(expression)) {
      EnumSet<SqlFunctionDefinition.Location> set = EnumSet.of(SqlFunctionDefinition.Location.NORMAL, SqlFunctionDefinition.Location.TABLE_FUNCTION);
      return set;
    }
    EnumSet<SqlFunctionDefinition.Location> set = EnumSet.of(SqlFunctionDefinition.Location.NORMAL);
    return set;
  }

  private static boolean isTableFunctionCallRef(@NotNull PsiElement expr) {
    PsiElement parent = expr.getParent();
    // && binds tighter than ||: true for a call nested in a table-function expression, or for any
    // expression whose parent is a query expression.
    return parent instanceof SqlFunctionCallExpression && parent.getParent() instanceof SqlFunctionCallTableExpressionImpl ||
           parent instanceof SqlQueryExpression;
  }

  @NotNull
  public SqlType getSqlType(@Nullable SqlReferenceImpl ref, @Nullable PsiElement resolved) {
    if (ref == null && resolved == null) {
      SqlPrimitiveType type = SqlType.UNKNOWN;
      return type;
    }


    PsiElement refElement = ref == null ? null : ref.getElement();
    ObjectKind kind = ref == null ? ObjectKind.NONE : ref.getReferenceElementType().getTargetKind();

    // If ref were null, refElement would be null, and resolved could only equal it by being null,
    // which the first check excludes. So ref is non-null whenever this branch, the type-kind
    // branch or the self-resolution branch is taken.
    if (resolved == refElement && "*".equals(ref.getReferenceName())) {
      SqlType asteriskType = getAsteriskType(refElement);
      return asteriskType;
    }

    // A sequence is recognised either from the reference's target kind or from the resolved
    // object's kind. Without a reference, the resolved object is used as the element.
    if (kind == ObjectKind.SEQUENCE || resolved instanceof DasObject && ((DasObject)resolved).getKind() == ObjectKind.SEQUENCE) {
      SqlTableType type = createSequenceType(refElement == null ? resolved : refElement, resolved);
      return type;
    }
    else if (resolved instanceof DasRoutine && refElement instanceof SqlReferenceExpression) {
      // A routine used as an expression takes the function's return type at that call site.
      SqlType type = SqlFunctionCallExpressionImpl.createFunctionReturnType((SqlReferenceExpression)refElement, refElement);
      return type;
    }
    else if (resolved instanceof PsiTable) {
      SqlTableType type = SqlTableTypeBase.createType((PsiTable)resolved, refElement);
      return type;
    }
    else if (resolved instanceof SqlCreateTypeStatement) {
      SqlType type = ((SqlCreateTypeStatement)resolved).getSqlType();
      SqlType nonNullType = type == null ? SqlType.UNKNOWN : type;
      return nonNullType;
    }
    else if (resolved instanceof SqlFileImpl.FakeDefinition && ((SqlFileImpl.FakeDefinition)resolved).getKind() == ObjectKind.OBJECT_TYPE) {
      // A fake OBJECT_TYPE definition is typed by the first CREATE TYPE statement among its
      // delegates, and is UNKNOWN if there is none.
      SqlCreateTypeStatement o = (SqlCreateTypeStatement)((SqlFileImpl.FakeDefinition)resolved).delegates().filter(SqlCreateTypeStatement.class).first();
      SqlType type = o == null ? null : o.getSqlType();
      SqlType nonNullType = type == null ? SqlType.UNKNOWN : type;
      return nonNullType;
    }
    else if (resolved instanceof SqlTypedDefinition) {
      final SqlTypedDefinition definition = (SqlTypedDefinition)resolved;
      SqlType type = SqlImplUtil.getSqlType(definition, this, refElement);
      // When the definition's own type is unknown, the reserved-entity lookup by its name is
      // tried; that lookup can still return UNKNOWN.
      SqlType nonNullType = type == SqlType.UNKNOWN ? getReservedEntityType(definition.getName(), kind, definition) : type;
      return nonNullType;
    }
    else if (resolved instanceof PsiObject && ((PsiObject)resolved).getKind() == ObjectKind.OBJECT_TYPE) {
      // a custom type without super type and typed attributes is treated as a plain data type
      DbCustomType customType = ObjectUtils.tryCast(resolved, DbCustomType.class);
      if (customType != null && customType.getSuperType() == null &&
          customType.getDasChildren(ObjectKind.OBJECT_ATTRIBUTE).filter(DasTypedObject.class).isEmpty()) {
        // The database dialect's conversion is preferred; the generic SqlImplUtil type is used
        // only when it returns null.
        DataType dataType = getDatabaseDialect().convertUDTToDataType(customType);
        SqlType customSqlType = dataType == null ? null : SqlTypeFactory.of(dataType, this);
        SqlType type = customSqlType != null
                       ? customSqlType
                       : SqlImplUtil.getSqlType(customType, customType, SqlImplUtil.getSqlDialectSafe(customType));
        return type;
      }
      // Object types with a super type or typed attributes are treated as table-like types whose
      // attributes act as columns.
      SqlTableType type = SqlTableTypeBase.createObjectTypeType((PsiObject)resolved, refElement);
      return type;
    }
    else if (resolved instanceof DasSynonym) { // take fields of objects behind synonym
      // Chains of synonyms are followed to their final target; targets that are not tables give
      // UNKNOWN.
      DasObject target = DasUtil.resolveFinalTarget((DasSynonym)resolved);
      PsiTable info = target instanceof PsiTable ? (PsiTable)target : null;
      SqlType type = info != null ? SqlTableTypeBase.createType(info, refElement) : SqlType.UNKNOWN;
      return type;
    }
    else if (resolved instanceof DasColumn) {
      SqlType sqlType = SqlImplUtil.getSqlType((DasColumn)resolved, this, resolved);
      return sqlType;
    }
    else if (resolved == null && DbImplUtil.isTypeKind(kind)) {
      // An unresolved type reference is typed from its raw name, such as a built-in type name,
      // unless the name is empty.
      String name = ref.getReferenceName();
      SqlType type = StringUtil.isEmpty(name) ? SqlType.UNKNOWN : SqlTypeFactory.of(DataTypeFactory.of(name), this);
      return type;
    }
    else if (resolved == refElement) {
      // A reference resolved to itself stands for a reserved entity or built-in name, so it is
      // typed through the reserved-entity lookup.
      SqlType reservedEntityType = getReservedEntityType(ref.getReferenceName(), kind, refElement);
      return reservedEntityType;
    }
    else if (resolved instanceof PomTargetPsiElement) {
      // Only a built-in function reference directly inside a call takes the call's type; other POM
      // targets end as UNKNOWN.
      if (((PomTargetPsiElement)resolved).getTarget() instanceof BuiltinFunction &&
          refElement != null &&
          refElement.getParent() instanceof SqlFunctionCallExpression) {
        SqlType sqlType = ((SqlFunctionCallExpression)refElement.getParent()).getSqlType();
        return sqlType;
      }
    }
    else if (resolved instanceof SqlExpression) {
      SqlType sqlType = ((SqlExpression)resolved).getSqlType();
      return sqlType;
    }
    else if (resolved instanceof SqlDefinition && resolved.getParent() instanceof SqlSelectIntoClause) {
      // An INTO target is typed from the select list of the nearest preceding SELECT clause.
      SqlSelectClause clause = PsiTreeUtil.getPrevSiblingOfType(resolved.getParent(), SqlSelectClause.class);
      if (clause != null) {
        SqlTableType selectType = SqlImplUtil.getSelectType(clause.getExpressions(), resolved);
        return selectType;
      }
    }
    else {
      // In this final branch, references to tables get an unresolved table type so that they still
      // behave as tables.
      if (kind == ObjectKind.TABLE) {
        SqlTableType type = SqlTableTypeBase.createUnresolvedTableType(ref);
        return type;
      }

      // A custom type whose delegate is typed takes the delegate's type. Otherwise the resolved
      // object's own typed or user-defined type is used.
      if (resolved instanceof DbCustomType && ((DbCustomType)resolved).getDelegate() instanceof DasTypedObject) {
        SqlType sqlType = SqlImplUtil.getSqlType((DasTypedObject)((DbCustomType)resolved).getDelegate(), this, resolved);
        return sqlType;
      }
      if (resolved instanceof DasTypedObject) {
        SqlType sqlType = SqlImplUtil.getSqlType((DasTypedObject)resolved, this, resolved);
        return sqlType;
      }
      if (resolved instanceof DasUserDefinedType) {
        SqlType sqlType = SqlImplUtil.getSqlType((DasUserDefinedType)resolved, resolved, this);
        return sqlType;
      }
    }

    SqlPrimitiveType type = SqlType.UNKNOWN;
    return type;
  }

  private SqlType getReservedEntityType(@Nullable String name, @NotNull ObjectKind kind, @NotNull PsiElement element) {
    // Collects the type of the first reserved entity the dialect offers for this name, with
    // resolve set to true.
    Ref<SqlType> ref = Ref.create();

    processReservedEntitiesWithType(name, element, true, new SqlScopeProcessor(name, this, JBIterable.<ObjectKind>empty(), element) {
      @Override
      public boolean isResultEmpty() {
        return ref.isNull();
      }

      @Override
      public boolean executeTarget(@Nullable DasObject target,
                                   @NotNull PsiElement element,
                                   @Nullable SqlType sqlType,
                                   Boolean forcedCaseSens,
                                   @NotNull ResolveState state) {
        // Returning false once a type is found stops processing, so the first typed target wins.
        // Untyped targets are skipped and processing continues.
        if (sqlType != null) {
          ref.set(sqlType);
        }
        return sqlType != null;
      }
    });
    if (!ref.isNull()) return ref.get();

    // If nothing is found, a TABLE reference gets an empty table, a type reference with a
    // non-empty name gets a type built from that name, and anything else is UNKNOWN.
    if (kind == ObjectKind.TABLE) return SqlTableTypeBase.EMPTY_TABLE;
    if (StringUtil.isNotEmpty(name) && DbImplUtil.isTypeKind(kind)) {
      return SqlTypeFactory.of(DataTypeFactory.of(name), this);
    }

    return SqlType.UNKNOWN;
  }

  @NotNull
  private SqlType getAsteriskType(@NotNull PsiElement element) {
    PsiElement parent = element.getParent();
    SqlExpression qualifier =
      element instanceof SqlReferenceExpression ? ((SqlReferenceExpression)element).getQualifierExpression() : null;

    // t.* takes the qualifier's type; a bare * takes the enclosing query's table type. With
    // neither, the result is an empty table.
    SqlType targetType = qualifier != null ? qualifier.getSqlType() : getUnqualifiedAsteriskType(element);
    if (targetType == null) {
      SqlTableType type = SqlTableTypeBase.EMPTY_TABLE;
      return type;
    }

    Dbms dbms = getDbms();
    // ClickHouse accepts an asterisk in any position.
    if (dbms == Dbms.CLICKHOUSE) {
      return targetType;
    }
    // An asterisk used as a function argument, as in count(*), is checked here.
    if (parent instanceof SqlExpressionList && parent.getParent() instanceof SqlFunctionCallExpression) {
      // On Postgres a qualified asterisk argument is accepted for any function.
      if ((dbms.isPostgres() && qualifier != null)) {
        return targetType;
      }
      BuiltinFunction definition = ((SqlFunctionCallExpression)parent.getParent()).getFunctionDefinition();
      if (definition == null) {
        SqlPrimitiveType type = SqlType.UNKNOWN;
        return type;
      }
      // Rejected when a qualified asterisk is used but the dialect does not support it in calls,
      // or when the function is not count (case-insensitive), or count_big on Microsoft. count(*)
      // keeps the target type; sum(*) gives UNKNOWN.
      if (!(qualifier == null || getDatabaseDialect().supportsQualifiedAsteriskInCalls()) ||
          (!Comparing.strEqual(definition.getName(), "count", false) &&
           !(dbms.isMicrosoft() && Comparing.strEqual(definition.getName(), "count_big", false)))) {
        SqlPrimitiveType type = SqlType.UNKNOWN;
        return type;
      }
    }
    else {
      // Outside calls, the code climbs past enclosing reference expressions, and on Postgres,
      // HSQLDB and H2 also past parentheses, to find the clause that holds the asterisk.
      PsiElement curParent = parent;
      while (curParent instanceof SqlReferenceExpression) curParent = curParent.getParent();
      if (dbms.isPostgres() || dbms.isHsqldb() || dbms.isH2()) {
        //(*).* pattern is allowed
        while (curParent instanceof SqlParenthesizedExpression) curParent = curParent.getParent();
      }
      // An asterisk is allowed in a select clause, directly in a DML instruction, in a FROM
      // directly under DML, or for MySQL in a generic clause under DML; anywhere else it is
      // UNKNOWN.
      if (!(curParent instanceof SqlSelectClause) &&
          !(curParent instanceof SqlDmlInstruction) &&
          !(curParent instanceof SqlFromClause && curParent.getParent() instanceof SqlDmlInstruction) &&
          !(dbms.isMysql() && PsiUtilCore.getElementType(curParent) == SqlCompositeElementTypes.SQL_CLAUSE && curParent.getParent() instanceof SqlDmlInstruction)) {
        SqlPrimitiveType type = SqlType.UNKNOWN;
        return type;
      }
    }

    return targetType;
  }
}
