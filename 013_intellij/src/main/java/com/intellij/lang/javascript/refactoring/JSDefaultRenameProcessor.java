/*
 * Provides JavaScript and TypeScript rename support for named elements and literal-based
 * TypeScript properties. Before a rename, the element is adjusted in a fixed chain: an overload
 * signature becomes its implementation, then the user may choose between a destructured variable
 * and its source property, or between a shorthand property and its value. The reference search
 * narrows the element's use scope to TypeScript-only files or keeps all files, depending on a
 * per-project flag. It also drops weak literal references and ES6 references that resolve to an
 * import rather than to the element. The rename step expands shorthand properties and rewrites
 * destructuring so the surrounding code keeps the same bindings. The comment and text-occurrence
 * options are stored in application-level properties and the JavaScript-reference option in
 * project-level properties.
 */
package com.intellij.lang.javascript.refactoring;

import com.intellij.codeInsight.TargetElementUtil;
import com.intellij.ide.util.PropertiesComponent;
import com.intellij.lang.ecmascript6.psi.ES6ImportExportSpecifier;
import com.intellij.lang.ecmascript6.psi.ES6Property;
import com.intellij.lang.ecmascript6.resolve.ES6PsiUtil;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.DialectOptionHolder;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.psi.JSDestructuringProperty;
import com.intellij.lang.javascript.psi.JSDestructuringShorthandedProperty;
import com.intellij.lang.javascript.psi.JSIndexedPropertyAccessExpression;
import com.intellij.lang.javascript.psi.JSInitializerOwner;
import com.intellij.lang.javascript.psi.JSLiteralExpression;
import com.intellij.lang.javascript.psi.JSNamedElement;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.e4x.impl.JSXmlLiteralExpressionImpl;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptFunction;
import com.intellij.lang.javascript.psi.impl.ES6ChangeUtil;
import com.intellij.lang.javascript.psi.impl.JSDestructuringPropertyReference;
import com.intellij.lang.javascript.psi.impl.JSPropertyNameReference;
import com.intellij.lang.javascript.psi.resolve.ImplicitJSVariableImpl;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.psi.stubs.TypeScriptLiteralBasedPropertyElement;
import com.intellij.lang.javascript.psi.stubs.TypeScriptProxyImplicitElement;
import com.intellij.lang.javascript.psi.types.JSLiteralKeyType;
import com.intellij.lang.javascript.psi.util.JSUtils;
import com.intellij.lang.typescript.psi.TypeScriptPsiUtil;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.progress.ProcessCanceledException;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.ui.popup.JBPopupFactory;
import com.intellij.openapi.util.Pass;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.ElementDescriptionUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiPolyVariantReference;
import com.intellij.psi.PsiReference;
import com.intellij.psi.ResolveResult;
import com.intellij.psi.search.DelegatingGlobalSearchScope;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.search.SearchScope;
import com.intellij.psi.search.searches.ReferencesSearch;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.refactoring.listeners.RefactoringElementListener;
import com.intellij.refactoring.rename.PsiElementRenameHandler;
import com.intellij.refactoring.rename.RenameDialog;
import com.intellij.refactoring.rename.RenamePsiElementProcessor;
import com.intellij.refactoring.util.MoveRenameUsageInfo;
import com.intellij.ui.NonFocusableCheckBox;
import com.intellij.ui.components.JBList;
import com.intellij.usageView.UsageInfo;
import com.intellij.usageView.UsageViewTypeLocation;
import com.intellij.util.ArrayUtil;
import com.intellij.util.CommonProcessors;
import com.intellij.util.IncorrectOperationException;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.ui.JBUI;

