/*
 * Backs the parameter table of the JavaScript change-signature dialog. The constructor picks the
 * columns from its flags and from the context element's file type. Each row item wraps a
 * JSParameterInfo plus three expression code fragments (type, default value, initializer) parsed
 * against the shared context element. The type and initializer columns edit those fragments in JS
 * editor fields, the name column edits the declaration text as a plain string, and the optional
 * column toggles a boolean on the parameter.
 */
package com.intellij.lang.javascript.refactoring.changeSignature;

import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.parsing.JavaScriptParserBase;
import com.intellij.lang.javascript.psi.JSElementFactory;
import com.intellij.lang.javascript.psi.JSExpressionCodeFragment;
import com.intellij.lang.javascript.refactoring.ui.JSEditorTextField;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.fileTypes.LanguageFileType;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.IntentionFilterOwner;
import com.intellij.psi.PsiCodeFragment;
import com.intellij.psi.PsiElement;
import com.intellij.psi.search.ProjectScope;
import com.intellij.refactoring.changeSignature.ParameterTableModelBase;
import com.intellij.refactoring.changeSignature.ParameterTableModelItemBase;
import com.intellij.refactoring.ui.CodeFragmentTableCellEditorBase;
import com.intellij.refactoring.ui.CodeFragmentTableCellRenderer;
import com.intellij.refactoring.ui.StringTableCellEditor;
import com.intellij.ui.BooleanTableCellEditor;
import com.intellij.ui.BooleanTableCellRenderer;
import com.intellij.ui.ColoredTableCellRenderer;
import com.intellij.ui.EditorTextField;
import com.intellij.ui.SimpleTextAttributes;
import com.intellij.util.ui.ColumnInfo;

import java.util.ArrayList;
import java.util.Collection;

