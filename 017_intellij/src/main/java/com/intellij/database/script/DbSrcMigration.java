/*
 * Turns edited database source files, which are SQL DDL files bound to objects of a data source
 * model, into an ALTER script. getObjects keeps only the files whose model element the script
 * generator can alter. buildMigrationTask parses those files into a fresh in-memory model, copies
 * properties from matching source elements, and pairs old and new elements into a correspondence
 * of deltas. perform then generates the script. showMigrationDialog chains these steps, formats
 * the result, shows a preview dialog and runs the confirmed statement.
 */
package com.intellij.database.script;

import com.intellij.database.dataSource.srcStorage.DbSrcUtils;
import com.intellij.database.dataSource.srcStorage.PersistentMarkup;
import com.intellij.database.model.DasObject;
import com.intellij.database.model.ElementDelta;
import com.intellij.database.model.MemoryTextStorage;
import com.intellij.database.model.ModelFactory;
import com.intellij.database.model.ModelUtil;
import com.intellij.database.model.ObjectKind;
import com.intellij.database.model.basic.BasicElement;
import com.intellij.database.model.basic.BasicModElement;
import com.intellij.database.model.basic.BasicModModel;
import com.intellij.database.model.basic.BasicModel;
import com.intellij.database.model.basic.BasicNamespace;
import com.intellij.database.model.families.Family;
import com.intellij.database.model.meta.BasicMetaUtils;
import com.intellij.database.psi.DbDataSource;
import com.intellij.database.psi.DbElement;
import com.intellij.database.script.generator.ScriptGenerator;
import com.intellij.database.script.generator.ScriptGenerators;
import com.intellij.database.script.generator.ScriptingAlterTask;
import com.intellij.database.script.generator.ScriptingAlterTaskBuilder;
import com.intellij.database.script.generator.ScriptingResult;
import com.intellij.database.script.generator.ScriptingTask;
import com.intellij.database.script.generator.ScriptingTaskKt;
import com.intellij.database.util.DasUtil;
import com.intellij.database.util.DbImplUtil;
import com.intellij.database.util.DbSqlUtil;
import com.intellij.database.util.LoaderContext;
import com.intellij.database.util.ObjectPaths;
import com.intellij.database.util.SearchPath;
import com.intellij.database.view.DatabaseRefactoringHandler;
import com.intellij.database.view.ui.DatabasePreviewDialog;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.RangeMarker;
import com.intellij.openapi.editor.impl.DocumentImpl;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.sql.dialects.SqlLanguageDialect;
import com.intellij.sql.psi.SqlFile;
import com.intellij.sql.psi.SqlPsiFacade;
import com.intellij.util.Functions;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.containers.JBIterable;
import com.intellij.util.containers.JBTreeTraverser;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * All members are static, and the class holds no state apart from its logger.
 */
public class DbSrcMigration {
  private static final Logger LOG = Logger.getInstance(DbSrcMigration.class);

  /**
   * Returns false for files that are not database source files, and for files with no local model
   * element, because the null element makes the element overload return false.
   */
  public static boolean isSupported(@NotNull VirtualFile file) {
    if (!DbSrcUtils.isDbSrcFile(file)) return false;
    BasicElement modElement = DbSrcUtils.findLocalDsObject(file.getPath(), BasicElement.class, false);
    return isSupported(modElement);
  }

  /**
   * Returns false when the element or its model is missing; otherwise the generator is picked from
   * the element's model.
   */
  public static boolean isSupported(@Nullable BasicElement element) {
    BasicModel model = element == null ? null : element.getModel();
    if (model == null) return false;
    ScriptGenerator service = ScriptGenerators.INSTANCE.byModel(model);
    return canRefactor(service, element);
  }

  private static boolean canRefactor(ScriptGenerator service, BasicElement element) {
    BasicModel model = element.getModel();
    // The alter capability is looked up by the server version of the model root, or by a null
    // version when the element has no model.
    return service.capabilities(element).getAlterAnything().get(model == null ? null : model.getRoot().getServerVersion());
  }

  public static ScriptingResult perform(@NotNull ScriptingTask task) {
    // The generator is chosen from the task's DBMS rather than from a model, so any task built by
    // buildMigrationTask can be performed here.
    ScriptGenerator ss = ScriptGenerators.INSTANCE.forDbms(ScriptingTaskKt.getDbms(task));
    return ss.makeScript(task);
  }

