/*
 * Builds DDL preview scripts from an edited schema model. traverse() walks DeObject roots, expands
 * children according to the dialog settings and turns the visited objects into create, alter or
 * drop actions. createTask() applies each action's object into the apply helper's target model
 * inside one modify block. It then hands the script generator either a single-model
 * CREATE_COMPLETE task or an alter task carrying source/target correspondences. Options passed to
 * setOptions are read on each later createTask call.
 */
package com.intellij.database.view;

import com.intellij.database.model.DasObject;
import com.intellij.database.model.ElementDelta;
import com.intellij.database.model.basic.BasicElement;
import com.intellij.database.model.basic.BasicModElement;
import com.intellij.database.model.basic.BasicModModel;
import com.intellij.database.model.basic.BasicModRoot;
import com.intellij.database.model.basic.BasicModel;
import com.intellij.database.model.basic.BasicNamespace;
import com.intellij.database.psi.DbDataSource;
import com.intellij.database.psi.DbRenamePsiElementProcessor;
import com.intellij.database.schemaEditor.DasSchemaExporters;
import com.intellij.database.schemaEditor.SchemaApplyHelper;
import com.intellij.database.schemaEditor.model.DeModel;
import com.intellij.database.schemaEditor.model.DeObject;
import com.intellij.database.schemaEditor.model.DeTable;
import com.intellij.database.script.generator.DefaultScriptingOptions;
import com.intellij.database.script.generator.ScriptCategory;
import com.intellij.database.script.generator.ScriptGenerator;
import com.intellij.database.script.generator.ScriptGenerators;
import com.intellij.database.script.generator.ScriptingAlterTask;
import com.intellij.database.script.generator.ScriptingAlterTaskBuilder;
import com.intellij.database.script.generator.ScriptingOptions;
import com.intellij.database.script.generator.ScriptingResult;
import com.intellij.database.script.generator.ScriptingSingleModelTask;
import com.intellij.database.script.generator.ScriptingSingleModelTaskBuilder;
import com.intellij.database.script.generator.ScriptingTask;
import com.intellij.database.util.DbImplUtil;
import com.intellij.database.util.ObjectPath;
import com.intellij.database.util.QNameUtil;
import com.intellij.database.util.SearchPath;
import com.intellij.database.view.editors.DdlPreview;
import com.intellij.database.view.models.EditorModelBase;
import com.intellij.database.view.ui.GenericEditingResultProcessor;
import com.intellij.database.view.ui.TableDialogSettings;
import com.intellij.openapi.util.Condition;
import com.intellij.psi.PsiElement;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.Function;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.containers.JBIterable;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ModelTraverserEx extends DdlPreview.ModelTraverser {
  /**
   * Default expansion rule: a lightExported object is expanded and skipped in favour of its
   * children, any other object is yielded itself; the cast assumes every traversed node is a
   * DeObject.
   */
  private static final Condition<DasObject> NORMAL_EXPAND = object -> ((DeObject)object).lightExported;
  /**
   * Expansion rule for replace and append-new-code modes: a table with an edited counterpart is
   * expanded only when it is unchanged, ignoring indices, foreign keys and keys that are not
   * declared inside the table's own SQL element.
   */
  private final Condition<DasObject> myModifiedChildExpand;
  private final SchemaApplyHelper myApplyHelper;
  private final ScriptGenerator myScriptGenerator;
  private final TableDialogSettings.Settings mySettings;
  private final EditorModelBase myModelBase;
  private final DeModel myModel;
  private ScriptingOptions myOptions = DefaultScriptingOptions.INSTANCE;

  public ModelTraverserEx(@NotNull TableDialogSettings.Settings settings, @NotNull EditorModelBase modelBase, @NotNull DeModel model, final @Nullable DbDataSource dataSource) {
    super(modelBase.getModel());
    mySettings = settings;
    myModelBase = modelBase;
    myModel = model;
    myModifiedChildExpand = new Condition<DasObject>() {
      @Override
      public boolean value(DasObject object) {
        DeTable table = ObjectUtils.tryCast(object, DeTable.class);
        if (table != null && table.getEditedObject() instanceof DeObject) {
          DeTable deEdited = ObjectUtils.tryCast(table.getEditedObject(), DeTable.class);
          Collection<DeObject> ignoreChildren1 = getIgnoredChildren(table);
          Collection<DeObject> ignoreChildren2 = getIgnoredChildren(deEdited);
          // An unaltered table is expanded so its children are visited one by one; an altered
          // table is yielded whole, which fails the condition.
          return !table.isAlteredIgnoringChild((DeObject)table.getEditedObject(), ignoreChildren1, ignoreChildren2);
        }
        return NORMAL_EXPAND.value(object);
      }

      private @NotNull Collection<DeObject> getIgnoredChildren(@Nullable DeTable deEdited) {
        // Joins indices, foreign keys and keys of the table and keeps those that pass
        // filterInternalDeclarations; a null table gives an empty set.
        Set<DeObject> ignored = deEdited != null
                                ? JBIterable.<DeObject>from(deEdited.indices).append(deEdited.foreignKeys).append(deEdited.keys)
                                            .filter(object -> filterInternalDeclarations((DeObject)object))
                                            .toSet()
                                : Collections.emptySet();
        return ignored;
      }

      private boolean filterInternalDeclarations(DeObject object) {
        PsiElement child = GenericEditingResultProcessor.getSqlElement(object, model.getExportHelper().getContext());
        PsiElement parent = GenericEditingResultProcessor.getSqlElement(object.getParent(), model.getExportHelper().getContext());
        // True unless both the child and its parent resolve to SQL elements and the parent's
        // element contains the child's; with strict false, identical elements also count as
        // contained.
        return child == null || parent == null || !PsiTreeUtil.isAncestor(parent, child, false);
      }
    };
    // The apply helper owns the target model that every traversed object is applied into, and the
    // script generator is picked for that same target model.
    myApplyHelper = new SchemaApplyHelper(DasSchemaExporters.createDefaultExporters(), model.getExportHelper().getContext(), model);

    myScriptGenerator = ScriptGenerators.INSTANCE.byModel(myApplyHelper.getTargetModel());
  }

  @Override
  public @NotNull ScriptingResult generate() {
    // Each call rebuilds the task, so every traversed action is applied again.
    return myScriptGenerator.makeScript(createTask());
  }

  @Override
  public void setOptions(@NotNull ScriptingOptions options) {
    myOptions = options;
  }

  @Override
  public @Nullable ScriptingTask getTask() {
    return createTask();
  }

  public @NotNull ScriptingTask createTask() {
    BasicModel baseModel = SchemaApplyHelper.unwrapDeModel(myModel);
    // Create mode is used when the wrapped model is not a DeModel, no base model can be unwrapped,
    // or the settings ask for anything but ALTER_CODE; for example CREATE_NEW_CODE always gives a
    // CREATE_COMPLETE task.
    boolean create = !(myModel.getModel() instanceof DeModel) ||
                     baseModel == null ||
                     mySettings.codeType != TableDialogSettings.Settings.CodeType.ALTER_CODE;
    BasicModModel model = myApplyHelper.getTargetModel();
    if (create) {
      ScriptingSingleModelTaskBuilder builder = new ScriptingSingleModelTaskBuilder(model, ScriptCategory.CREATE_COMPLETE);
      // Traversal and applying run in one modify of the target model, with markDirty before the
      // actions and cleanup after them.
      model.modify(BasicModRoot.class, r -> {
        myApplyHelper.markDirty();
        for (DdlPreview.ObjectAction action : traverse()) {
          // In create mode the traversal is expected to yield only CREATE actions.
          assert action.action == DdlPreview.ObjectAction.Action.CREATE;
          BasicModElement target = myApplyHelper.apply(action.object);
          builder.getElements().add(target);
        }
        ObjectPath objectPath = SearchPath.getCurrent(myModel.getExportHelper().getContext().getSearchPath());
        // The current namespace comes from the export context's search path, resolved against the
        // target model here and against the base model in alter mode.
        BasicNamespace current = QNameUtil.findByPath(model, objectPath).filter(BasicNamespace.class).first();
        builder.setCurrentNamespace(current);
        myApplyHelper.cleanup();
      });
      builder.setOptions(myOptions);
      ScriptingSingleModelTask task = builder.build();
      return task;
    } else {
      ScriptingAlterTaskBuilder builder = new ScriptingAlterTaskBuilder(baseModel, model);
      model.modify(BasicModRoot.class, r -> {
        myApplyHelper.markDirty();
        for (DdlPreview.ObjectAction action : traverse()) {
          // The source is the unwrapped original for ALTER and DROP and null for CREATE; the
          // target is null for DROP, so CREATE gives (null, target) and DROP gives (source, null).
          BasicElement source = action.action == DdlPreview.ObjectAction.Action.CREATE ? null : DbRenamePsiElementProcessor.unwrapDeElement(action.object);
          BasicModElement target = action.action == DdlPreview.ObjectAction.Action.DROP ? null : myApplyHelper.apply(action.object);
          assert action.action != DdlPreview.ObjectAction.Action.ALTER || (source != null && target != null);
          processCorrespondence(builder.getCorrespondence(), ElementDelta.create(source, target));
          if (action.action == DdlPreview.ObjectAction.Action.ALTER) {
            // An altered object's children are matched too, so their own changes reach the
            // correspondence.
            appendRecursive(action.object, builder.getCorrespondence());
          }
        }
        ObjectPath objectPath = SearchPath.getCurrent(myModel.getExportHelper().getContext().getSearchPath());
        BasicNamespace current = QNameUtil.findByPath(baseModel, objectPath).filter(BasicNamespace.class).first();
        builder.setCurrentNamespace(current);
        myApplyHelper.cleanup();
      });
      builder.setOptions(myOptions);
      ScriptingAlterTask task = builder.build();
      return task;
    }
  }

  /**
   * Adds a delta for each child already applied, pairing it with its unwrapped source, and
   * recurses only into children that have a source. Children of the edited counterpart that no
   * current child points to then get (source, null) deltas.
   */
  private void appendRecursive(DeObject object, Collection<ElementDelta<?>> correspondence) {
    Set<DeObject> existing = ContainerUtil.newHashSet();
    for (DeObject child : object.getChildren()) {
      ContainerUtil.addIfNotNull(existing, ObjectUtils.tryCast(child.getEditedObject(), DeObject.class));
      BasicElement t = myApplyHelper.getAlreadyApplied(child);
      // A child not yet applied by the helper has no target and is left out.
      if (t == null) {
        continue;
      }
      BasicElement s = DbRenamePsiElementProcessor.unwrapDeElement(child);
      processCorrespondence(correspondence, ElementDelta.create(s, t));

      if (s != null) {
        appendRecursive(child, correspondence);
      }
    }
    DeObject source = ObjectUtils.tryCast(object.getEditedObject(), DeObject.class);
    if (source != null) {
      for (DeObject child : source.getChildren()) {
        // existing holds the edited counterparts of the current children, so only counterparts
        // left without a match are added here.
        if (existing.contains(child)) continue;
        BasicElement s = DbRenamePsiElementProcessor.unwrapDeElement(child);
        if (s == null) continue;
        processCorrespondence(correspondence, ElementDelta.create(s, null));
      }
    }
  }

  private static void processCorrespondence(Collection<ElementDelta<?>> correspondence, ElementDelta<BasicElement> delta) {
    correspondence.add(delta);
    // The delta is always added; the model helper of the source element, or of the target if there
    // is no source, may then adjust the correspondence, and a delta with both sides null gets no
    // further processing.
    BasicElement o = (BasicElement)ObjectUtils.coalesce(delta.getSourceElement(), delta.getTargetElement());
    if (o != null) {
      DbImplUtil.getModelHelper(o).ddlPreviewProcessCorrespondence(correspondence, delta);
    }
  }

  @Override
  public @NotNull JBIterable<DdlPreview.ObjectAction> traverse() {
    // Starts from getRoots, expands with the mode-dependent condition, keeps only DeObjects and
    // lets the action generator turn them into actions.
    JBIterable<DdlPreview.ObjectAction> iterable = model.traverser().withRoots(getRoots())
      .expandAndSkip(getExpansionMethod())
      .filter(DeObject.class)
      .intercept(getActionGenerator());
    return iterable;
  }

  private @NotNull Function<Iterator<DeObject>, Iterator<DdlPreview.ObjectAction>> getActionGenerator() {
    // Each DeObject is flattened into the actions produced by AppendDroppedSiblings, configured
    // with the dialog settings.
    Function<Iterator<DeObject>, Iterator<DdlPreview.ObjectAction>> function = iterator -> JBIterable.once(iterator)
      .flatten(new GenericEditingResultProcessor.AppendDroppedSiblings(mySettings))
      .iterator();
    return function;
  }

  private @NotNull JBIterable<? extends DeObject> getRoots() {
    // ALTER_CODE walks every model root; other code types start from the edited objects only.
    JBIterable<? extends DeObject> iterable = mySettings.codeType == TableDialogSettings.Settings.CodeType.ALTER_CODE
                                              ? myModel.getModelRoots().filter(DeObject.class)
                                              : myModelBase.getEditedObjects();
    return iterable;
  }

  private @NotNull Condition<DasObject> getExpansionMethod() {
    boolean isReplace = mySettings.finalAction == TableDialogSettings.Settings.FinalAction.REPLACE_DDL;
    boolean isAppend = mySettings.finalAction == TableDialogSettings.Settings.FinalAction.APPEND_DDL;
    boolean isCreateNewCode = mySettings.codeType == TableDialogSettings.Settings.CodeType.CREATE_NEW_CODE;
    // && binds tighter than ||, so this reads isReplace || (isAppend && isCreateNewCode);
    // APPEND_DDL with ALTER_CODE therefore uses NORMAL_EXPAND.
    Condition<DasObject> condition = isReplace || isAppend && isCreateNewCode ? myModifiedChildExpand : NORMAL_EXPAND;
    return condition;
  }
}