import java.awt.GridBagConstraints;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.swing.JCheckBox;
import javax.swing.JPanel;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSDefaultRenameProcessor extends RenamePsiElementProcessor {

  /**
   * Only these two kinds of element are claimed by this processor; any other element yields false.
   */
  public boolean canProcessElement(@NotNull final PsiElement element) {
    return element instanceof JSNamedElement || element instanceof TypeScriptLiteralBasedPropertyElement;
  }

  @Override
  public void prepareRenaming(PsiElement element, final String newName, final Map<PsiElement, String> allRenames, final SearchScope scope) {
    // The base preparation runs first, then each function returned for a TypeScript function's
    // overload set is added to allRenames under the same new name. For example, two overload
    // signatures plus their implementation all receive newName.
    super.prepareRenaming(element, newName, allRenames, scope);

    if (element instanceof TypeScriptFunction) {
      final Collection<TypeScriptFunction> overloads = TypeScriptPsiUtil.getAllOverloadsWithImplementation((TypeScriptFunction)element);
      overloads.forEach(el -> {
        allRenames.put(el, newName);
      });
    }
  }

  @NotNull
  public Collection<PsiReference> findReferences(final PsiElement element, final boolean searchInCommentsAndStrings) {
    final boolean isTypeScript = DialectDetector.isTypeScript(element);

    // For TypeScript elements, the stored project flag chooses ALL when true and TS when false;
    // elements of any other dialect always search ALL.
    final ReferencesType refType =
      isTypeScript ? getSearchJavaScriptReferences(element) ? ReferencesType.ALL : ReferencesType.TS : ReferencesType.ALL;

    final Collection<PsiReference> references = getReferences(element, searchInCommentsAndStrings, refType);
    return references;
  }

  /**
   * Chooses the files a reference search covers: ALL keeps the use scope as is, TS keeps only
   * files whose type is outside JAVASCRIPT_FILE_TYPES, and JS keeps only files inside it.
   */
  public enum ReferencesType {
    ALL,
    TS,
    JS
  }

  @NotNull
  public static Collection<PsiReference> getReferences(@NotNull final PsiElement element,
                                                       final boolean searchInCommentsAndStrings,
                                                       @NotNull ReferencesType type) {
    // The search reads PSI, so callers must hold read access; the assertion enforces this before
    // any scope is built.
    ApplicationManager.getApplication().assertReadAccessAllowed();
    return findReferencesForScope(element, searchInCommentsAndStrings, getScope(element, type));
  }

  @NotNull
  public static SearchScope getScope(@NotNull PsiElement element, @NotNull ReferencesType type) {
    SearchScope defaultScope = element.getUseScope();
    // Only a global use scope is narrowed. A local scope, or the ALL type, returns the element's
    // own use scope unchanged.
    if (defaultScope instanceof GlobalSearchScope && type != ReferencesType.ALL) {
      final boolean useJS = type == ReferencesType.JS;
      return new DelegatingGlobalSearchScope((GlobalSearchScope)defaultScope) {
        @Override
        public boolean contains(@NotNull VirtualFile file) {
          if (!super.contains(file)) {
            return false;
          }
          // A file is kept when its membership in JAVASCRIPT_FILE_TYPES equals useJS. For example,
          // under TS a .js file in the set gives true, which differs from false, so the file is
          // excluded.
          return useJS == DialectDetector.JAVASCRIPT_FILE_TYPES.contains(file.getFileType());
        }
      };
    }
    return defaultScope;
  }

  public static Collection<PsiReference> findReferencesForScope(final PsiElement element,
                                                                 final boolean searchInCommentsAndStrings,
                                                                 final SearchScope useScope) {
    // A timeout of -1 means the search runs with no time limit.
    return findReferencesForScope(element, searchInCommentsAndStrings, useScope, -1);
  }

  public static Collection<PsiReference> findReferencesForScope(final PsiElement element,
                                                                 final boolean searchInCommentsAndStrings,
                                                                 final SearchScope useScope,
                                                                 final long timeoutMs) {
    DialectOptionHolder holder = DialectDetector.dialectOfElement(element);
    // The import-aware checks in acceptReference apply only to TypeScript and ECMAScript 6
    // dialects; a null holder turns them off.
    final boolean hasES6Imports = holder != null && (holder.isTypeScript || holder.isECMA6);
    final Collection<PsiReference> result = Collections.synchronizedList(new ArrayList<PsiReference>());
    // The start time is read only when a positive timeout is given, so it stays 0 otherwise.
    final long start = timeoutMs <= 0 ? 0 : System.currentTimeMillis();
    try {
      ReferencesSearch.search(element, useScope).forEach(new CommonProcessors.CollectProcessor<PsiReference>(result) {
        @Override
        protected boolean accept(PsiReference psiReference) {
          // Throwing from inside the processor is the way to abort a search that has run past the
          // timeout.
          if (timeoutMs > 0 && System.currentTimeMillis() - start > timeoutMs) {
            throw new ProcessCanceledException();
          }
          // CollectProcessor adds the reference to result only when this returns true, and the
          // search continues in either case.
          return acceptReference(psiReference, searchInCommentsAndStrings, hasES6Imports, element);
        }
      });
    }
    catch (ProcessCanceledException e) {
      // A cancellation is swallowed only when a timeout was set and has expired, so the references
      // gathered so far are returned. For example, with a 500 ms timeout, a cancel at 600 ms
      // returns partial results, while a cancel at 200 ms, or any cancel with no timeout, is
      // rethrown.
      if (timeoutMs <= 0 || System.currentTimeMillis() - start <= timeoutMs) {
        throw e;
      }
    }
    return result;
  }

  public static boolean acceptReference(PsiReference psiReference,
                                        boolean searchInCommentsAndStrings,
                                        boolean hasES6Imports,
                                        PsiElement element) {
    // When comments and strings are not searched, only references that
    // isStrictlyRenameableReference accepts pass this first filter.
    boolean accept = searchInCommentsAndStrings || isStrictlyRenameableReference(psiReference);
    if (!accept) {
      return false;
    }
    // Outside ES6 and TypeScript there are no imports to confuse, so the reference is accepted
    // without resolving it.
    if (!hasES6Imports) {
      return true;
    }
    PsiElement elementToRename = psiReference.getElement();
    // Only unqualified reference expressions and import/export specifiers are checked here,
    // because they may bind to an import instead of the declaration. The cast below assumes both
    // kinds are poly-variant references.
    if ((elementToRename instanceof JSReferenceExpression &&
         ((JSReferenceExpression)elementToRename).getQualifier() == null)
        || (elementToRename instanceof ES6ImportExportSpecifier)) {
      ResolveResult[] results = ((PsiPolyVariantReference)elementToRename).multiResolve(false);
      // A single unambiguous result is judged directly. It is accepted when it is the element
      // itself or a TypeScript proxy over it, and rejected when it is an import element. Multiple
      // or zero results fall through to the later checks.
      if (results.length == 1) {
        PsiElement item = ((ResolveResult)ArrayUtil.getFirstElement(results)).getElement();
        if (element.isEquivalentTo(item) ||
            (item instanceof TypeScriptProxyImplicitElement && element.isEquivalentTo(((TypeScriptProxyImplicitElement)item).getExplicitElement()))) {
          return true;
        }
        else if (ES6PsiUtil.isImportElement(item)) {
          return false;
        }
      }
    }

    // JSX tags follow the same rule using a single resolve. An unresolved tag falls through and is
    // accepted.
    if (elementToRename instanceof JSXmlLiteralExpressionImpl && DialectDetector.isJSX(element)) {
      PsiElement resolve = psiReference.resolve();
      if (resolve != null) {
        if (element.isEquivalentTo(resolve)) {
          return true;
        }
        else if (ES6PsiUtil.isImportElement(resolve)) {
          return false;
        }
      }
    }
    // Any reference not rejected by the import checks is kept.
    return true;
  }

  /**
   * Every non-soft reference is renameable, as is a soft reference outside a literal or a literal
   * used as an index, e.g. obj["name"]. For the remaining weak literals, the result depends on
   * whether the inferred type is a literal key type.
   */
  public static boolean isStrictlyRenameableReference(PsiReference psiReference) {
    final PsiElement element = psiReference.getElement();
    final boolean reallyWeak =
      psiReference.isSoft() && element instanceof JSLiteralExpression && !(element.getParent() instanceof JSIndexedPropertyAccessExpression);
    if (!reallyWeak) {
      return true;
    }
    return JSResolveUtil.getExpressionJSType((JSLiteralExpression)element) instanceof JSLiteralKeyType;
  }

  /**
   * Application-wide property key; when the property is unset, isToSearchInComments reads it as
   * true.
   */
  public static final String SEARCH_IN_COMMENTS = "js.rename.search.in.comments";

  @Override
  public boolean isToSearchInComments(final PsiElement element) {
    return PropertiesComponent.getInstance().getBoolean(SEARCH_IN_COMMENTS, true);
  }

  @Override
  public void setToSearchInComments(final PsiElement element, final boolean enabled) {
    // The choice is persisted under the key above and also forwarded to the base processor.
    PropertiesComponent.getInstance().setValue(SEARCH_IN_COMMENTS, String.valueOf(enabled));
    super.setToSearchInComments(element, enabled);
  }

  public static final String SEARCH_FOR_TEXT_OCCURRENCES = "js.rename.search.for.text.occurrences";

  @Override
  public boolean isToSearchForTextOccurrences(final PsiElement element) {
    // With no default given, an unset property reads as false, so text occurrences are off until
    // enabled.
    return PropertiesComponent.getInstance().getBoolean(SEARCH_FOR_TEXT_OCCURRENCES);
  }

  @Override
  @Nullable
  public PsiElement substituteElementToRename(PsiElement element, @Nullable final Editor editor) {
    // Implicit variables are refused here, and renameElement ignores them as well.
    if (element instanceof ImplicitJSVariableImpl) return null;

    // The order matters: each substitution sees the previous step's result, so the destructuring
    // and shorthand choices are offered for an overload's implementation rather than its
    // signature.
    element = substituteOverload(element);

    element = substituteDestructuringShorthanding(element, editor, null);
    // A null here means the chosen target cannot be renamed; the shorthand step is then skipped.
    if (element == null) return null;

    return substituteShorthandedProperty(element, editor, null);
  }

  @Override
  public void substituteElementToRename(@NotNull PsiElement element, @NotNull Editor editor, @NotNull final Pass<PsiElement> renameCallback) {
    // This is the same chain as the editor-only variant, but choices may arrive later through
    // renameCallback.
    element = substituteOverload(element);

    element = substituteDestructuringShorthanding(element, editor, renameCallback);
    // A null result means the popup was shown or the callback was already invoked, so nothing more
    // is passed from here.
    if (element == null) return;

    element = substituteShorthandedProperty(element, editor, renameCallback);
    if (element == null) return;
    // The callback is reached only when neither step returned null.
    renameCallback.pass(element);
  }

  @Nullable
  private PsiElement substituteShorthandedProperty(@NotNull PsiElement element, @Nullable final Editor editor, @Nullable Pass<PsiElement> callback) {
    final ES6Property property = element instanceof ES6Property ? (ES6Property)element : null;
    // Applies only to a shorthand property that has a value, e.g. { x }; every other element is
    // returned unchanged.
    if (property != null && property.isShorthanded() && property.getValue() != null) {
      // The caret reference is used to tell whether the user is standing on this property; with no
      // editor, no choice is offered.
      final PsiReference reference = editor != null ? TargetElementUtil.findReference(editor) : null;
      final ES6Property atCaret = reference != null ? (ES6Property)PsiTreeUtil.getParentOfType(reference.getElement(), ES6Property.class, false) : null;
      final JSReferenceExpression referenceExpression = property.getValue() instanceof JSReferenceExpression ? (JSReferenceExpression)property.getValue() : null;
      // Uses the target of the property-name reference, falling back to the property itself when
      // there is no name reference or it does not resolve.
      final PsiElement propertyResolveResult = property.getPropertyNameReference() !=  null ? ObjectUtils.coalesce(property.getPropertyNameReference().resolve(), property) : property;
      // The user is asked only when the caret is on this property and its value is a reference
      // that resolves. The value's declaration is offered as the default and the property target
      // as the alternative.
      if (atCaret == property && referenceExpression != null) {
        final PsiElement valueResolveResult = referenceExpression.resolve();
        if (valueResolveResult != null) {
          String valueDescription = ElementDescriptionUtil.getElementDescription(valueResolveResult, UsageViewTypeLocation.INSTANCE);
          return substituteWithPopup(editor, callback,
                                     JSBundle.message("javascript.rename.shorthand.target.dialog.title", valueDescription),
                                     JSBundle.message("javascript.rename.choose.target.message"),
                                     valueResolveResult,
                                     StringUtil.capitalize(valueDescription),
                                     propertyResolveResult,
                                     JSBundle.message("javascript.rename.shorthand.property.description"));
        }
      }

      // When the user is not asked, the property side is renamed.
      return propertyResolveResult;
    }
    return element;
  }

  @NotNull
  private static PsiElement substituteOverload(PsiElement element) {
    if (element instanceof TypeScriptFunction) {
      final TypeScriptFunction func = (TypeScriptFunction)element;
      // Only overload signatures are redirected, and only when an implementation exists; other
      // functions, and signatures with no implementation, stay as they are.
      if (func.isOverloadDeclaration()) {
        final TypeScriptFunction impl = TypeScriptPsiUtil.getOverloadImplementation(func);
        if (impl != null) {
          return impl;
        }
      }
    }
    return element;
  }

  @Nullable
  private PsiElement substituteDestructuringShorthanding(@NotNull PsiElement element, @Nullable Editor editor,
                                                         @Nullable Pass<PsiElement> renameCallback) {
    // Only a variable whose direct parent is a shorthand destructuring property, e.g. const { a }
    // = obj, is considered.
    if (!(element instanceof JSVariable)) return element;

    PsiElement parent = element.getParent();
    if (!(parent instanceof JSDestructuringShorthandedProperty)) return element;

    final PsiReference propertyRef = parent.getReference();
    // Resolves the destructured name to the member it reads from; if that fails, the variable is
    // renamed as is.
    final PsiElement shorthandedPropertyResolve = propertyRef instanceof JSDestructuringPropertyReference ? propertyRef.resolve() : null;
    if (shorthandedPropertyResolve != null) {
      String description = ElementDescriptionUtil.getElementDescription(shorthandedPropertyResolve, UsageViewTypeLocation.INSTANCE);
      // The default choice renames the source member; the alternative renames only the local
      // variable.
      return substituteWithPopup(editor, renameCallback,
                                 JSBundle.message("javascript.rename.destructuring.target.dialog.title", description),
                                 JSBundle.message("javascript.rename.choose.target.message"),
                                 shorthandedPropertyResolve,
                                 JSBundle.message("javascript.destructuring.initializer", description),
                                 element,
                                 JSBundle.message("javascript.destructuring.variable.only"));
    }
    return element;
  }

  @Nullable
  @Contract("null,null,_,_,_,_,_,_ -> fail")
  protected PsiElement substituteWithPopup(@Nullable final Editor editor,
                                           @Nullable Pass<PsiElement> renameCallback,
                                           @NotNull final String title,
                                           @Nullable final String message,
                                           @NotNull final PsiElement defaultElement,
                                           @NotNull final String defaultElementLabel,
                                           @NotNull final PsiElement otherElement,
                                           @NotNull final String otherElementLabel) {
    // When both choices are the same element, nothing is asked.
    if (defaultElement == otherElement) return processSubstituted(defaultElement, editor, renameCallback);

    // Without a callback, and always in unit-test mode, a modal dialog is used instead of a popup.
    // Exit code 0 picks defaultElement, and any other code, including closing the dialog, picks
    // otherElement.
    if (renameCallback == null || ApplicationManager.getApplication().isUnitTestMode()) {
      int exitCode = Messages.showOkCancelDialog(defaultElement.getProject(), message, title, defaultElementLabel, otherElementLabel,
                                                 Messages.getQuestionIcon());
      return processSubstituted(exitCode == 0 ? defaultElement : otherElement, editor, renameCallback);
    }
    // The popup path needs an editor to position itself.
    assert editor != null : "editor must be provided for inplace rename";
    final JBList<String> list = new JBList<>(defaultElementLabel, otherElementLabel);
    JBPopupFactory.getInstance().createListPopupBuilder(list)
      .setTitle(title)
      .setMovable(false)
      .setResizable(false)
      .setRequestFocus(true)
      .setItemChoosenCallback(() -> {
        @SuppressWarnings("ConstantConditions") String value = list.getSelectedValue();
        if (value != null) {
          // The chosen label is compared with equals, so if both labels are equal, defaultElement
          // is always chosen.
          PsiElement method = value.equals(defaultElementLabel) ? defaultElement : otherElement;
          // Dismissing the popup without a selection never reaches the callback.
          processSubstituted(method, editor, renameCallback);
        }
      })
      .createPopup().showInBestPositionFor(editor);
    // A null return tells callers that the result will arrive through renameCallback.
    return null;
  }

  @Override
  public RenameDialog createRenameDialog(final Project project, final PsiElement element, final PsiElement nameSuggestionContext, final Editor editor) {
    // The extra checkbox is added only when the name-suggestion context is TypeScript; the dialect
    // of the element itself does not decide this.
    final boolean isContextTypeScript = nameSuggestionContext != null && DialectDetector.isTypeScript(nameSuggestionContext);
    final boolean isElementToRenameTypeScript = DialectDetector.isTypeScript(element);
    if (isContextTypeScript) {
      return new RenameDialog(project, element, nameSuggestionContext, editor) {
        private JCheckBox myCbSearchForReferences;

        protected void createCheckboxes(JPanel panel, GridBagConstraints gbConstraints) {
          // The checkbox takes one grid cell in column 0 with bottom padding, before the inherited
          // checkboxes are laid out with the same constraints.
          gbConstraints.insets = JBUI.insetsBottom(4);
          gbConstraints.gridwidth = 1;
          gbConstraints.gridx = 0;
          gbConstraints.weighty = 0;
          gbConstraints.weightx = 1;
          gbConstraints.fill = GridBagConstraints.BOTH;

          myCbSearchForReferences = new NonFocusableCheckBox(JSBundle.message("typescript.rename.javascript.references"));
          // The checkbox starts from the project's stored flag, which defaults to true.
          myCbSearchForReferences.setSelected(getSearchJavaScriptReferences(element));

          panel.add(myCbSearchForReferences, gbConstraints);

          super.createCheckboxes(panel, gbConstraints);
        }

        @Override
        protected void doAction() {
          // The flag is saved before the base action runs, so findReferences reads the user's new
          // choice.
          setSearchJavaScriptReferences(element, myCbSearchForReferences.isSelected());
          super.doAction();
        }
      };
    }
    else {
      if (isElementToRenameTypeScript) {
        // Without the checkbox, renaming a TypeScript element resets the project flag to true, so
        // JavaScript files are searched too.
        setSearchJavaScriptReferences(element, true);
      }
      return super.createRenameDialog(project, element, nameSuggestionContext, editor);
    }
  }

  @Nullable
  protected PsiElement processSubstituted(@NotNull PsiElement psiElement, Editor editor, @Nullable Pass<PsiElement> renameCallback) {
    // Returns null when the element cannot be renamed in this project or editor, so neither the
    // caller nor the callback receives it.
    if (!PsiElementRenameHandler.canRename(psiElement.getProject(), editor, psiElement)) return null;
    if (renameCallback != null) {
      // With a callback, the base processor's substitution of the chosen element is passed on, and
      // null is returned so callers do not continue.
      renameCallback.pass(super.substituteElementToRename(psiElement, editor));
      return null;
    }
    return psiElement;
  }

  @Override
  public void renameElement(PsiElement element, final String newName, final UsageInfo[] usages, @Nullable final RefactoringElementListener listener) throws IncorrectOperationException {
    // Implicit variables are left untouched, matching their refusal in substituteElementToRename.
    if (element instanceof ImplicitJSVariableImpl) return;

    PsiElement parent = element.getParent();
    JSDestructuringProperty destructuringProperty =
      element instanceof JSVariable && parent instanceof JSDestructuringProperty ? (JSDestructuringProperty)parent : null;
    if (destructuringProperty != null) {
      // The destructuring property is rewritten with the new name first. The property it returns
      // is then used to find the element that the base rename applies to with the collected
      // usages.
      destructuringProperty = destructuringProperty.setDestructuringElementName(newName);
      JSInitializerOwner destructuringElement = destructuringProperty.getDestructuringElement();
      super.renameElement(destructuringElement, newName, usages, listener);
    }
    else {
      // Shorthand properties are expanded before the base rename updates the references.
      processShorthandProperties(element, newName, usages);
      super.renameElement(element, newName, usages, listener);
    }
  }

  private static void processShorthandProperties(@NotNull PsiElement element,
                                                 final String newName,
                                                 @NotNull final UsageInfo[] usages) {
    if (element instanceof ES6Property && ((ES6Property)element).isShorthanded()) {
      // A renamed element that is itself a shorthand property is expanded with the new name.
      ES6ChangeUtil.expandShorthandPropertyWithName(((ES6Property)element), newName);
    }

    // Properties and members take the name-expanding helper, while other elements, such as local
    // variables, take the value-expanding helper. Each is given the new name.
    boolean renameTargetRequiresQualifiedAccess = element instanceof ES6Property || JSUtils.isMember(element);
    // Usages without a reference are dropped before shorthand properties are collected.
    final List<ES6Property> shorthandUsages = collectShorthandPropertyUsages(ContainerUtil.mapNotNull(usages, usage -> usage.getReference()));
    if (renameTargetRequiresQualifiedAccess) {
      for (ES6Property usage : shorthandUsages) {
        ES6ChangeUtil.expandShorthandPropertyWithName(usage, newName);
      }
    }
    else {
      for (ES6Property usage : shorthandUsages) {
        ES6ChangeUtil.expandShorthandPropertyWithValue(usage, newName);
      }
    }
  }

  @Override
  public UsageInfo createUsageInfo(@NotNull PsiElement element, PsiReference ref, PsiElement referenceElement) {
    // Checks only TypeScript references that do not resolve singly, or that resolve to a proxy.
    if (DialectDetector.isTypeScript(element) && ref instanceof PsiPolyVariantReference) {
      PsiElement psiElement = ref.resolve();
      if (psiElement == null || psiElement instanceof TypeScriptProxyImplicitElement) {
        ResolveResult[] resolveResults = ((PsiPolyVariantReference)ref).multiResolve(true);
        // If every multi-resolve result is a TypeScript proxy, the reference becomes a usage over
        // its text range with myDynamicUsage set to false. An empty result or a mixed result uses
        // the default usage.
        if (resolveResults.length > 0 && Arrays.stream(resolveResults).allMatch(r -> r.getElement() instanceof TypeScriptProxyImplicitElement)) {
          return new MoveRenameUsageInfo(referenceElement, ref,
                                         ref.getRangeInElement().getStartOffset(),
                                         ref.getRangeInElement().getEndOffset(), element, false) {
            {
              myDynamicUsage = false;
            }
          };
        }
      }
    }
    return super.createUsageInfo(element, ref, referenceElement);
  }

  /**
   * Project-level key read by findReferences and the TypeScript rename dialog; when unset, it
   * reads as true.
   */
  public static final String SEARCH_FOR_JAVASCRIPT_OCCURRENCES = "ts.rename.search.for.js.occurrences";

  @Override
  public void setToSearchForTextOccurrences(PsiElement element, boolean enabled) {
    // The choice is persisted application-wide under the text-occurrence key and also forwarded to
    // the base processor.
    PropertiesComponent.getInstance().setValue(SEARCH_FOR_TEXT_OCCURRENCES, String.valueOf(enabled));
    super.setToSearchForTextOccurrences(element, enabled);
  }

  public static boolean getSearchJavaScriptReferences(PsiElement element) {
    return getSearchJavaScriptReferences(element.getProject());
  }

  public static boolean getSearchJavaScriptReferences(Project project) {
    return PropertiesComponent.getInstance(project).getBoolean(SEARCH_FOR_JAVASCRIPT_OCCURRENCES, true);
  }

  public static void setSearchJavaScriptReferences(PsiElement element, boolean enabled) {
    setSearchJavaScriptReferences(element.getProject(), enabled);
  }

  public static void setSearchJavaScriptReferences(Project project, boolean enabled) {
    PropertiesComponent props = PropertiesComponent.getInstance(project);
    // The third argument is the default value, so storing true and leaving the property unset read
    // the same through getSearchJavaScriptReferences.
    props.setValue(SEARCH_FOR_JAVASCRIPT_OCCURRENCES, enabled, true);
  }

  @NotNull
  public static List<ES6Property> collectShorthandPropertyUsages(@NotNull final Collection<PsiReference> refs) {
    final ArrayList<ES6Property> results = ContainerUtil.newArrayList();
    for (PsiReference ref : refs) {
      // A property-name reference sits on the property itself; any other reference, such as the
      // value x in { x }, sits one level below it, so its parent is checked.
      final PsiElement element = ref instanceof JSPropertyNameReference ? ref.getElement() : ref.getElement().getParent();
      final ES6Property property = element instanceof ES6Property ? (ES6Property)element : null;
      // Only shorthand properties are collected, in reference order, and duplicates are not
      // removed.
      if (property != null && property.isShorthanded()) {
        results.add(property);
      }
    }
    return results;
  }
}