  /**
   * Files that are not database source files, that resolve to no element, or whose element cannot
   * be altered are skipped silently, and the output keeps input order.
   */
  @NotNull
  public static List<Pair<BasicElement, VirtualFile>> getObjects(@NotNull Project project, @NotNull Iterable<VirtualFile> files) {
    List<Pair<BasicElement, VirtualFile>> objects = ContainerUtil.newArrayList();
    BasicModel model = null;
    ScriptGenerator ss = null;

    for (VirtualFile file : files) {
      if (!DbSrcUtils.isDbSrcFile(file)) continue;
      BasicElement element = DbSrcUtils.findLocalDsObject(file.getPath(), BasicElement.class, false);
      if (element == null) continue;
      // The model is fixed by the first file that resolves to an element, so every later element
      // is checked with the generator of that first model.
      if (model == null) model = element.getModel();
      if (model != null) ss = ScriptGenerators.INSTANCE.byModel(model);
      if (ss == null || !canRefactor(ss, element)) continue;
      objects.add(Pair.create(element, file));
    }

    return objects;
  }

  @Nullable
  public static ScriptingResult migrate(@NotNull Project project,
                                        @NotNull BasicModel model,
                                        @NotNull Iterable<Pair<BasicElement, VirtualFile>> files,
                                        @Nullable BasicNamespace currentNamespace) {
    // Returns null when no file has an SqlFile PSI, or when the correspondence is empty because
    // there is nothing to alter.
    ScriptingAlterTask task = buildMigrationTask(project, model, files, currentNamespace);
    if (task == null || task.getCorrespondence().isEmpty()) return null;
    return perform(task);
  }

  @Nullable
  public static ScriptingAlterTask buildMigrationTask(@NotNull Project project,
                                                      @NotNull BasicModel model,
                                                      @NotNull Iterable<Pair<BasicElement, VirtualFile>> files,
                                                      @Nullable BasicNamespace currentNamespace) {
    // Null when none of the files yields an SqlFile PSI.
    List<Pair<BasicElement, SqlFile>> objects = findObjects(project, files);
    if (objects.isEmpty()) return null;

    // Each call parses into a new in-memory model of the source model's DBMS, so earlier runs
    // leave no state behind.
    BasicModModel targetModel = new ModelFactory(new MemoryTextStorage()).createModel(model.getDbms());
    ScriptingAlterTaskBuilder task = new ScriptingAlterTaskBuilder(model, targetModel);
    // Maps each parsed target element to its source element; buildFromSql fills it first and
    // fillCorrespondence reads and extends it, so this call order is required.
    Map<BasicModElement, BasicElement> copied = ContainerUtil.newHashMap();
    buildFromSql(project, model, objects, targetModel, copied);
    fillCorrespondence(task, copied, objects);
    task.setCurrentNamespace(currentNamespace);
    return task.build();
  }

  /**
   * A source element with no parsed counterpart produces a drop delta only for these kinds;
   * unmatched elements of any other kind produce no delta.
   */
  private static final Set<ObjectKind> DEPENDANT_OBJECTS = ContainerUtil.immutableSet(
    ObjectKind.COLUMN, ObjectKind.OBJECT_ATTRIBUTE, ObjectKind.FOREIGN_KEY, ObjectKind.KEY, ObjectKind.CHECK, ObjectKind.INDEX);

  /**
   * Writes deltas in three steps: every pair already matched during parsing, then source elements
   * matched or dropped under each file's object, then parsed elements with no source, which become
   * create deltas.
   */
  private static void fillCorrespondence(ScriptingAlterTaskBuilder task,
                                         Map<BasicModElement, BasicElement> copied,
                                         List<Pair<BasicElement, SqlFile>> objects) {
    // Reverse index from source element to target element, so findObject can resolve source
    // parents to their parsed counterparts.
    Map<BasicElement, BasicModElement> rev = ContainerUtil.newHashMap();
    for (Map.Entry<BasicModElement, BasicElement> e : copied.entrySet()) {
      task.getCorrespondence().add(ElementDelta.create(e.getValue(), e.getKey()));
      rev.put(e.getValue(), e.getKey());
    }

    for (Pair<BasicElement, SqlFile> p : objects) {
      JBTreeTraverser<BasicElement> traverser = task.getModel().traverser(true);

      for (BasicElement element : traverser.withRoot(p.first).traverse()) {
        if (rev.containsKey(element)) continue;

        // rev maps into the target model, so any match found under a resolved parent is a parsed
        // element.
        BasicModElement object = (BasicModElement)findObject(element, rev);
        if (object != null) {
          rev.put(element, object);
          copied.put(object, element);
          task.getCorrespondence().add(ElementDelta.create(element, object));
        }
        else {
          ObjectKind kind = element.getKind();
          if (DEPENDANT_OBJECTS.contains(kind)) {
            // A source element of a dependant kind with no parsed counterpart gets a delta with a
            // null target.
            task.getCorrespondence().add(ElementDelta.create(element, null));
          }
        }
      }

      // Walks the parsed subtree of the file's object; elements that no source matched get a delta
      // with a null source.
      for (BasicModElement element : traverser.withRoot(rev.get(p.first)).traverse().filter(BasicModElement.class)) {
        if (copied.containsKey(element)) continue;
        task.getCorrespondence().add(ElementDelta.create(null, element));
      }
    }
  }