import javax.swing.JTable;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSParameterTableModel extends ParameterTableModelBase<JSParameterInfo, JSParameterTableModelItem> {

  /**
   * Rejects every intention action; each fragment created below installs it, so editing a cell
   * never offers intentions.
   */
  private final static IntentionFilterOwner.IntentionActionsFilter intentionsNotAvailable = intentionAction -> false;

  public JSParameterTableModel(@NotNull PsiElement defaultValueContext,
                               @Nullable String defaultValueColumnTitle,
                               boolean showTypeColumn,
                               boolean showInitializerColumn,
                               boolean showOptionalColumn) {
    // The same element is passed as both contexts to the base class, and its file type drives
    // highlighting in the type, initializer and default-value editors.
    super(defaultValueContext, defaultValueContext,
          getColumns(defaultValueContext.getProject(), defaultValueColumnTitle, showTypeColumn, showInitializerColumn, showOptionalColumn,
                     JSChangeSignatureDialog.getFileTypeFromContext(defaultValueContext)));
  }

  /**
   * Column order is type, name, initializer, default value, optional flag, with only the name
   * column unconditional. For example showTypeColumn=false, a null title and the other two flags
   * true gives three columns: name, initializer, optional.
   */
  private static ColumnInfo[] getColumns(Project project, @Nullable String defaultValueColumnTitle, boolean showTypeColumn, boolean showInitializerColumn, boolean showOptionalColumn, LanguageFileType dialect) {
    Collection<ColumnInfo> result = new ArrayList<>();
    if (showTypeColumn) {
      //noinspection unchecked
      result.add(new JSTypeColumn(project, dialect));
    }
    result.add(new DeclarationColumn(project));
    if (showInitializerColumn) {
      result.add(new InitializerColumn(project, dialect));
    }
    // A null title means the default-value column is left out entirely, not shown untitled.
    if (defaultValueColumnTitle != null) {
      result.add(new DefaultValueColumn(project, dialect, defaultValueColumnTitle));
    }

    if (showOptionalColumn) {
      result.add(new OptionalFlagColumn());
    }
    return result.toArray(new ColumnInfo[result.size()]);
  }

  @Override
  protected JSParameterTableModelItem createRowItem(@Nullable JSParameterInfo parameterInfo) {
    // A null info means a freshly added row: empty texts, old index -1 (which OptionalFlagColumn
    // reads as "new parameter"), not optional, and the dialect of the context element.
    if (parameterInfo == null) {
      parameterInfo = new JSParameterInfo("", "", "", "", -1, false, DialectDetector.dialectOfElement(myDefaultValueContext));
    }

    // Every row gets its own fragments, so edits in one row never leak into another; the texts
    // seed their documents.
    final JSExpressionCodeFragment paramTypeCodeFragment = createParameterTypeCellFragment(parameterInfo.getTypeText(), myDefaultValueContext);
    final JSExpressionCodeFragment defaultValueCodeFragment = createDefaultValueCellFragment(parameterInfo.getDefaultValue(), myDefaultValueContext);
    final JSExpressionCodeFragment initializerCodeFragment = createInitializerCellFragment(parameterInfo.getInitializer(), myDefaultValueContext);

    return new JSParameterTableModelItem(parameterInfo, paramTypeCodeFragment, defaultValueCodeFragment, initializerCodeFragment);
  }

  /**
   * Type fragments resolve against the all-scope, so library types are found, and are parsed as a
   * parameter type with top-level completion on; null text becomes an empty fragment.
   */
  public static JSExpressionCodeFragment createParameterTypeCellFragment(String text, PsiElement context) {
    final JSExpressionCodeFragment fragment =
      JSElementFactory.createExpressionCodeFragment(context.getProject(), StringUtil.notNullize(text), context,
                                                    JSChangeSignatureDialog.getDialectFromContext(context),
                                                    ProjectScope.getAllScope(context.getProject()), JSElementFactory.TopLevelCompletion.YES,
                                                    JavaScriptParserBase.ForceContext.Parameter);
    fragment.setIntentionActionsFilter(intentionsNotAvailable);
    return fragment;

  }
  
  /**
   * Default values are parsed and completed exactly like initializers.
   */
  public static JSExpressionCodeFragment createDefaultValueCellFragment(String text, PsiElement context) {
    return createInitializerCellFragment(StringUtil.notNullize(text), context);
  }

  /**
   * Initializer fragments resolve only within project scope, complete literal values, and use no
   * forced parse context.
   */
  public static JSExpressionCodeFragment createInitializerCellFragment(String text, PsiElement context) {
    final JSExpressionCodeFragment fragment =
      JSElementFactory.createExpressionCodeFragment(context.getProject(), StringUtil.notNullize(text), context,
                                                    JSChangeSignatureDialog.getDialectFromContext(context),
                                                    ProjectScope.getProjectScope(context.getProject()),
                                                    JSElementFactory.TopLevelCompletion.LITERAL_VALUES, null);
    fragment.setIntentionActionsFilter(intentionsNotAvailable);
    return fragment;
  }

  /**
   * Keeps its own copy of the file type because the editor built in doCreateEditor needs it.
   */
  private static class JSTypeColumn extends TypeColumn<JSParameterInfo, JSParameterTableModelItem> {
    private final LanguageFileType myLanguageFileType;

    public JSTypeColumn(Project project, LanguageFileType languageFileType) {
      super(project, languageFileType, JSBundle.message("change.signature.column.type"));
      myLanguageFileType = languageFileType;
    }

    @Override
    public TableCellEditor doCreateEditor(JSParameterTableModelItem item) {
      // Editing happens in a JSEditorTextField over the fragment's document.
      return new CodeFragmentTableCellEditorBase(myProject, myLanguageFileType) {
        @Override
        protected EditorTextField createEditorField(Document document) {
          return new JSEditorTextField(myProject, document, false, null);
        }
      };
    }
  }

  /**
   * Shows and edits the parameter's declaration text as an ordinary string cell.
   */
  private static class DeclarationColumn extends ColumnInfoBase<JSParameterInfo, JSParameterTableModelItem, String> {
    private final Project myProject;

    public DeclarationColumn(Project project) {
      super(JSBundle.message("change.signature.column.name"));
      myProject = project;
    }

    @Override
    protected TableCellRenderer doCreateRenderer(JSParameterTableModelItem item) {
      return new ColoredTableCellRenderer() {
        @Override
        public void customizeCellRenderer(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
          // A null value leaves the cell blank instead of failing the cast.
          if (value == null) return;
          append((String)value, new SimpleTextAttributes(SimpleTextAttributes.STYLE_PLAIN, null));
        }
      };
    }

    @Nullable
    @Override
    public String valueOf(JSParameterTableModelItem item) {
      return item.parameter.getDeclarationText();
    }

    @Override
    public void setValue(JSParameterTableModelItem item, String value) {
      item.parameter.setDeclarationText(value);
    }

    @Override
    public boolean isCellEditable(JSParameterTableModelItem item) {
      // Destructuring parameters have no single name, so this cell is read-only for them.
      return !item.parameter.isDestructuringParameter();
    }

    @Override
    public TableCellEditor doCreateEditor(JSParameterTableModelItem item) {
      return new StringTableCellEditor(myProject) { };
    }
  }

  /**
   * Holds the per-row initializer fragment; the text a user types lives in that fragment's
   * document rather than being written back through setValue.
   */
  private static class InitializerColumn extends ColumnInfoBase<JSParameterInfo, JSParameterTableModelItem, PsiCodeFragment> {
    private final Project myProject;
    private final LanguageFileType myLanguageFileType;

    public InitializerColumn(Project project, LanguageFileType languageFileType) {
      super(JSBundle.message("change.signature.column.name.initializer"));
      myProject = project;
      myLanguageFileType = languageFileType;
    }

    @Override
    public boolean isCellEditable(JSParameterTableModelItem item) {
      // Rest parameters and parameters already declared optional get no initializer here.
      return !item.parameter.isRest() && !item.parameter.isDeclaredOptional();
    }

    @Override
    public PsiCodeFragment valueOf(JSParameterTableModelItem item) {
      return item.initializerCodeFragment;
    }

    @Override
    public TableCellRenderer doCreateRenderer(JSParameterTableModelItem item) {
      return new CodeFragmentTableCellRenderer(myProject, myLanguageFileType);
    }

    @Override
    public TableCellEditor doCreateEditor(JSParameterTableModelItem item) {
      return new CodeFragmentTableCellEditorBase(myProject, myLanguageFileType) {
        @Override
        protected EditorTextField createEditorField(Document document) {
          return new JSEditorTextField(myProject, document, false, null);
        }
      };
    }
  }

  /**
   * Typed on the base item class, so every accessor casts to JSParameterTableModelItem; other item
   * types would throw ClassCastException.
   */
  private static class OptionalFlagColumn extends ColumnInfo<ParameterTableModelItemBase<JSParameterInfo>, Boolean> {
    public OptionalFlagColumn() {
      super(JSBundle.message("change.signature.column.name.optional.flag"));
    }

    @Override
    public boolean isCellEditable(ParameterTableModelItemBase<JSParameterInfo> item) {
      // Only newly added, non-ellipsis parameters (old index -1) may have their optional flag
      // changed; existing parameters keep theirs.
      return !item.isEllipsisType() && item.parameter.getOldIndex() == -1;
    }

    @Override
    public Boolean valueOf(ParameterTableModelItemBase<JSParameterInfo> item) {
      return ((JSParameterTableModelItem)item).parameter.isOptional();
    }

    /**
     * The Boolean is unboxed, so a null value would throw NullPointerException.
     */
    @Override
    public void setValue(ParameterTableModelItemBase<JSParameterInfo> item, Boolean value) {
      ((JSParameterTableModelItem)item).parameter.setOptional(value.booleanValue());
    }

    @Override
    public TableCellRenderer getRenderer(ParameterTableModelItemBase<JSParameterInfo> item) {
      return new BooleanTableCellRenderer();
    }

    @Override
    public TableCellEditor getEditor(ParameterTableModelItemBase<JSParameterInfo> item) {
      return new BooleanTableCellEditor(false);
    }

    @Override
    public int getWidth(JTable table) {
      // Fixed 55-pixel width suits a checkbox column.
      return 55;
    }
  }
}
