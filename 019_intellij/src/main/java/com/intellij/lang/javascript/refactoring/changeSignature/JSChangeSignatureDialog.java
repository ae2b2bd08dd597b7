/*
 * Drives the change-signature dialog for JavaScript-family functions. It builds the parameter
 * table, return-type and visibility controls from a JSMethodDescriptor and renders a signature
 * preview from the current edits. It validates those edits, and the validation writes default
 * values, initializers and, for ActionScript, type text back into each JSParameterInfo before
 * createRefactoringProcessor packs everything into a JSChangeSignatureProcessor. Visibility
 * travels between the combo box, calculateModifiers and the processor as AccessType enum names.
 * The first constructor's call to setWarningText relies on myWarningLabel having been created by
 * createCenterPanel by then.
 */
package com.intellij.lang.javascript.refactoring.changeSignature;

import com.intellij.lang.ASTNode;
import com.intellij.lang.LanguageNamesValidation;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.DialectOptionHolder;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.JSLanguageDialect;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.JavaScriptSupportLoader;
import com.intellij.lang.javascript.dialects.JSLanguageFeature;
import com.intellij.lang.javascript.parsing.JavaScriptParserBase;
import com.intellij.lang.javascript.psi.JSAssignmentExpression;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSElementFactory;
import com.intellij.lang.javascript.psi.JSExpressionCodeFragment;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSFunctionExpression;
import com.intellij.lang.javascript.psi.JSParameter;
import com.intellij.lang.javascript.psi.JSParameterListElement;
import com.intellij.lang.javascript.psi.JSProperty;
import com.intellij.lang.javascript.psi.JSVarStatement;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList.AccessType;
import com.intellij.lang.javascript.psi.impl.JSChangeUtil;
import com.intellij.lang.javascript.psi.impl.JSPsiImplUtils;
import com.intellij.lang.javascript.refactoring.JSVisibilityUtil;
import com.intellij.lang.javascript.refactoring.ui.JSEditorTextField;
import com.intellij.lang.javascript.refactoring.util.JSRefactoringUtil;
import com.intellij.lang.javascript.ui.JSFormatUtil;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.fileTypes.LanguageFileType;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiCodeFragment;
import com.intellij.psi.PsiElement;
import com.intellij.psi.search.ProjectScope;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.refactoring.RefactoringBundle;
import com.intellij.refactoring.changeSignature.CallerChooserBase;
import com.intellij.refactoring.changeSignature.ChangeSignatureDialogBase;
import com.intellij.refactoring.changeSignature.MethodDescriptor;
import com.intellij.refactoring.changeSignature.ParameterTableModelItemBase;
import com.intellij.refactoring.ui.ComboBoxVisibilityPanel;
import com.intellij.refactoring.ui.MethodSignatureComponent;
import com.intellij.refactoring.ui.VisibilityPanelBase;
import com.intellij.ui.EditorTextField;
import com.intellij.ui.treeStructure.Tree;
import com.intellij.util.ArrayUtil;
import com.intellij.util.Consumer;
import com.intellij.util.IncorrectOperationException;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.ui.UIUtil;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSChangeSignatureDialog
  extends ChangeSignatureDialogBase<JSParameterInfo, JSFunction, String, JSMethodDescriptor, JSParameterTableModelItem, JSParameterTableModel>
{
  /**
   * Created hidden in createCenterPanel; setWarningText shows it with a message or hides it again
   * for null.
   */
  private JLabel myWarningLabel;

  /**
   * Builds the descriptor from the function, passing forceConstructor to the factory, then shows
   * the bundled warning only when isReferencesArguments reports true and hides the label
   * otherwise.
   */
  public JSChangeSignatureDialog(JSFunction method, boolean forceConstructor, PsiElement defaultValueContext) {
    this(JSMethodDescriptorFactory.create(method, forceConstructor), defaultValueContext);
    setWarningText(method.isReferencesArguments() ? JSBundle.message("change.signature.method.references.arguments") : null);
  }

  public JSChangeSignatureDialog(final JSMethodDescriptor descriptor, PsiElement resolveContext) {
    super(resolveContext.getProject(), descriptor, false, resolveContext);
    // The title embeds the method as rendered by JSFormatUtil.formatMethod with a fixed option
    // mask and no extra arguments.
    setTitle(JSBundle.message("change.signature.dialog.title", JSFormatUtil.formatMethod(descriptor.getMethod(),
                                                                                    4353,
                                                                                    0,
                                                                                    0,
                                                                                    null)));
  }

  protected LanguageFileType getFileType() {
    // Resolves the method's dialect and takes its file type, falling back to plain JavaScript when
    // either is missing.
    return getFileTypeFromContext(myMethod.getMethod());
  }

  protected JSParameterTableModel createParametersInfoModel(final JSMethodDescriptor method) {
    // Which columns appear is decided by the descriptor's capabilities, and the default-value
    // column title may be null.
    return new JSParameterTableModel(myDefaultValueContext, getDefaultValueColumnTitle(), isShowTypeColumn(), isShowInitializerColumn(),
                                     isShowOptionalColumn());
  }

  private boolean isShowOptionalColumn() {
    return myMethod.canHaveOptional();
  }

  private boolean isShowTypeColumn() {
    return myMethod.canHaveType();
  }

  private boolean isShowInitializerColumn() {
    return myMethod.canHaveInitializers();
  }

  @Nullable
  protected String getDefaultValueColumnTitle() {
    // A function expression that is not the value of a variable, assignment or property gets no
    // title (null), e.g. an anonymous callback passed as an argument; validateAndCommitData then
    // lets new parameters go without a default value.
    if (myMethod.getMethod() instanceof JSFunctionExpression) {
      final PsiElement parent = myMethod.getMethod().getParent();

      if (!(parent instanceof JSVariable) && !(parent instanceof JSAssignmentExpression) && !(parent instanceof JSProperty)) {
        return null;
      }
    }
    // ActionScript and ES6 use the generic "default value" wording; other dialects use the
    // JavaScript value-column title.
    return !myMethod.isActionScript() && !myMethod.isEcmaScript6() ? JSBundle.message("change.signature.value.column.title") :
           RefactoringBundle.message("column.name.default.value");
  }

  protected JSChangeSignatureProcessor createRefactoringProcessor() {
    final List<JSParameterInfo> parameters = getParameters();

    // The visibility combo stores AccessType names, so valueOf maps the selection back; a missing
    // return-type fragment becomes an empty type and a null propagation set becomes empty.
    return new JSChangeSignatureProcessor(
      myMethod.getMethod(),
      AccessType.valueOf((String)getVisibility()),
      getMethodName(),
      myReturnTypeCodeFragment != null ? myReturnTypeCodeFragment.getText() : "",
      parameters.toArray(new JSParameterInfo[parameters.size()]),
      ObjectUtils.coalesce(myMethodsToPropagateParameters, Collections.emptySet()),
      collectImportedElementsFromFragments()
    );
  }

  @NotNull
  private Set<JSElement> collectImportedElementsFromFragments() {
    final HashSet<JSElement> result = ContainerUtil.newHashSet();

    if (myReturnTypeCodeFragment != null) {
      // The base class types this field as PsiCodeFragment, so the cast assumes it was built by
      // createReturnTypeCodeFragment.
      result.addAll(((JSExpressionCodeFragment)myReturnTypeCodeFragment).getImportedElements());
    }

    for (JSParameterTableModelItem item : myParametersTableModel.getItems()) {
      if (item.typeCodeFragment != null) result.addAll(((JSExpressionCodeFragment)item.typeCodeFragment).getImportedElements());
      if (item.defaultValueCodeFragment != null) result.addAll(((JSExpressionCodeFragment)item.defaultValueCodeFragment).getImportedElements());
      if (item.initializerCodeFragment != null) result.addAll(item.initializerCodeFragment.getImportedElements());
    }

    return result;
  }

  protected PsiCodeFragment createReturnTypeCodeFragment() {
    return createReturnTypeCodeFragment(
      myMethod.getReturnType(),
      myMethod.getMethod(),
      myMethod.getFileLanguage()
    );
  }

  /**
   * Parses the type text in forced type context against the whole project scope with top-level
   * completion, so the fragment resolves type names anywhere in the project.
   */
  public static JSExpressionCodeFragment createReturnTypeCodeFragment(String type, final PsiElement context, final @Nullable JSLanguageDialect lang) {
    final JSExpressionCodeFragment fragment = JSElementFactory.createExpressionCodeFragment(
      context.getProject(),
      type,
      context,
      lang,
      ProjectScope.getAllScope(context.getProject()),
      JSElementFactory.TopLevelCompletion.YES,
      JavaScriptParserBase.ForceContext.Type
    );
    // The predicate rejects every action, so no intention actions are offered inside the
    // return-type editor.
    fragment.setIntentionActionsFilter((action) -> false);
    return fragment;
  }

  protected EditorTextField createReturnTypeTextField(final Document document) {
    return new JSEditorTextField(myProject, document);
  }

  protected CallerChooserBase<JSFunction> createCallerChooser(final String title, final Tree treeToReuse, final Consumer<Set<JSFunction>> callback) {
    // The chooser is rooted at the function being changed; the callback receives the set of
    // callers the user picks.
    return new JSCallerChooser(myMethod.getMethod(), myProject, title, treeToReuse, callback);
  }

  /**
   * Returns null when everything is valid, a message for the first failed check, or an empty
   * string when the user answers anything but Yes to a confirmation. Passing rows commit default
   * values and initializers as a side effect, and ActionScript rows also commit their type text.
   */
  protected String validateAndCommitData() {
    final String name = getMethodName();
    // An empty name is accepted only for a function expression; for example "" on a declaration
    // fails, and a name that is not an identifier in the file's language fails everywhere.
    if (!isValidIdentifier(name) && (!StringUtil.isEmpty(name) || !(myMethod.getMethod() instanceof JSFunctionExpression))) {
      return JSBundle.message("invalid.identifier.value.0", name);
    }

    // The return type is checked only when it is editable, and empty text means no type and is not
    // parsed.
    if (myMethod.canChangeReturnType() == MethodDescriptor.ReadWriteOption.ReadWrite) {
      final String returnTypeText = myReturnTypeCodeFragment.getText();

      if (returnTypeText.length() > 0) {
        if (JSRefactoringUtil.createTypeElement(myProject, returnTypeText, myMethod.getFileLanguage()) == null) {
          return JSBundle.message("invalid.return.type.expression", returnTypeText);
        }
      }
    }

    List<JSParameterTableModelItem> items = myParametersTableModel.getItems();
    // A setter must keep exactly one parameter, and a getter may not declare void, which is read
    // from the visible return-type field.
    if (items.size() != 1 && myMethod.getMethod().isSetProperty()) {
      return JSBundle.message("javascript.validation.message.set.method.should.have.one.parameter");
    }

    if (myMethod.getMethod().isGetProperty() && "void".equals(myReturnTypeField.getText())) {
      return JSBundle.message("javascript.validation.message.get.method.should.be.valid.type", "void");
    }

    // initializerFound marks that an earlier row had an initializer; initializerUsed marks that an
    // earlier new row went without a default value.
    boolean initializerFound = false;
    boolean initializerUsed = false;
    Set<String> paramsNames = new HashSet<>();

    // The first pass checks names across all rows: each declaration is parsed and every
    // JSParameter inside it contributes a name, so a clash between any two rows is caught. Rows
    // that fail to parse add nothing here and are reported in the next loop.
    for (ParameterTableModelItemBase<JSParameterInfo> item : items) {

      JSParameterListElement element = tryBuildParameterListElement(myMethod.getMethod(), item.parameter.getDeclarationText());
      List<String> parameterVariableNames = element != null ? extractParameterNames(element) : ContainerUtil.emptyList();
      for (String parameterVariableName : parameterVariableNames) {
        if (!paramsNames.add(parameterVariableName)) {
          return JSBundle.message("duplicate.parameter.name", parameterVariableName);
        }
      }
    }

    for (int i = 0; i < items.size(); ++i) {
      final JSParameterTableModelItem item = items.get(i);
      final JSParameterInfo parameterItem = item.parameter;

      // The second pass applies per-row checks in order, returning at the first failure.
      if (tryBuildParameterListElement(myMethod.getMethod(), item.parameter.getDeclarationText()) == null) {
        return JSBundle.message("javascript.change.signature.invalid.parameter.declaration", parameterItem.getName());
      }

      // A rest parameter must be the last row; with three rows, a rest at index 1 is rejected.
      if (item.parameter.isRest() && i != items.size() - 1) {
        return JSBundle.message("changeSignature.vararg.not.last");
      }

      String initializer = item.initializerCodeFragment.getText();

      // A negative old index marks a row added in this dialog; only such rows need a value for
      // existing call sites.
      if (item.parameter.getOldIndex() < 0) {
        String defaultValueText = item.defaultValueCodeFragment.getText().trim();

        if (!item.parameter.isRest()) {
          if (StringUtil.isEmpty(defaultValueText)) {
            // With no default value, the row is rejected only when a default-value column exists
            // and no initializer was given; otherwise it is accepted and flags initializerUsed.
            if (getDefaultValueColumnTitle() != null && StringUtil.isEmpty(initializer)) {
              return JSBundle.message("changeSignature.no.default.value", item.parameter.getDeclarationText());
            }
            else {
              initializerUsed = true;
            }
          }
          else {
            // Once an earlier new row went without a default value, a later new row that supplies
            // one is rejected; e.g. new x with initializer 1 followed by new y with default 2
            // fails on y.
            if (initializerUsed) {
              return JSBundle.message("changeSignature.default.value.not.allowed", item.parameter.getDeclarationText());
            }
            try {
              // The default value must parse in the file's dialect, and the parser's exception
              // message is returned as the error.
              JSChangeUtil.createJSTreeFromText(myProject, defaultValueText, myMethod.getFileLanguage());
            }
            catch (IncorrectOperationException e) {
              return e.getMessage();
            }
          }
        }
        // The trimmed text is stored for every new row, including rest rows and empty values.
        item.parameter.setDefaultValue(defaultValueText);
      }
      // After any row with an initializer, a later non-rest row without one is rejected: (a = 1,
      // b) fails, while (a = 1, ...rest) passes.
      if (StringUtil.isNotEmpty(initializer)) {
        initializerFound = true;
      }
      else if (initializerFound && !item.parameter.isRest()) {
        return JSBundle.message("required.parameters.are.not.permitted.after.optional.parameters");
      }

      // Rest rows skip the type-syntax check; other rows check their type only when it is
      // non-empty.
      if (!item.parameter.isRest()) {
        String typeText = item.typeCodeFragment.getText();
        if (typeText.length() > 0) {
          if (JSRefactoringUtil.createTypeElement(myProject, typeText, myMethod.getFileLanguage()) == null) {
            return JSBundle.message("invalid.parameter.type.expression", typeText);
          }
        }
      }

      // The initializer is committed only after every check for this row has passed.
      item.parameter.setInitializer(initializer);
    }

    // From here on, checks run only after every row passed the syntax checks, and they only ask:
    // an unresolved return type proceeds if the user answers Yes.
    if (myMethod.canChangeReturnType() == MethodDescriptor.ReadWriteOption.ReadWrite) {
      final String returnTypeText = myReturnTypeCodeFragment.getText();
      if (myMethod.resolveTypes() &&
          !JSRefactoringUtil.isResolvableType(returnTypeText, myMethod.getMethod(), true, false) &&
          Messages.showYesNoDialog(
            myProject,
            JSBundle.message("return.type.is.not.resolved", returnTypeText),
            RefactoringBundle.message("changeSignature.refactoring.name"),
            Messages.getQuestionIcon()
          ) != Messages.YES) {
        return "";
      }
    }

    // In ActionScript every row is reviewed: a missing type or an unresolvable one asks for
    // confirmation, and the type text is committed only when the row gets through.
    if (myMethod.isActionScript()) {
      for (ParameterTableModelItemBase<JSParameterInfo> item : items) {
        String typeText = item.typeCodeFragment.getText();
        if (StringUtil.isEmpty(typeText)) {
          if (Messages.showYesNoDialog(
            myProject,
            JSBundle.message("parameter.type.is.not.specified", item.parameter.getDeclarationText()),
            RefactoringBundle.message("changeSignature.refactoring.name"),
            Messages.getQuestionIcon()
            ) != Messages.YES) {
            return "";
          }
        }
        else if (myMethod.resolveTypes() &&
                 !JSRefactoringUtil.isResolvableType(typeText, myMethod.getMethod(), false, true) &&
                 Messages.showYesNoDialog(
                   myProject,
                   RefactoringBundle.message("changeSignature.cannot.resolve.parameter.type", typeText, item.parameter.getDeclarationText()),
                   RefactoringBundle.message("changeSignature.refactoring.name"),
                   Messages.getQuestionIcon()
                 ) != Messages.YES) {
          return "";
        }
        item.parameter.setTypeText(item.typeCodeFragment.getText());
      }
    }

    return null;
  }

  private boolean isValidIdentifier(final String name) {
    // Uses the naming rules of the language of the file that contains the method, not the
    // descriptor's dialect.
    return LanguageNamesValidation.INSTANCE.forLanguage(myMethod.getMethod().getContainingFile().getLanguage()).isIdentifier(name, myProject);
  }

  @Nullable
  private static JSParameterListElement tryBuildParameterListElement(@NotNull PsiElement context, @NotNull String text) {
    JSFunction jsFunction = JSChangeUtil.createStatementPsiFromTextWithContext("function f(" + text + "){}", context, JSFunction.class);
    return jsFunction != null ? ArrayUtil.getFirstElement(jsFunction.getParameters()) : null;
  }

  @NotNull
  private static List<String> extractParameterNames(@NotNull JSParameterListElement parameterListElement) {
    final ArrayList<String> result = ContainerUtil.newArrayList();
    // Walks the whole subtree, so every JSParameter nested in the element is listed, with a null
    // name recorded as an empty string.
    PsiTreeUtil.processElements(parameterListElement, element -> {
      if (element instanceof JSParameter) {
        result.add(StringUtil.notNullize(((JSParameter)element).getName()));
      }
      return true;
    });
    return result;
  }

  /**
   * Both arrays follow getPossibleVisibility's order: values are enum names read back with
   * AccessType.valueOf, and labels are the language keywords.
   */
  protected VisibilityPanelBase<String> createVisibilityControl() {
    final List<AccessType> visibility = myMethod.getPossibleVisibility();
    final String[] names = new String[visibility.size()];
    final String[] titles = new String[visibility.size()];

    for (int i = 0; i < visibility.size(); i++) {
      final AccessType accessType = visibility.get(i);
      names[i] = accessType.name();
      titles[i] = JSVisibilityUtil.getVisibilityKeyword(accessType);
    }

    return new ComboBoxVisibilityPanel<String>(names, titles);
  }

  protected String calculateSignature() {
    final List<JSParameterTableModelItem> items = myParametersTableModel.getItems();
    // Copies the editors' current type and initializer text into each parameter first, so the
    // preview shows edits that validation has not committed yet.
    for (JSParameterTableModelItem item : items) {
      item.parameter.setTypeText(item.typeCodeFragment.getText());
      item.parameter.setInitializer(item.initializerCodeFragment.getText());
    }
    final JSFunction method = myMethod.getMethod();
    final DialectOptionHolder holder = method == null ? null : DialectDetector.dialectOfElement(method);
    final ASTNode arrow;
    // Arrow functions get their own form when the dialect supports them and the function has an
    // arrow node; a null method or dialect falls through to the normal form.
    if (holder != null && holder.hasFeature(JSLanguageFeature.ARROW_FUNCTIONS) && (arrow = JSPsiImplUtils.getFunctionArrowNode(method)) != null) {
      return calculateArrowFunctionSignature(arrow.getElementType());
    }
    final String modifiers = calculateModifiers();
    StringBuilder buffer = new StringBuilder();
    buffer.append(modifiers);
    // A separating space is added only after non-empty modifiers that do not already end in a
    // space or line break, so "public" becomes "public " before the name part.
    if (modifiers.length() > 0 &&
      !StringUtil.endsWithChar(modifiers, '\n') && !StringUtil.endsWithChar(modifiers, '\r') &&
      !StringUtil.endsWithChar(modifiers, ' ')) {
      buffer.append(" ");
    }

    buffer.append(myMethod.getFunctionNameWithKeyword(getMethodName()));

    buildParameterListText(getParameters(), buffer, true, myMethod.dialect());

    // The return type is appended as ": type" only when the fragment exists and is non-empty.
    if (myReturnTypeCodeFragment != null && myReturnTypeCodeFragment.getText().length() > 0) {
      buffer.append(": ");
      buffer.append(myReturnTypeCodeFragment.getText());
    }
    return buffer.toString();
  }


  /**
   * Builds the arrow form from the enclosing declaration: with a var statement whose first child
   * reads "let", name f and parameters (a), the result is "let f = (a) => ".
   */
  private String calculateArrowFunctionSignature(IElementType arrow) {
    final StringBuilder buffer = new StringBuilder();
    final PsiElement parent = myMethod.getMethod().getParent();
    if (parent instanceof JSVariable) {
      final PsiElement grandParent = parent.getParent();
      if (grandParent instanceof JSVarStatement) {
        buffer.append(grandParent.getFirstChild().getText());
      }
    }

    final String methodName = getMethodName();
    if (StringUtil.isNotEmpty(methodName)) {
      if (buffer.length() > 0) {
        buffer.append(" ");
      }
      buffer.append(methodName);
    }

    buffer.append(" = ");

    buildParameterListText(getParameters(), buffer, true, myMethod.dialect());

    // EQGT yields " => "; any other arrow token yields " -> ".
    buffer.append(arrow == JSTokenTypes.EQGT ? " =" : " -").append("> ");
    return buffer.toString();
  }

  protected String calculateModifiers() {
    final JSAttributeList attributeList = myMethod.getMethod().getAttributeList();
    String modifiers = attributeList != null ? attributeList.getText() : "";

    // Replace the former access modifier in the text
    final String oldModifier = attributeList != null ? JSVisibilityUtil.getVisibilityKeyword(attributeList.getAccessType()) : "";
    // A constructor set to PACKAGE_LOCAL, or a method whose visibility cannot change, gets no
    // keyword.
    final AccessType newAccessType = AccessType.valueOf((String)getVisibility());
    final String newModifier;
    if (newAccessType == AccessType.PACKAGE_LOCAL && myMethod.isConstructor() || !myMethod.canChangeVisibility()) {
      newModifier = "";
    } else {
      newModifier = JSVisibilityUtil.getVisibilityKeyword(newAccessType);
    }
    if (!newModifier.equals(oldModifier)) {
      // When the new keyword is empty, one extra character after the old keyword is removed as
      // well: "public static" becomes "static", while switching to private yields "private
      // static". An empty old keyword matches at index 0, so the new keyword is inserted at the
      // start with no trailing space; the prepend branch runs only for a non-empty old keyword
      // missing from the text.
      final int index = modifiers.indexOf(oldModifier);
      if (index >= 0) {
        StringBuilder buf = new StringBuilder(modifiers);
        buf.replace(index, index + oldModifier.length() + (newModifier.isEmpty() ? 1 : 0), newModifier);
        modifiers = buf.toString();
      } else {
        modifiers = (newModifier.isEmpty() ? "" : newModifier + " ") + modifiers;
      }
    }
    return modifiers;
  }

  /**
   * Writes "(" then each parameter separated by ", " then ")". An ECMA4 rest parameter is written
   * as its type text directly followed by its declaration text. Any other parameter is written as
   * its modifiers, declaration, a TypeScript "?" when it is optional but not declared so and has
   * no initializer, ": type" when types are requested and the dialect has them, and " =
   * initializer". For example, TypeScript x, optional, of type number gives "x?: number". A null
   * holder leaves only modifiers, declaration and initializer.
   */
  public static void buildParameterListText(@NotNull List<JSParameterInfo> items, @NotNull final StringBuilder buffer, boolean addTypes, @Nullable DialectOptionHolder holder) {
    buffer.append("(");

    for (int i = 0; i < items.size(); ++i) {
      final JSParameterInfo item = items.get(i);
      if (i > 0) {
        buffer.append(", ");
      }
      final String type = item.getTypeText();
      if (item.isRest() && holder != null && holder.isECMA4) {
        buffer.append(type);
        buffer.append(item.getDeclarationText());
      }
      else {
        String modifiersText = item.getModifiersText();
        if (!StringUtil.isEmpty(modifiersText)) buffer.append(modifiersText).append(" ");
        buffer.append(item.getDeclarationText());
        if (holder != null && holder.isTypeScript && item.isOptional() && !item.isDeclaredOptional() && StringUtil.isEmpty(item.getInitializer())) {
          buffer.append("?");
        }
        if (addTypes && holder != null && holder.hasFeature(JSLanguageFeature.TYPES) && StringUtil.isNotEmpty(type)) {
          buffer.append(": ").append(type);
        }
        final String initializer = item.getInitializer();
        if (StringUtil.isNotEmpty(initializer)) {
          buffer.append(" = ").append(initializer);
        }
      }
    }
    buffer.append(")");
  }

  protected JComponent createCenterPanel() {

    // Wraps the base panel so the warning label sits below it; the assert relies on the base
    // always returning a panel.
    final JPanel panel = new JPanel(new BorderLayout());

    final JComponent centerPanel = super.createCenterPanel();
    assert centerPanel != null;
    panel.add(centerPanel, BorderLayout.CENTER);

    myWarningLabel = new JLabel();
    myWarningLabel.setIcon(UIUtil.getBalloonWarningIcon());
    myWarningLabel.setVisible(false);
    panel.add(myWarningLabel, BorderLayout.SOUTH);

    // Makes the propagate-parameters button visible; its choice feeds
    // myMethodsToPropagateParameters in createRefactoringProcessor.
    myPropagateParamChangesButton.setVisible(true);
    return panel;
  }

  private void setWarningText(String text) {
    // A null text hides the label but leaves its previous text in place.
    if (text != null) {
      myWarningLabel.setText(text);
      myWarningLabel.setVisible(true);
    }
    else {
      myWarningLabel.setVisible(false);
    }
  }

  protected String getHelpId() {
    // ActionScript methods get their own help topic; every other dialect shares the JavaScript
    // one.
    return myMethod.isActionScript()
           ? "Change_Signature_Dialog_for_ActionScript"
           : "reference.refactoring.change.signature.javascript";
  }

  protected MethodSignatureComponent createSignaturePreviewComponent() {
    // The preview uses the method's file type and a dummy file named with its dialect extension,
    // "dummy.js" when the descriptor has no dialect.
    return new MethodSignatureComponent(calculateSignature(), getProject(), getFileTypeFromContext(myMethod.getMethod())) {
      protected String getFileName() {
        final JSLanguageDialect language = myMethod.getFileLanguage();
        String extension = language == null ? "js" : language.getFileExtension();
        return "dummy." + extension;
      }
    };
  }

  @NotNull
  public static JSLanguageDialect getDialectFromContext(@NotNull PsiElement context) {
    final JSLanguageDialect dialect = DialectDetector.languageDialectOfElement(context);
    return ObjectUtils.coalesce(dialect, JavaScriptSupportLoader.JAVASCRIPT_1_5);
  }

  @NotNull
  public static LanguageFileType getFileTypeFromContext(@NotNull PsiElement context) {
    return ObjectUtils.coalesce(getDialectFromContext(context).getAssociatedFileType(), JavaScriptSupportLoader.JAVASCRIPT);
  }
}