  /**
   * Parses all files into targetModel and records in copied which source element each parsed
   * element stands for, copying that element's properties onto it.
   */
  private static void buildFromSql(@NotNull Project project,
                                   @NotNull BasicModel model,
                                   List<Pair<BasicElement, SqlFile>> objects,
                                   BasicModModel targetModel,
                                   Map<BasicModElement, BasicElement> copied) {
    List<SqlFile> files = ContainerUtil.newArrayListWithCapacity(objects.size());
    Map<DasObject, BasicElement> topObjects = ContainerUtil.newHashMap();
    Set<DasObject> rootBranch = ContainerUtil.newHashSet();

    for (Pair<BasicElement, SqlFile> p : objects) {
      files.add(p.second);
      BasicElement e = p.first;
      DasObject def = findObjectDefinition(p.second, e);
      // rootBranch starts with the files' own elements and grows as children are matched; only
      // children of its members can be matched by name.
      rootBranch.add(e);

      // Maps the definition to the element, then their parents to each other, and so on upward
      // while both exist and their kinds match, so enclosing definitions in the file line up with
      // the element's ancestors.
      while (def != null && e != null && def.getKind() == e.getKind()) {
        ContainerUtil.putIfNotNull(def, e, topObjects);
        def = def.getDasParent();
        e = e.getParent();
      }
    }

    SqlPsiFacade.getInstance(project).buildModel(targetModel, files, (t, s) -> {
      BasicModElement mod = (BasicModElement)t;
      if (copied.containsKey(mod)) return true;
      BasicElement src = topObjects.get(s);

      // Parsed elements that are not top definitions are matched by name through their parents,
      // but only when the source parent is already in rootBranch, which confines matches to the
      // files' own objects and their descendants.
      if (src == null) {
        src = findObject(mod, copied);
        if (src != null && !rootBranch.contains(src.getParent())) src = null;
        if (src != null) rootBranch.add(src);
      }

      if (src == null) return true;

      // The first matched element also copies the source root's properties onto the target root
      // once; recording the root in copied prevents repeating this.
      BasicModElement root = (BasicModElement)mod.getModel().getRoot();
      if (!copied.containsKey(root)) {
        BasicMetaUtils.copyProperties(model.getRoot(), root, true);
        copied.put(root, model.getRoot());
      }

      BasicMetaUtils.copyProperties(src, mod, true);
      copied.put(mod, src);
      // Returns true for skipped or unmatched elements, and for matched ones whether the source
      // element is in rootBranch.
      return rootBranch.contains(src);
    });
  }

  /**
   * Resolves by a direct map hit, or else by resolving the parent recursively and searching the
   * family of this element's kind under it; returns null when no ancestor maps or the parent has
   * no such family. The map may run in either direction between the two models.
   */
  @Nullable
  private static BasicElement findObject(@Nullable BasicElement mod, Map<? extends BasicElement, ? extends BasicElement> copied) {
    if (mod == null) return null;
    BasicElement element = copied.get(mod);
    if (element != null) return element;
    BasicElement p = findObject(mod.getParent(), copied);
    Family<?> family = p == null ? null : p.familyOf(mod.getKind());
    return family == null ? null : ModelUtil.findObject(family, mod);
  }

  /**
   * Takes the first DDL object in the file whose kind equals the target's kind, or null if there
   * is none.
   */
  private static DasObject findObjectDefinition(SqlFile file, BasicElement target) {
    return JBIterable.from(file.getDdl())
      .filter(DasObject.class)
      .filter(DasUtil.byKind(target.getKind()))
      .first();
  }

