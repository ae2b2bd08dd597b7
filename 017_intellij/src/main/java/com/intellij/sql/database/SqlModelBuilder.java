/*
 * Builds a database model from the object definitions and ALTER or COMMENT statements found in SQL
 * files. Callers call begin, then introspect (possibly several times) and finally end. begin
 * creates a staging wrapper over the target model and a per-pass file processor. introspect feeds
 * files to the processor inside the staging model and, on a time budget or at the last file,
 * applies the staged changes to the real model and rebuilds the element-to-PSI mapping. end
 * removes elements left sync-pending, sorts families and finalizes every element.
 */
package com.intellij.sql.database;

import com.intellij.database.Dbms;
import com.intellij.database.model.DasNamespace;
import com.intellij.database.model.DasObject;
import com.intellij.database.model.ObjectKind;
import com.intellij.database.model.PsiObject;
import com.intellij.database.model.basic.BasicElement;
import com.intellij.database.model.basic.BasicModElement;
import com.intellij.database.model.basic.BasicModModel;
import com.intellij.database.model.basic.BasicModNamedElement;
import com.intellij.database.model.basic.BasicModRoot;
import com.intellij.database.model.basic.BasicModRoutine;
import com.intellij.database.model.basic.BasicTable;
import com.intellij.database.model.families.ModFamily;
import com.intellij.database.util.DbSqlUtil;
import com.intellij.database.util.ObjectPath;
import com.intellij.database.util.ObjectPaths;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.ProgressIndicatorProvider;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.SmartPointerManager;
import com.intellij.psi.SmartPsiElementPointer;
import com.intellij.psi.impl.FakePsiElement;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.sql.dialects.SqlLanguageDialect;
import com.intellij.sql.dialects.SqlLanguageDialectEx;
import com.intellij.sql.psi.SqlAlterStatement;
import com.intellij.sql.psi.SqlClause;
import com.intellij.sql.psi.SqlCompositeElementTypes;
import com.intellij.sql.psi.SqlDbElementType;
import com.intellij.sql.psi.SqlDefinition;
import com.intellij.sql.psi.SqlElement;
import com.intellij.sql.psi.SqlExpression;
import com.intellij.sql.psi.SqlFile;
import com.intellij.sql.psi.SqlReferenceExpression;
import com.intellij.sql.psi.SqlRenameToClause;
import com.intellij.sql.psi.impl.SqlCommentStatementImpl;
import com.intellij.sql.psi.impl.SqlFileImpl;
import com.intellij.sql.psi.impl.SqlImplUtil;
import com.intellij.sql.psi.stubs.SqlStubbedElement;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.containers.JBIterable;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SqlModelBuilder {
  private final Project myProject;
  private final BasicModModel myModel;
  private final SqlObjectBuilder myObjectBuilder;
  /**
   * Source object to model element; handed to the staging wrapper in begin and seeded from the
   * mapping in introspect when empty, cleared in end.
   */
  private final Map<DasObject, BasicElement> mySources = ContainerUtil.newHashMap();
  /**
   * Model element to smart pointer of the SQL element it came from; replaced by a merged copy on
   * every apply.
   */
  private Map<BasicElement, SmartPsiElementPointer<SqlElement>> myMapping;
  private SqlTxModelWrapper myStagingModel;
  private SqlFileProcessor myProcessor;
  /**
   * Set once introspect has applied at least once since begin; end only runs finish when it is
   * set.
   */
  private boolean myApplied = false;

  public SqlModelBuilder(@NotNull Project project, @NotNull BasicModModel model, @NotNull Map<BasicElement, SmartPsiElementPointer<SqlElement>> mapping) {
    this(project, SqlObjectBuilder.EXTENSION.forDbms(model.getDbms()), model, mapping);
  }

  public SqlModelBuilder(@NotNull Project project,
                         @NotNull SqlObjectBuilder objectBuilder,
                         @NotNull BasicModModel model,
                         @NotNull Map<BasicElement, SmartPsiElementPointer<SqlElement>> mapping) {
    myProject = project;
    myModel = model;
    myMapping = mapping;
    myObjectBuilder = objectBuilder;
  }

  /**
   * Must run before introspect, which uses the staging model and processor created here; calling
   * it again discards any unapplied staged work.
   */
  public void begin(boolean saveSources) {
    myStagingModel = new SqlTxModelWrapper(myModel, mySources, saveSources);
    myProcessor = new SqlFileProcessor(myProject, myStagingModel, myObjectBuilder);
    myApplied = false;
  }

  /**
   * Processes files from index start and returns the index to resume from. syncTimeout of -1
   * disables the time limit; otherwise, e.g. with syncTimeout 500 and the third file pushing
   * elapsed time to 600 ms, the pass stops after that file, applies, and returns start + 3. If
   * start is already at or past the end, nothing is applied and files.size() is returned.
   */
  public int introspect(@NotNull List<SqlFile> files, int start, boolean clear, long syncTimeout) {
    // Rebuilds the source lookup from the previous mapping, skipping pointers whose element is
    // gone or is not a DasObject.
    if (mySources.isEmpty() && !myMapping.isEmpty()) {
      for (Map.Entry<BasicElement, SmartPsiElementPointer<SqlElement>> entry : myMapping.entrySet()) {
        DasObject object = ObjectUtils.tryCast(entry.getValue().getElement(), DasObject.class);
        if (object == null) continue;
        mySources.put(object, entry.getKey());
      }
    }

    ProgressIndicator indicator = ProgressIndicatorProvider.getGlobalProgressIndicator();
    long time = System.currentTimeMillis();
    for (int i = start; i < files.size(); ++i) {
      SqlFile file = files.get(i);
      if (indicator != null) {
        indicator.setFraction(i / (files.size() + 0.0));
        indicator.setText2(file.getName());
      }
      myStagingModel.modify(() -> myProcessor.process(file));
      long cur = System.currentTimeMillis();
      // && binds tighter than ||, so the last file always triggers an apply regardless of the
      // timeout.
      if (syncTimeout != -1 && cur - time > syncTimeout || i + 1 == files.size()) {
        myMapping = apply(myProcessor, clear);
        myApplied = true;
        return i + 1;
      }
    }
    return files.size();
  }

  @NotNull
  public Map<BasicElement, SmartPsiElementPointer<SqlElement>> getMapping() {
    return myMapping;
  }

  public void end() {
    // Nothing to finish if no apply happened, so the model is left untouched in that case.
    if (myApplied) myModel.modify(BasicModRoot.class, r -> finish());
    myStagingModel = null;
    myProcessor = null;
    myApplied = false;
    mySources.clear();
  }

  /**
   * @noinspection SameParameterValue
   */
  @NotNull
  public Map<BasicElement, SmartPsiElementPointer<SqlElement>> apply(SqlFileProcessor processor, boolean clear) {
    Map<BasicElement, SmartPsiElementPointer<SqlElement>> tmp = processor.reverseMap();
    myModel.modify(BasicModRoot.class, r -> {
      // Marking everything sync-pending first means elements not produced again by this pass are
      // dropped later by finish.
      if (clear) prepare();
      processor.apply();
    });

    Map<BasicElement, SmartPsiElementPointer<SqlElement>> result = ContainerUtil.newHashMap(myMapping);

    new SqlTxModelWrapper.TwoModelVisitor() {
      @Override
      public void visit(@NotNull BasicElement guide, @NotNull BasicElement guided) {
        // putIfNotNull skips guided elements that have no pointer, so older entries for them
        // survive.
        ContainerUtil.putIfNotNull(guide, tmp.get(guided), result);
        super.visit(guide, guided);
      }
    }.visit(myModel.getRoot(), processor.getRoot());

    return result;
  }

  /**
   * Marks all children of every family in the real model as sync-pending; finish removes whichever
   * ones are still pending.
   */
  public void prepare() {
    for (BasicModElement element : myModel.traverser().preOrderDfsTraversal().filter(BasicModElement.class)) {
      for (ModFamily<?> family : element.getFamilies()) {
        family.markChildrenAsSyncPending();
      }
    }
  }

  public void finish() {
    for (BasicModElement element : myModel.traverser().preOrderDfsTraversal().filter(BasicModElement.class)) {
      for (ModFamily<?> family : element.getFamilies()) {
        family.removeSyncPendingChildren();
        family.sort();
      }
    }
    finalizeObjects();
  }

  public void finalizeObjects() {
    for (BasicModElement element : myModel.traverser().preOrderDfsTraversal().filter(BasicModElement.class)) {
      myObjectBuilder.finalize(element);
    }
  }

  /**
   * Decides which parent/child kind pairs are silently skipped when the model has no family for
   * the child. For example, a ROLE under a SCHEMA is always ignored; under Oracle, anything under
   * a BODY is ignored, as are an OPERATOR or a kind named LIBRARY under a SCHEMA.
   */
  public static boolean isIgnored(Dbms dbms, ObjectKind parentKind, ObjectKind childKind) {
    if (childKind == SqlDbElementType.ANY) {
      return true;
    }
    if (parentKind == ObjectKind.SCHEMA && childKind == ObjectKind.ROLE) {
      return true;
    }
    if (dbms.isOracle()) {
      if (parentKind == ObjectKind.BODY) return true;
      if (parentKind == ObjectKind.SCHEMA) {
        return childKind == ObjectKind.OPERATOR ||
               childKind == ObjectKind.EXCEPTION ||
               "LIBRARY".equals(childKind.name()) ||
               "INDEX TYPE".equals(childKind.name());
      }
    }
    if (parentKind == ObjectKind.OBJECT_TYPE) {
      return childKind == SqlDbElementType.CONSTRAINT;
    }
    return false;
  }

  protected void buildObject(@NotNull BasicModElement target, @NotNull DasObject obj) {
    myObjectBuilder.build(target, obj);
  }

  /**
   * A FakeDefinition is replaced by its first delegate when one exists; otherwise the object is
   * returned as is, including null.
   */
  private static DasObject unwrapFake(DasObject obj) {
    if (obj instanceof SqlFileImpl.FakeDefinition) {
      SqlDefinition delegate = (SqlDefinition)((SqlFileImpl.FakeDefinition)obj).delegates().first();
      if (delegate != null) return delegate;
    }
    return obj;
  }

  /**
   * Walks PSI objects into the staging model, resolving parents first so children always have a
   * target.
   */
  private class SqlFileProcessor {
    private final Project myProject;
    /**
     * Keyed by object path; a null result is stored through notNullize as a marker, so a lookup
     * that finds an entry means 'already handled' even when nullize turns it back to null.
     */
    private final Map<ObjectPath, BasicModElement> myObjects = ContainerUtil.newHashMap();
    private final Set<DasObject> myProcessed = ContainerUtil.newHashSet();
    /**
     * Parents that were processed only on demand for a child; their own children are processed
     * later by processDelayed. Insertion order is kept.
     */
    private final Set<DasObject> myDelayed = ContainerUtil.newLinkedHashSet();
    private final SqlTxModelWrapper myModel;
    private SqlLanguageDialectEx myLanguage;
    private final SqlObjectBuilder myObjectBuilder;
    private final Dbms myDbms;
    /**
     * Per Oracle package element, the package PSI whose members were last seen, used to detect a
     * new package specification.
     */
    private final Map<DasObject, PsiElement> myOraPackageRestarter = ContainerUtil.newHashMap();

    SqlFileProcessor(@NotNull Project project, @NotNull SqlTxModelWrapper model, @NotNull SqlObjectBuilder objectBuilder) {
      myProject = project;
      myModel = model;
      myObjectBuilder = objectBuilder;
      myDbms = myModel.getDbms();
    }

    /**
     * Takes one entry at a time instead of iterating, because processing children can add more
     * delayed parents while the loop runs.
     */
    public void processDelayed() {
      while (!myDelayed.isEmpty()) {
        Iterator<DasObject> it = myDelayed.iterator();
        DasObject d = it.next();
        it.remove();
        d.getDasChildren(null).forEach(o -> process(o));
      }
    }

    public void process(@NotNull SqlFile file) {
      // Sets the dialect used by getKind, so getKind is only valid after a file has been started.
      myLanguage = (SqlLanguageDialectEx)file.getSqlLanguage();
      ProgressIndicator indicator = ProgressIndicatorProvider.getGlobalProgressIndicator();
      for (DasObject obj : file.traverser().preOrderDfsTraversal()) {
        if (indicator != null) indicator.checkCanceled();
        process(obj);
      }

      for (SqlAlterStatement stmt : SqlImplUtil.sqlElements(file).filter(SqlAlterStatement.class)) {
        if (stmt instanceof SqlCommentStatementImpl) {
          SqlCommentStatementImpl commentStatement = (SqlCommentStatementImpl)stmt;
          IElementType type = commentStatement.getElementType();
          // Comment statements of other element types are skipped entirely and not treated as
          // ALTER targets.
          if (type == SqlCompositeElementTypes.SQL_COMMENT_STATEMENT) processCommentStmt(commentStatement);
          continue;
        }

        SqlReferenceExpression reference = stmt.getAlterTargetReference();
        DasObject resolved = reference == null ? null : ObjectUtils.tryCast(reference.resolve(), DasObject.class);
        BasicModElement element = resolved == null ? null : process(resolved);
        if (element != null) {
          myObjectBuilder.build(element, stmt);
        }
      }

      processDelayed(); // process the children of delayed parents
    }

    /**
     * Each clause names its own target, or falls back to the statement's target. The comment text
     * is the expression after the clause's reference, or the first expression in the clause when
     * it has no reference. Clauses lacking either part, or whose target does not resolve to a
     * named model element, are skipped.
     */
    private void processCommentStmt(@NotNull SqlCommentStatementImpl stmt) {
      SqlReferenceExpression tgt = stmt.getAlterTargetReference();
      for (SqlClause clause : SqlImplUtil.sqlChildren(stmt).filter(SqlClause.class)) {
        SqlReferenceExpression ref = PsiTreeUtil.getChildOfType(clause, SqlReferenceExpression.class);
        SqlExpression comment = ref == null
                                ? PsiTreeUtil.getChildOfType(clause, SqlExpression.class)
                                : PsiTreeUtil.getNextSiblingOfType(ref, SqlExpression.class);
        if (ref == null) ref = tgt;
        if (ref == null || comment == null) continue;
        DasObject target = ObjectUtils.tryCast(ref.resolve(), DasObject.class);
        BasicModNamedElement processed = target == null ? null : ObjectUtils.tryCast(process(target), BasicModNamedElement.class);
        if (processed == null) continue;
        myObjectBuilder.build(processed, comment);
      }
    }

    @Nullable
    private BasicModElement process(@NotNull DasObject obj) {
      // Skips rename clauses and real PSI elements that are neither fake nor stubbed; only such
      // fake or stubbed objects or non-PSI objects reach the model.
      if (obj instanceof SqlRenameToClause || obj instanceof PsiElement && !(obj instanceof FakePsiElement) && !(obj instanceof SqlStubbedElement)) {
        return null;
      }
      obj = unwrapFake(obj);
      ObjectPath path = ObjectPaths.of(obj);
      // Already handled: return the cached element, with the null marker converted back to null.
      if (myProcessed.contains(obj)) {
        return myModel.nullize(myObjects.get(path));
      }
      // Resolving the parent first may recursively create it and record this object's children for
      // later.
      BasicModElement parent = getParent(obj);
      return processSingle(obj, path, parent);
    }

    private void processSingle(@NotNull DasObject obj, @Nullable BasicModElement parent) {
      processSingle(obj, ObjectPaths.of(unwrapFake(obj)), parent);
    }

    @Nullable
    private BasicModElement processSingle(@NotNull DasObject obj, @NotNull ObjectPath path, @Nullable BasicModElement parent) {
      ObjectKind kind = getKind(obj);

      // Recorded as processed with no element, so later lookups return null without retrying.
      if (myModel.getMetaModel().findKind(kind.code()) == null) {
        // model does not support this object kind
        markObjectReady(path, obj, null);
        return null;
      }

      processOddities(obj, parent, kind);

      BasicModElement target = myModel.createOrGet(obj, parent, path, kind);
      // Recorded before children are processed, so recursive parent lookups find this target
      // instead of creating it again.
      markObjectReady(path, obj, target);
      if (target == null) {
        boolean ignored = false;
        // Walks up the path pairs; e.g. a column path under an Oracle BODY is ignored because some
        // pair (BODY, child) matches.
        for (ObjectPath p = path; p.parent != null && !ignored; p = p.parent) {
          if (isIgnored(myDbms, p.parent.kind, p.kind)) {
            ignored = true;
          }
        }

        ObjectKind parentKind = parent == null ? ObjectKind.NONE : parent.getKind();
        if (!ignored && !isIgnored(myDbms, parentKind, obj.getKind())) {
          SqlLanguageDialect lang = DbSqlUtil.getSqlDialect(ObjectUtils.tryCast(obj, PsiElement.class));
          // No warning for objects written in another DBMS's dialect than the model's.
          boolean ignore = lang != null && lang.getDbms() != myModel.getDbms();
          if (!ignore) com.intellij.database.script.SqlModelBuilderUtils
            .hardWarning("No family " + kind.code() + " in " + parentKind.code());
        }
      }
      else {
        // Namespaces and packages keep collecting children across statements. Any other target
        // starts fresh: its existing children become sync-pending before being produced again.
        if (!isAppendable(target)) target.getFamilies().forEach(ModFamily::markChildrenAsSyncPending);

        // Columns and arguments are built before the object itself so they exist when buildObject
        // runs.
        processRequiredChildren(obj, target);

        buildObject(target, obj);
      }
      return target;
    }

    @NotNull
    private ObjectKind getKind(@NotNull DasObject obj) {
      // Oracle object types declared inside a package are modelled as alias types; other kinds go
      // through the dialect's unaliasing.
      if (myLanguage.getDbms().isOracle() && obj.getKind() == ObjectKind.OBJECT_TYPE) {
        DasObject p = obj.getDasParent();
        if (p != null && p.getKind() == ObjectKind.PACKAGE) return ObjectKind.ALIAS_TYPE;
      }
      return myLanguage.unaliased(obj.getKind());
    }

    private void processRequiredChildren(@NotNull DasObject obj, @NotNull BasicModElement target) {
      if (target instanceof BasicTable) {
        for (DasObject column : obj.getDasChildren(ObjectKind.COLUMN)) {
          processSingle(column, target);
        }
      }

      if (target instanceof BasicModRoutine) {
        for (DasObject argument : obj.getDasChildren(ObjectKind.ARGUMENT)) {
          processSingle(argument, target);
        }
      }
    }

    private void markObjectReady(ObjectPath path, @NotNull DasObject obj, @Nullable BasicModElement target) {
      myObjects.put(path, myModel.notNullize(target));
      myProcessed.add(obj);
    }

    /**
     * When an Oracle package member comes from a different package statement than the previous
     * member did, all non-BODY families of the package are marked sync-pending, so the newer
     * specification replaces the older members.
     */
    private void processOddities(@NotNull DasObject obj, @Nullable BasicModElement parent, @NotNull ObjectKind kind) {
      if (myDbms.isOracle() && parent != null && parent.getKind() == ObjectKind.PACKAGE && kind != ObjectKind.BODY) {
        // Follows the context chain from the object itself; skip(1) drops the object when it is a
        // PsiObject, leaving its nearest enclosing PsiObject.
        PsiObject pkg = JBIterable.generate(ObjectUtils.tryCast(obj, PsiElement.class), e -> e.getContext()).filter(PsiObject.class).skip(1).first();
        if (pkg != null && pkg.getKind() == ObjectKind.PACKAGE) {
          PsiElement element = myOraPackageRestarter.get(parent);
          if (element == null || element != pkg) {
            myOraPackageRestarter.put(parent, pkg);

            JBIterable.from(parent.getFamilyKinds()).filter(k -> k != ObjectKind.BODY).transform(parent::familyOf)
              .forEach(ModFamily::markChildrenAsSyncPending);

          }
        }
      }
    }

    @Nullable
    private BasicModElement getParent(@NotNull DasObject obj) {
      DasObject parent = unwrapFake(obj.getDasParent());
      // A parent whose kind the metamodel does not allow for this child is dropped, making the
      // child top-level.
      if (parent != null && !isValidParent(parent, obj)) {
        parent = null;
      }

      ObjectKind kind = parent == null ? ObjectKind.NONE : parent.getKind();
      if (kind == ObjectKind.NONE || kind == ObjectKind.ROOT) return myModel.getEmptyParent(getKind(obj));

      ObjectPath parentPath = ObjectPaths.of(parent);
      BasicModElement element = myObjects.get(parentPath);
      if (element != null) return myModel.nullize(element);

      // Namespaces are not delayed, so their whole contents are not pulled in just because one
      // child referenced them.
      if (!(parent instanceof DasNamespace)) myDelayed.add(parent);
      return process(parent);
    }

    private boolean isValidParent(DasObject parent, @NotNull DasObject obj) {
      ObjectKind pk = getKind(parent);
      // A NONE parent is checked as ROOT; any child of a BODY is accepted without consulting the
      // metamodel.
      pk = pk == ObjectKind.NONE ? ObjectKind.ROOT : pk;
      ObjectKind ck = getKind(obj);
      if (pk == ObjectKind.BODY) {
        return true;
      }
      return myModel.getDialect().getMetaModel().getChildKinds(pk).contains(ck);
    }

    /**
     * Builds staging element to smart pointer for each processed SqlElement. Objects recorded with
     * no element (the null marker) are left out.
     */
    @NotNull
    public Map<BasicElement, SmartPsiElementPointer<SqlElement>> reverseMap() {
      Map<BasicElement, SmartPsiElementPointer<SqlElement>> res = ContainerUtil.newHashMap();
      SmartPointerManager pointerManager = SmartPointerManager.getInstance(myProject);
      for (DasObject obj : myProcessed) {
        SqlElement object = ObjectUtils.tryCast(obj, SqlElement.class);
        if (object == null) continue;
        BasicModElement target = myObjects.get(ObjectPaths.of(obj));
        if (myModel.nullize(target) == null) continue;
        res.put(target, pointerManager.createSmartPsiElementPointer(object));
      }
      return res;
    }

    public void apply() {
      // Dirty staging elements are finalized before the wrapper pushes its changes into the real
      // model.
      myModel.getDirty().forEach(myObjectBuilder::finalize);
      myModel.apply();
    }

    @NotNull
    public BasicElement getRoot() {
      return myModel.getRoot();
    }
  }

  /**
   * Namespaces and packages are appendable: their existing children are not reset when the element
   * is processed again.
   */
  private static boolean isAppendable(BasicModElement target) {
    return target instanceof DasNamespace || target.getKind() == ObjectKind.PACKAGE;
  }
}