  /**
   * Skips files that have no document or whose PSI file is not an SqlFile.
   */
  @NotNull
  private static List<Pair<BasicElement, SqlFile>> findObjects(@NotNull Project project,
                                                               @NotNull Iterable<Pair<BasicElement, VirtualFile>> files) {
    FileDocumentManager dm = FileDocumentManager.getInstance();
    PsiDocumentManager pdm = PsiDocumentManager.getInstance(project);

    List<Pair<BasicElement, SqlFile>> objects = ContainerUtil.newArrayList();
    for (Pair<BasicElement, VirtualFile> file : files) {
      Document doc = dm.getDocument(file.second);
      SqlFile psiFile = doc == null ? null : ObjectUtils.tryCast(pdm.getPsiFile(doc), SqlFile.class);
      if (psiFile == null) continue;
      objects.add(Pair.create(file.first, psiFile));
    }
    return objects;
  }

  public static void showMigrationDialog(@NotNull DbDataSource dataSource, @NotNull Iterable<VirtualFile> files) {
    Project project = dataSource.getProject();
    // The namespace comes from the first resolved element; any is null when nothing resolved.
    List<Pair<BasicElement, VirtualFile>> objects = getObjects(project, files);
    BasicElement any = JBIterable.from(objects).filterMap(Functions.pairFirst()).first();
    BasicNamespace namespace = ObjectUtils.tryCast(DbImplUtil.getSearchPathObjectForSwitch(dataSource, any), BasicNamespace.class);
    ScriptingAlterTask task = null;
    if (!objects.isEmpty()) {
      // The first object's model is used for the whole task.
      BasicModel model = ObjectUtils.assertNotNull(objects.get(0).first.getModel());
      task = buildMigrationTask(project, model, objects, namespace);
    }
    CompositeText text = null;
    if (task != null && !task.getCorrespondence().isEmpty()) {
      text = perform(task).getScript();
    }
    // If no script was produced, the dialog shows empty text with a single "Generation failed"
    // error.
    if (text != null) {
      try {
        // Any Throwable from formatting is logged, and the unformatted script is kept.
        text = formatCompositeText(project, DbSqlUtil.getSqlDialect(dataSource), text);
      }
      catch (Throwable t) {
        LOG.warn("Formatting failed", t);
      }
    }
    SearchPath searchPath = ObjectPaths.searchPathOf(namespace);
    DatabasePreviewDialog dialog = new DatabasePreviewDialog(
      project, dataSource, searchPath, "Object Migration", "Script",
      text == null ? "" : text.getText().toString(), text == null ? Collections.singletonList("Generation failed") : Collections.emptyList());
    if (dialog.showAndGet()) {
      DatabaseRefactoringHandler handler = new DatabaseRefactoringHandler(dataSource, searchPath).setStatement(dialog.getStatement());
      LoaderContext context = handler.getContext();
      // Iterates the original files rather than the filtered objects, so every file that resolves
      // to a DbElement is included in the loader context.
      for (VirtualFile file : files) {
        DbElement item = DbSrcUtils.findDbElement(project, file.getPath(), DbElement.class, false);
        if (item != null) {
          context.include(item);
        }
      }
      handler.runStatements(false);
    }
  }

  /**
   * Joins the fragments in order into a fresh document with line separators converted to \n,
   * keeping a marker per fragment. After formatting, the markup is rebuilt from the markers'
   * shifted offsets. For example, "a\r\n" and "b" occupy [0,2) and [2,3) before formatting.
   */
  @NotNull
  public static PersistentMarkup formatCompositeText(@NotNull Project project,
                                                     @NotNull SqlLanguageDialect dialect,
                                                     @NotNull CompositeText text) {
    Document document = new DocumentImpl("", true);
    List<Pair<RangeMarker, CompositeText.Fragment>> ranges = ContainerUtil.newArrayList();
    for (CompositeText.Fragment fragment : text.getFragments()) {
      int start = document.getTextLength();
      document.insertString(start, StringUtil.convertLineSeparators(fragment.getText().toString()));
      int end = document.getTextLength();
      CompositeText.Kind kind = fragment.getKind();
      // non-reformattable fragments are guarded so the formatter leaves them intact
      RangeMarker marker = kind.getReformattable() ? document.createRangeMarker(start, end) : document.createGuardedBlock(start, end);
      ranges.add(Pair.create(marker, fragment));
    }
    SqlPsiFacade.getInstance(project).format(project, dialect, document);

    PersistentMarkup.Builder builder = new PersistentMarkup.Builder();
    for (Pair<RangeMarker, CompositeText.Fragment> range : ranges) {
      // Markers invalidated by formatting are dropped with a warning, so the result can hold fewer
      // fragments than the input.
      if (!range.first.isValid()) {
        LOG.warn("Range marker died during formatting");
        continue;
      }
      builder.add(range.second.getKind(), range.first.getStartOffset(), range.first.getEndOffset(), range.second.getError());
    }
    return builder.build(document.getText());
  }
}
