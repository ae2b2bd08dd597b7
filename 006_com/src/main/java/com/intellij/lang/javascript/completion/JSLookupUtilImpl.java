/*
 * Builds the code-completion lookup elements for JavaScript, TypeScript and ActionScript symbols,
 * and edits ones that already exist. The type and tail texts come from getTypeAndTailTexts, which
 * draws on function signatures, element types and package locations. Editing goes through setBold,
 * withPartial and setForceQualify, which unwrap one PrioritizedLookupElement layer, change the
 * LookupElementBuilder inside, and wrap it again with wrapWithPriority so the ranking is kept. The
 * createPrioritizedLookupItem overloads each add one default and then call the next, ending in the
 * full version that may return null during smart completion. Every null-contract check hands a
 * numeric code to reportNullViolation, which always throws.
 */
package com.intellij.lang.javascript.completion;

import com.intellij.codeInsight.completion.CompletionUtil;
import com.intellij.codeInsight.completion.InsertHandler;
import com.intellij.codeInsight.completion.InsertionContext;
import com.intellij.codeInsight.completion.PrioritizedLookupElement;
import com.intellij.codeInsight.hint.ShowParameterInfoHandler;
import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.codeInsight.lookup.LookupElementBuilder;
import com.intellij.codeInsight.lookup.LookupElementPresentation;
import com.intellij.codeInsight.lookup.LookupElementRenderer;
import com.intellij.icons.AllIcons;
import com.intellij.javascript.JSParameterInfoHandler;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.DialectOptionHolder;
import com.intellij.lang.javascript.dialects.JSLanguageFeature;
import com.intellij.lang.javascript.generation.TypeScriptImplementMembersHandler;
import com.intellij.lang.javascript.index.JSItemPresentation;
import com.intellij.lang.javascript.library.JSCorePredefinedLibrariesProvider;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSElementBase;
import com.intellij.lang.javascript.psi.JSExecutionScope;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.psi.JSFunctionItem;
import com.intellij.lang.javascript.psi.JSFunctionType;
import com.intellij.lang.javascript.psi.JSOptionalOwner;
import com.intellij.lang.javascript.psi.JSParameterItem;
import com.intellij.lang.javascript.psi.JSParameterTypeDecorator;
import com.intellij.lang.javascript.psi.JSQualifiedName;
import com.intellij.lang.javascript.psi.JSRecordType;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeInfoOwner;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.ecma6.ES6DecoratorDeclaration;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptInterface;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeAlias;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeParameter;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeParameterListOwner;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.ecmal4.JSNamespaceDeclaration;
import com.intellij.lang.javascript.psi.ecmal4.JSPackageStatement;
import com.intellij.lang.javascript.psi.ecmal4.JSQualifiedNamedElement;
import com.intellij.lang.javascript.psi.ecmal4.XmlBackedJSClass;
import com.intellij.lang.javascript.psi.ecmal4.impl.JSIconProvider;
import com.intellij.lang.javascript.psi.impl.JSPsiImplUtils;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.psi.stubs.JSImplicitElement;
import com.intellij.lang.javascript.psi.stubs.JSImplicitPrototypeElement;
import com.intellij.lang.javascript.psi.types.JSEvaluableType;
import com.intellij.lang.javascript.psi.types.JSNamedType;
import com.intellij.lang.javascript.psi.types.JSTypeSubstitutor;
import com.intellij.lang.javascript.psi.types.guard.TypeScriptTypeGuard;
import com.intellij.lang.javascript.psi.types.guard.TypeScriptTypeRelations;
import com.intellij.lang.javascript.psi.types.primitives.JSVoidType;
import com.intellij.lang.javascript.psi.util.JSUtils;
import com.intellij.navigation.ItemPresentation;
import com.intellij.navigation.NavigationItem;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiNamedElement;
import com.intellij.psi.css.CssClass;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.psi.xml.XmlElement;
import com.intellij.util.PlatformIcons;
import com.intellij.util.ProcessingContext;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.text.CharArrayUtil;
import com.intellij.util.ui.EmptyIcon;

import icons.JavaScriptPsiIcons;

import java.util.List;
import java.util.stream.Collectors;

import javax.swing.Icon;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSLookupUtilImpl {

  /**
   * Threshold for willCreateLookupElement: during smart completion, only priorities that compare
   * above this value get a lookup element.
   */
  private static final JSLookupPriority MY_LAST_VALUE_WITHOUT_PRIORITY = JSLookupPriority.RELEVANT_SMARTNESS_PRIORITY;

  /**
   * Runs after a parameter-list item is inserted. It deletes the text from the tail offset up to
   * the first ')' at or after it, so the closing parenthesis stays. For example, with "a, b)"
   * after the caret, "a, b" is removed and ")" remains.
   */
  @NotNull
  private static final InsertHandler<LookupElement> PARAM_LIST_INSERT_HANDLER = (context, item) -> {
    int startOffset = context.getTailOffset();
    int endOffset = CharArrayUtil.shiftForwardUntil(context.getDocument().getImmutableCharSequence(), startOffset, ")");
    context.getDocument().deleteString(startOffset, endOffset);
  };

  public static final Icon SEVERAL_DEFINITIONS_ICON = AllIcons.Nodes.MultipleTypeDefinitions;

  /**
   * A null element gives a plain string item; otherwise the item holds a smart pointer to the
   * element. In both cases it gets the parameter icon and the parameter-list insert handler.
   */
  @NotNull
  public static LookupElement createMultiparamCompletionItem(final PsiElement element, String lookupString) {
    final LookupElementBuilder builder = (element == null ? LookupElementBuilder.create(lookupString) : LookupElementBuilder.createWithSmartPointer(lookupString, element))
      .withIcon(IconHolder.ourParamParamIcon)
      .withInsertHandler(PARAM_LIST_INSERT_HANDLER);
    if (builder == null) {
      reportNullViolation(0);
    }
    return builder;
  }

  /**
   * Immutable triple of display strings for one lookup item; any of the three may be null.
   */
  public static class TypeAndTail {
    final String typeText;
    final String tailText;
    final String location;

    public TypeAndTail(String typeText, String tailText, String location) {
      this.typeText = typeText;
      this.tailText = tailText;
      this.location = location;
    }

    /**
     * Used as a combined key or for debugging. For example, type "number", tail "(x)" and location
     * "(pkg)" give "number;(x)@(pkg)".
     */
    @Override
    public String toString() {
      return typeText + ';' + tailText + '@' + location;
    }

    /**
     * Tail first, then type. For example, tail "(x)" and type "number" give "(x):number"; a null
     * part prints as "null".
     */
    public String getTailAndType() {
      return tailText + ':' + typeText;
    }
  }

  /**
   * Three cases are chosen in order: a function behind the element, any element that is neither a
   * class nor a namespace, and an ActionScript class or namespace. The function tail then
   * overrides any tail set earlier, and the location is always computed last.
   */
  @NotNull
  public static TypeAndTail getTypeAndTailTexts(@NotNull PsiElement element, @Nullable JSTypeSubstitutor typeSubstitutor) {
    if (element == null) {
      reportNullViolation(1);
    }
    String typeText = null;
    String tailText = null;
    String location = null;

    // Resolves the element to a function item where one can be found, such as a function
    // declaration or an accessor; null means the element is handled as a plain value.
    JSFunctionItem possibleFunction =
      JSPsiImplUtils.calculatePossibleFunction(element, null, false);
    // The original is taken only when the completion copy is still valid, and a null original
    // keeps the copy.
    if (possibleFunction != null && possibleFunction.isValid()) {
      // get uncopied allowing soft-links
      JSFunctionItem original = (JSFunctionItem)CompletionUtil.getOriginalElement(possibleFunction);
      if (original != null) {
        possibleFunction = original;
      }
    }

    // Validity is tested again because possibleFunction may now be the original element rather
    // than the copy.
    if (possibleFunction != null && possibleFunction.isValid()) {
      // Only TypeScript elements get the type expanded and optimized; other dialects use the
      // return type as it is.
      JSType type = expandAndOptimizeTypeRecursive(possibleFunction.getReturnType(), DialectDetector.isTypeScript(element));

      // A setter has no useful return type, so its type is taken from the set accessor, that is,
      // the type of the value it accepts.
      if ((type instanceof JSVoidType || type == null) && possibleFunction.isSetProperty()) {
        final JSType typeFromSetAccessor = JSResolveUtil.getTypeFromSetAccessor(possibleFunction);
        if (typeFromSetAccessor != null) {
          type = typeFromSetAccessor;
        }
      }

      // A null result or an unacceptable type leaves typeText null, so no type is shown.
      if (isTypeAcceptableForLookupElement(type)) {
        // Generic arguments are substituted before rendering, so an item seen through a
        // substituted receiver shows concrete types.
        type = JSTypeUtils.applyGenericArguments(type, typeSubstitutor);
        typeText = type.getTypeText(JSType.TypeTextFormat.PRESENTABLE);
      }
    }
    else if (!(element instanceof JSClass) && !(element instanceof JSNamespaceDeclaration)){
      // An implicit element marked as a function whose type collapses to exactly one
      // JSFunctionType gets a signature built from that type. Several overloads or a non-function
      // type fall through to the plain-type path below.
      if (element instanceof JSImplicitElement && element instanceof JSTypeInfoOwner && ((JSImplicitElement)element).getType() == JSImplicitElement.Type.Function) {
        JSType type = ((JSTypeInfoOwner)element).getJSType();
        // A null type yields an empty list, which fails the single-function check and falls
        // through to the else branch.
        List<JSType> funcTypes = type == null ? ContainerUtil.emptyList() : type.getFunctionTypes(new ProcessingContext(), false).collect(Collectors.toList());
        if (funcTypes.size() == 1 && (funcTypes.get(0) instanceof JSFunctionType)) {
          JSFunctionType functionType = (JSFunctionType)funcTypes.get(0);
          StringBuilder result = new StringBuilder();
          result.append("(");
          final List<JSParameterTypeDecorator> parameters = functionType.getParameters();
          for (int i = 0; i < parameters.size(); i++) {
            final JSParameterItem parameter = parameters.get(i);
            if (i != 0) result.append(", ");
            result.append(JSParameterInfoHandler.getSignatureForParameter(parameter, typeSubstitutor, JSParameterInfoHandler.TYPE_DESCRIBER));
          }
          result.append(")");
          tailText = result.toString();
          final JSType returnType = functionType.getReturnType();
          // With no declared return type, the type text is the literal "any".
          typeText = returnType == null ? "any" : returnType.getTypeText(JSType.TypeTextFormat.PRESENTABLE);
        }
        else {
          type = expandAndOptimizeTypeRecursive(JSTypeUtils.getTypeOfElement(element), DialectDetector.isTypeScript(element));
          if (isTypeAcceptableForLookupElement(type)) {
            type = JSTypeUtils.applyGenericArguments(type, typeSubstitutor);
            // For an optional member the type is widened with undefined, so an optional number
            // shows as a union with undefined.
            if (element instanceof JSOptionalOwner && ((JSOptionalOwner)element).isOptional()) {
              type = TypeScriptTypeGuard.wrapWithUndefined(type, type.getSource());
            }
            typeText = type.getTypeText(JSType.TypeTextFormat.PRESENTABLE);
          }
        }
      } else {

        // Same steps as the implicit-element fallback above: expand for TypeScript, filter,
        // substitute generics, widen optionals.
        JSType type = expandAndOptimizeTypeRecursive(JSTypeUtils.getTypeOfElement(element), DialectDetector.isTypeScript(element));

        if (isTypeAcceptableForLookupElement(type)) {
          type = JSTypeUtils.applyGenericArguments(type, typeSubstitutor);
          if (element instanceof JSOptionalOwner && ((JSOptionalOwner)element).isOptional()) {
            type = TypeScriptTypeGuard.wrapWithUndefined(type, type.getSource());
          }
          typeText = type.getTypeText(JSType.TypeTextFormat.PRESENTABLE);
        }
      }
    } else if (DialectDetector.isActionScript(element)) {
      // In ActionScript, a class or namespace shows its containing file name in the type column
      // instead of a type.
      typeText = JSItemPresentation.getFileName(element.getContainingFile());
    }

    // Getters and setters return null from getFunctionTailText, so they keep any tail computed
    // earlier.
    if (possibleFunction != null && possibleFunction.isValid()) {
      String s = getFunctionTailText(possibleFunction, typeSubstitutor);
      if (s != null) {
        tailText = s;
      }
    }

    location = getPackageLocationString(element);

    return new TypeAndTail(typeText, tailText, location);
  }

  /**
   * The type is passed through unchanged outside TypeScript, and a null input stays null.
   */
  @Nullable
  private static JSType expandAndOptimizeTypeRecursive(@Nullable JSType sourceType, boolean typeScript) {
    return typeScript ? TypeScriptTypeRelations.expandAndOptimizeTypeRecursive(sourceType) : sourceType;
  }

  /**
   * Types that contain evaluable or record parts are rejected, since their text would not be a
   * readable type name.
   */
  private static boolean isTypeAcceptableForLookupElement(@Nullable JSType type) {
    if (type instanceof JSNamedType) {
      final String text = type.getTypeText();
      // A named type is rejected only when its text ends with "Constructor" and it comes from the
      // core predefined library. For example, a core "ArrayConstructor" is hidden, but a
      // user-defined "MyConstructor" is shown.
      return !text.endsWith("Constructor") || !JSCorePredefinedLibrariesProvider.isLibraryElement(type.getSourceElement());
    }
    return type != null && !JSTypeUtils.hasTypes(type, JSEvaluableType.class, JSRecordType.class);
  }

  /**
   * For a qualified named element declared directly in a package or file, or for an XML-backed
   * class, the namespace in parentheses is returned, for example "(a.b)". In every other case, or
   * when there is no namespace, the presentation's location string is used.
   */
  @Nullable
  public static String getPackageLocationString(@NotNull final PsiElement original) {
    if (original == null) {
      reportNullViolation(2);
    }
    if (!(original instanceof JSQualifiedNamedElement)) {
      return getLocationStringFromPresentation(original);
    }

    // Cast is only reached after the JSQualifiedNamedElement check above, and it relies on such
    // elements also being JSElementBase.
    JSElementBase elt = (JSElementBase)original;
    final PsiElement parent = JSResolveUtil.findParent(original);
    String location = null;

    if (parent instanceof JSPackageStatement || parent instanceof JSFile || elt instanceof XmlBackedJSClass) {
      JSQualifiedName namespace = elt.getNamespace();

      if (namespace != null) {
        String namespaceName = namespace.getQualifiedName();
        location = "(" + namespaceName + ")";
      }
    }
    if (location == null) {
      location = getLocationStringFromPresentation(original);
    }

    return location;
  }

  /**
   * JSClass is tested before the general JSElement branch, so interfaces, type aliases and other
   * classes get fixed icons. A null element matches no instanceof test and gets the empty icon.
   */
  @Nullable
  public static Icon getLookupElementIcon(@Nullable PsiElement element) {
      Icon icon;

      if (element instanceof JSClass) {
        if (element instanceof TypeScriptInterface) {
          icon = PlatformIcons.INTERFACE_ICON;
        } else if (element instanceof TypeScriptTypeAlias) {
          icon = JavaScriptPsiIcons.Classes.Alias;
        } else
          icon = PlatformIcons.CLASS_ICON;
      }
      else if (element instanceof JSElement || element instanceof CssClass || element instanceof PsiFile) {
        icon = element.getIcon(0);
      }
      else if (element instanceof XmlElement) {
        icon = JSIconProvider.HTML_TAG_ICON;
      }
      else {
        // A blank icon the size of the class icon, so items without an icon still line up.
        icon = getEmptyIcon();
      }

      return icon;
  }

  /**
   * Builds an optional "<T, U>" type-parameter prefix followed by "(param, ...)". For example, a
   * function with type parameters T and U, no substitution for T, and parameters x and y yields
   * "<T, U>(" plus the two parameter signatures and ")". Getters and setters return null.
   */
  @Nullable
  public static String getFunctionTailText(JSFunctionItem function, @Nullable JSTypeSubstitutor typeSubstitutor) {
    if (!function.isGetProperty() && !function.isSetProperty()) {
      StringBuilder result = new StringBuilder();

      if (function instanceof TypeScriptTypeParameterListOwner) {
        final TypeScriptTypeParameter[] typeParameters = ((TypeScriptTypeParameterListOwner)function).getTypeParameters();
        // Type parameters are printed only while some remain unsubstituted; once every one is
        // bound, the substituted parameter types already carry the information.
        if (typeParameters.length > 0 && !hasAllSubstitutions(typeSubstitutor, typeParameters)) {
          result.append('<').append(StringUtil.join(typeParameters, typeParameter -> typeParameter.getName(), ", ")).append('>');
        }
      }

      result.append("(");
      JSParameterItem[] parameters = function.getParameters();
      for (int i = 0; i < parameters.length; i++) {
        final JSParameterItem parameter = parameters[i];
        if (i != 0) result.append(", ");
        result.append(JSParameterInfoHandler.getSignatureForParameter(parameter, typeSubstitutor, JSParameterInfoHandler.TYPE_DESCRIBER));
      }

      result.append(")");

      return result.toString();
    }
    return null;
  }

  /**
   * True only when a substitutor exists and binds the generic id of every given type parameter. A
   * null substitutor always yields false, and an empty array yields true, though the caller never
   * passes one.
   */
  private static boolean hasAllSubstitutions(@Nullable JSTypeSubstitutor typeSubstitutor,
                                             TypeScriptTypeParameter[] typeParameters) {
    if (typeSubstitutor == null) return false;

    for(TypeScriptTypeParameter p:typeParameters) {
      if (!typeSubstitutor.containsId(p.getGenericId())) return false;
    }
    return true;
  }

  /**
   * Returns null for elements that are not NavigationItem, "" when there is no presentation or no
   * location, and otherwise a location always wrapped in parentheses.
   */
  @Nullable
  private static String getLocationStringFromPresentation(@Nullable PsiElement element) {
    if (!(element instanceof NavigationItem)) return null;
    ItemPresentation presentation = ((NavigationItem)element).getPresentation();
    if (presentation != null) {
      // JSItemPresentation is asked for its location with the boolean flag set; any other
      // presentation uses the standard location string.
      String locationString = presentation instanceof JSItemPresentation ? ((JSItemPresentation)presentation).getLocationString(true) : presentation.getLocationString();
      if (locationString != null) {
        // Only a missing leading '(' is checked. "foo.bar" becomes "(foo.bar)", while "(x)" is
        // kept as it is.
        boolean needBraces = !locationString.startsWith("(");
        if (needBraces) {
          locationString = "(" + locationString + ")";
        }
        return locationString;
      }
    }

    return "";
  }

  /**
   * False only when smart code completion is running and the priority does not compare above the
   * threshold; callers then skip building the element.
   */
  public static boolean willCreateLookupElement(@NotNull final JSLookupPriority priority) {
    if (priority == null) {
      reportNullViolation(3);
    }
    return priority.compareTo(MY_LAST_VALUE_WITHOUT_PRIORITY) > 0 || !JSCompletionContributor.getInstance().isDoingSmartCodeCompleteAction();
  }

  /**
   * Returns the text after the last '.' for plain qualified names, so "a.b.C" gives "C". Names
   * containing any of "<[(={" are returned whole. A name from which a generic signature is
   * extracted is rendered as "Vector.<...>" with the generic type shortened recursively, so a
   * generic type "x.y.Sprite" gives "Vector.<Sprite>".
   */
  public static String getShortName(String qName) {
    String textToRender;
    final JSResolveUtil.GenericSignature signature = JSResolveUtil.extractGenericSignature(qName);
    if (signature != null) {
      textToRender = "Vector.<" + getShortName(signature.genericType) + ">";
    } else if (!StringUtil.containsAnyChar(qName, "<[(={")) {
      textToRender = qName.substring(qName.lastIndexOf('.') + 1);
    } else {
      textToRender = qName;
    }
    return textToRender;
  }

  /**
   * A null element name becomes the empty string.
   */
  @NotNull
  public static LookupElementBuilder createLookupElement(@NotNull final PsiNamedElement element) {
    if (element == null) {
      reportNullViolation(4);
    }
    return createLookupElement(element, StringUtil.notNullize(element.getName()));
  }

  /**
   * The renderer is given MAX_PRIORITY, non-partial and no substitutor; the item keeps only a
   * smart pointer to the element.
   */
  @NotNull
  public static LookupElementBuilder createLookupElement(@NotNull PsiElement element, String name) {
    if (element == null) {
      reportNullViolation(5);
    }
    final LookupElementBuilder original =
      LookupElementBuilder.createWithSmartPointer(name, element).withRenderer(new JSLookupElementRenderer(name, element, JSLookupPriority.MAX_PRIORITY, false, null));
    if (original == null) {
      reportNullViolation(6);
    }
    return original;
  }

  /**
   * Same as createLookupElement, wrapped so its numeric priority value affects ranking.
   */
  @NotNull
  public static LookupElement createPrioritizedLookupElement(@NotNull PsiNamedElement element, @NotNull JSLookupPriority priority) {
    if (element == null) {
      reportNullViolation(7);
    }
    if (priority == null) {
      reportNullViolation(8);
    }
    final LookupElement element1 = PrioritizedLookupElement.withPriority(createLookupElement(element), priority.getPriorityValue());
    if (element1 == null) {
      reportNullViolation(9);
    }
    return element1;
  }

  /**
   * Existing lookup elements are made bold through setBold, so their priority wrapper is kept. Any
   * other object becomes a bold plain item labelled with its toString().
   */
  public static LookupElement toBoldLookupElement(@NotNull final Object lookupElement) {
    if (lookupElement == null) {
      reportNullViolation(10);
    }
    if (lookupElement instanceof LookupElement) {
      return setBold((LookupElement)lookupElement, true);
    }
    else {
      // The text comes from toString(), so the object's own string form is what the user sees and
      // types.
      return LookupElementBuilder.create(lookupElement.toString()).bold();
    }
  }

  /**
   * Filters candidates by where completion happens; decorator declarations are the only kind
   * rejected here.
   */
  @Contract("null, _ -> true; _, null -> true")
  public static boolean matchElementWithContext(@Nullable final PsiElement element, @Nullable final PsiElement place) {
    final DialectOptionHolder holder = DialectDetector.dialectOfElement(place);
    // When no dialect can be found for the place, nothing is filtered.
    if (holder == null) return true;

    // decorators are only offered in a decorator access context
    if (element instanceof ES6DecoratorDeclaration &&
        (!holder.hasFeature(JSLanguageFeature.DECORATOR_DECLARATIONS) || !JSUtils.isDecoratorAccessContext(place))) {
      return false;
    }

    return true;
  }

  /**
   * The item text is "Owner.method". Inserting it adds braces where needed and then opens
   * parameter info, which needs the editor and file from the insertion context.
   */
  @NotNull
  public static LookupElement createLookupItemForStaticCall(@NotNull final JSElement methodElement,
                                                            @NotNull final JSElement ownerElement) {
    if (methodElement == null) {
      reportNullViolation(11);
    }
    if (ownerElement == null) {
      reportNullViolation(12);
    }
    // The owner name is prefixed here, so the lookup string and the inserted text both include the
    // qualifier.
    final LookupElementBuilder builder = createLookupElement(methodElement, ownerElement.getName() + '.' + methodElement.getName());
    final LookupElement element = PrioritizedLookupElement.withPriority(builder.withInsertHandler((c, i) -> {
                                                                          JSInsertHandler.insertBracesIfNeeded(c, 1);
                                                                          new ShowParameterInfoHandler().invoke(c.getProject(), c.getEditor(), c.getFile());
                                                                        }),
                                                                        JSLookupPriority.SMART_PRIORITY.getPriorityValue());

    if (element == null) {
      reportNullViolation(13);
    }
    return element;
  }

  /**
   * Inserts an anonymous class skeleton such as "class extends Base {}", or uses "implements" when
   * the element is an interface. The typed name, shown as "Base{...}", also matches the item, and
   * on insert the missing members are generated.
   */
  @NotNull
  public static LookupElement createImplementAbstractOrInterfaceLookupItem(@NotNull final PsiElement namedElement, @NotNull final String className) {
    if (namedElement == null) {
      reportNullViolation(14);
    }
    if (className == null) {
      reportNullViolation(15);
    }
    // Only a JSClass that reports isInterface() gets "implements"; every other element, including
    // non-classes, gets "extends".
    String extendsWord = namedElement instanceof JSClass && ((JSClass) namedElement).isInterface() ? "implements" : "extends";
    final LookupElementBuilder builder = createLookupElement(namedElement, "class " + extendsWord + ' ' + className + " {}");
    final LookupElement element = PrioritizedLookupElement.withPriority(builder.withLookupString(className).withPresentableText(className + "{...}").
                                                                          withInsertHandler((c, i) -> {
                                                                            generateMissingMembersForItem(c);
                                                                          }),
                                                                        JSLookupPriority.SMART_PRIORITY.getPriorityValue());

    if (element == null) {
      reportNullViolation(16);
    }
    return element;
  }

  /**
   * Used only in the log message below, so a missing element reads "(null)" instead of failing.
   */
  private static String elementOrNullDesc(@Nullable final Object element) {
    return element == null ? "(null)" : element.getClass().getName();
  }

  /**
   * The caret must be at the inserted class before the implement-members handler runs, since the
   * handler is invoked on the editor and file and finds its target from there.
   */
  private static void generateMissingMembersForItem(@NotNull final InsertionContext c) {
    if (c == null) {
      reportNullViolation(17);
    }
    final Editor editor = c.getEditor();
    final int startOffset = c.getStartOffset();
    editor.getCaretModel().moveToOffset(startOffset);
    // The class is looked up from the element at the insertion start; if none encloses it, the
    // failure is logged and no members are generated.
    final PsiElement element = c.getFile().findElementAt(startOffset);
    final JSClass jsClass = PsiTreeUtil.getParentOfType(element, JSClass.class);
    if (jsClass == null) {
      Logger.getInstance(JSLookupUtilImpl.class).error("Class not found, element: " + elementOrNullDesc(element) +
                                               "context: " +
                                               elementOrNullDesc(PsiTreeUtil.getParentOfType(element, JSExecutionScope.class)));
      return;
    }

    final TypeScriptImplementMembersHandler handler = new TypeScriptImplementMembersHandler();
    // Skipping the chooser dialog makes the handler generate all members without asking the user.
    handler.setSkipMemberChooserDialog( true );
    handler.invoke( c.getProject(), editor, c.getFile() );
    // The class range is read after the handler has run, so the caret ends up after the generated
    // members and the closing brace.
    editor.getCaretModel().moveToOffset(jsClass.getTextRange().getEndOffset());
  }

  /**
   * Empty subclass that isBold renders into; it has no behaviour of its own.
   */
  public static class BoldCheckingLookupElementPresentation extends LookupElementPresentation {
  }
  
  /**
   * Unwraps one PrioritizedLookupElement layer. Only a LookupElementBuilder is rendered to read
   * its boldness; every other element counts as not bold.
   */
  public static boolean isBold(@Nullable LookupElement element) {
    if (element instanceof PrioritizedLookupElement) {
      element = ((PrioritizedLookupElement)element).getDelegate();
    }

    if (element instanceof LookupElementBuilder) {
      LookupElementPresentation presentation = new BoldCheckingLookupElementPresentation();
      element.renderElement(presentation);
      return presentation.isItemTextBold();
    }
    return false;
  }

  /**
   * Returns the same instance when the renderer is not a JSLookupElementRenderer or when
   * copyWithPartial gives back the same renderer. Otherwise it returns a new builder with the
   * copied renderer, wrapped again with the original priority data.
   */
  @NotNull
  public static LookupElement withPartial(@NotNull LookupElement element, boolean partial) {
    if (element == null) {
      reportNullViolation(18);
    }
    LookupElement delegate = element;
    if (element instanceof PrioritizedLookupElement) {
      delegate = ((PrioritizedLookupElement) element).getDelegate();
    }
    if (delegate instanceof LookupElementBuilder) {
      LookupElementRenderer<LookupElement> renderer = ((LookupElementBuilder) delegate).getRenderer();
      if (renderer instanceof JSLookupElementRenderer) {
        JSLookupElementRenderer jsLookupElementRenderer = (JSLookupElementRenderer) renderer;
        LookupElementRenderer<LookupElement> copy = jsLookupElementRenderer.copyWithPartial(partial);
        // Identity check: the same renderer means the partial flag is unchanged, so no new element
        // or wrapper is built.
        if (copy == jsLookupElementRenderer) {
          if (element == null) {
            reportNullViolation(19);
          }
          return element;
        }
        LookupElementBuilder newElement = ((LookupElementBuilder) delegate).withRenderer(copy);
        LookupElement element1 = wrapWithPriority(element, newElement);
        if (element1 == null) {
          reportNullViolation(20);
        }
        return element1;
      }
    }
    if (element == null) {
      reportNullViolation(21);
    }
    return element;
  }

  /**
   * The early return also covers null, because isBold(null) is false. So setBold(null, false)
   * returns null here, and setBold(null, true) falls through and returns null as well.
   */
  @Nullable
  @Contract("null,_ -> null; !null,_ -> !null")
  public static LookupElement setBold(@Nullable LookupElement lookupElement, boolean boldness) {
    if (isBold(lookupElement) == boldness) {
      return lookupElement;
    }

    // Keeps the outer element so that wrapWithPriority can copy its priority, grouping and
    // proximity onto the rebuilt builder.
    final LookupElement actualElement = lookupElement;

    if (lookupElement instanceof PrioritizedLookupElement) {
      lookupElement = ((PrioritizedLookupElement)lookupElement).getDelegate();
    }

    if (lookupElement instanceof LookupElementBuilder) {
      LookupElementBuilder newElement = ((LookupElementBuilder)lookupElement).withBoldness(boldness);
      return wrapWithPriority(actualElement, newElement);
    }
    // Elements that are not builders cannot change boldness and are returned unchanged.
    return actualElement;
  }

  /**
   * Rebuilds three layers around the new builder, innermost first: priority, then grouping, then
   * explicit proximity, each copied from the old wrapper. A plain old element means the new
   * builder is returned without any wrapper.
   */
  public static LookupElement wrapWithPriority(@NotNull LookupElement oldActualElement, @NotNull LookupElementBuilder newElement) {
    if (oldActualElement == null) {
      reportNullViolation(22);
    }
    if (newElement == null) {
      reportNullViolation(23);
    }
    if (!(oldActualElement instanceof PrioritizedLookupElement)) return newElement;

    return PrioritizedLookupElement.withExplicitProximity(PrioritizedLookupElement
                                                            .withGrouping(PrioritizedLookupElement
                                                                            .withPriority(newElement, ((PrioritizedLookupElement)oldActualElement).getPriority()), ((PrioritizedLookupElement)oldActualElement).getGrouping()),
                                           ((PrioritizedLookupElement)oldActualElement).getExplicitProximity());
  }

  /**
   * Changes the existing insert handler in place rather than creating a new element. Elements
   * whose handler is not a JSLookupElementInsertHandler are left as they are.
   */
  public static void setForceQualify(@Nullable LookupElement lookupElement) {
    if (lookupElement instanceof PrioritizedLookupElement) {
      lookupElement = ((PrioritizedLookupElement)lookupElement).getDelegate();
    }
    if (lookupElement instanceof LookupElementBuilder) {
      final InsertHandler<LookupElement> handler = ((LookupElementBuilder)lookupElement).getInsertHandler();
      if (handler instanceof JSLookupElementInsertHandler) {
        ((JSLookupElementInsertHandler)handler).setForceQualify(true);
      }
    }
  }

  /**
   * Static holder, so the icons are created only when this class is first used.
   */
  public static class IconHolder {
    public static final Icon ourEmptyIcon = EmptyIcon.create(PlatformIcons.CLASS_ICON);
    public static final Icon ourParamParamIcon = PlatformIcons.PARAMETER_ICON;
  }

  /**
   * Shared blank icon used by getLookupElementIcon as the fallback.
   */
  public static Icon getEmptyIcon() {
    return IconHolder.ourEmptyIcon;
  }

  /**
   * Shortest overload: non-partial, no substitutor, not an indexer, default lookup string and no
   * extra insert action.
   */
  @Nullable
  public static LookupElement createPrioritizedLookupItem(@Nullable final PsiElement value, @NotNull final String name, final JSLookupPriority priority) {
    if (name == null) {
      reportNullViolation(24);
    }
    return createPrioritizedLookupItem(value, name, priority, false, null);
  }

  /**
   * Adds insertAsIndexer = false and forwards.
   */
  @Nullable
  public static LookupElement createPrioritizedLookupItem(@Nullable final PsiElement value, @NotNull final String name,
                                                          @NotNull final JSLookupPriority priority,
                                                          final boolean partial,
                                                          @Nullable final JSTypeSubstitutor typeSubstitutor) {
    if (name == null) {
      reportNullViolation(25);
    }
    if (priority == null) {
      reportNullViolation(26);
    }
    return createPrioritizedLookupItem(value, name, priority, partial, typeSubstitutor, false);
  }

  /**
   * Adds a null lookup string, so the name or its unquoted form is matched.
   */
  @Nullable
  public static LookupElement createPrioritizedLookupItem(@Nullable final PsiElement value, @NotNull final String name,
                                                          @NotNull final JSLookupPriority priority,
                                                          final boolean partial,
                                                          @Nullable final JSTypeSubstitutor typeSubstitutor,
                                                          final boolean insertAsIndexer) {
    if (name == null) {
      reportNullViolation(27);
    }
    if (priority == null) {
      reportNullViolation(28);
    }
    return createPrioritizedLookupItem(value, name, priority, partial, typeSubstitutor, insertAsIndexer, null);
  }

  /**
   * Adds a null insert-handler action and forwards to the full version.
   */
  @Nullable
  public static LookupElement createPrioritizedLookupItem(@Nullable final PsiElement value,
                                                          @NotNull final String name,
                                                          @NotNull final JSLookupPriority priority,
                                                          final boolean partial,
                                                          @Nullable final JSTypeSubstitutor typeSubstitutor,
                                                          final boolean insertAsIndexer,
                                                          @Nullable String lookupString) {
    if (name == null) {
      reportNullViolation(29);
    }
    if (priority == null) {
      reportNullViolation(30);
    }

    return createPrioritizedLookupItem(value, name, priority, partial, typeSubstitutor, insertAsIndexer, lookupString, null);
  }

  /**
   * Full version. It returns null when willCreateLookupElement rejects the priority. Otherwise it
   * builds a renderer and an insert handler from all the options, and ranks the item with a
   * priority that may be adjusted below.
   */
  @Nullable
  public static LookupElement createPrioritizedLookupItem(@Nullable final PsiElement value,
                                                           @NotNull final String name,
                                                           @NotNull final JSLookupPriority priority,
                                                           final boolean partial,
                                                           @Nullable final JSTypeSubstitutor typeSubstitutor,
                                                           final boolean insertAsIndexer,
                                                           @Nullable String lookupString,
                                                           @Nullable Runnable insertHandlerAction) {
    if (name == null) {
      reportNullViolation(31);
    }
    if (priority == null) {
      reportNullViolation(32);
    }
    if (!willCreateLookupElement(priority)) return null;

    // Lets a cancelled completion stop here before any element is built.
    ProgressManager.checkCanceled();

    // A null value gives a name-only item; otherwise the item keeps a smart pointer to the PSI
    // element.
    LookupElementBuilder lookupElement = value == null ? LookupElementBuilder.create(name) : LookupElementBuilder.createWithSmartPointer(name, value);

    lookupElement = lookupElement.
        withRenderer(new JSLookupElementRenderer(name, value, priority, partial, typeSubstitutor)).
        withInsertHandler(new JSLookupElementInsertHandler(insertAsIndexer, insertHandlerAction));

    // An explicit lookup string wins; only when none is given is a quoted name unquoted. For
    // example, "'foo'" gets the extra lookup string "foo".
    if (lookupString == null && StringUtil.isQuotedString(name)) {
      // remove quotes for lookup
      lookupString = StringUtil.unquoteString(name);
    }
    if (lookupString != null) {
      lookupElement = lookupElement.withLookupString(lookupString);
    }

    JSLookupPriority lookupPriority = priority;
    // Indexer-style insertion moves the priority one step using findPreviousPriority.
    if (insertAsIndexer) lookupPriority = findPreviousPriority(lookupPriority);
    // Implicit prototype elements always get NESTING_LEVEL_REST, overriding both the given
    // priority and the indexer adjustment.
    if (value instanceof JSImplicitPrototypeElement) lookupPriority = JSLookupPriority.NESTING_LEVEL_REST;
    return JSCompletionUtil.withJSLookupPriority(lookupElement, lookupPriority);
  }

  /**
   * Maps LOCAL_SCOPE_MAX_PRIORITY to LOCAL_SCOPE_MAX_PRIORITY_EXOTIC, NESTING_LEVEL_1 to
   * NESTING_LEVEL_2 and NESTING_LEVEL_2 to NESTING_LEVEL_3. Every other priority is returned
   * unchanged.
   */
  @NotNull
  private static JSLookupPriority findPreviousPriority(@NotNull JSLookupPriority priority) {
    if (priority == null) {
      reportNullViolation(33);
    }
    if (priority == JSLookupPriority.LOCAL_SCOPE_MAX_PRIORITY) {
      JSLookupPriority previous = JSLookupPriority.LOCAL_SCOPE_MAX_PRIORITY_EXOTIC;
      if (previous == null) {
        reportNullViolation(34);
      }
      return previous;
    }
    if (priority == JSLookupPriority.NESTING_LEVEL_1) {
      JSLookupPriority previous = JSLookupPriority.NESTING_LEVEL_2;
      if (previous == null) {
        reportNullViolation(35);
      }
      return previous;
    }
    if (priority == JSLookupPriority.NESTING_LEVEL_2) {
      JSLookupPriority previous = JSLookupPriority.NESTING_LEVEL_3;
      if (previous == null) {
        reportNullViolation(36);
      }
      return previous;
    }
    if (priority == null) {
      reportNullViolation(37);
    }
    return priority;
  }

  /**
   * Never returns. The code selects a message template, fills in a parameter name, the class path
   * and a method name, and throws. Argument codes throw IllegalArgumentException; result codes (0,
   * 6, 9, 13, 16, 19 to 21, 34 to 37) throw IllegalStateException.
   */
  private static void reportNullViolation(final int i) {
    String msg;
    // Argument codes use the three-slot parameter template; every other code uses the two-slot
    // return-value template.
    switch (i) {
      case 1: case 2: case 3: case 4: case 5: case 7: case 8: case 10:
      case 11: case 12: case 14: case 15: case 17: case 18: case 22:
      case 23: case 24: case 25: case 26: case 27: case 28: case 29: case 30: case 31:
      case 32: case 33:
        msg = "Argument for @NotNull parameter '%s' of %s.%s must not be null";
        break;
      default:
        msg = "@NotNull method %s.%s must not return null";
        break;
    }
    // The array size must match the number of %s slots in the chosen template: 3 for arguments, 2
    // for return values.
    final int n;
    switch (i) {
      case 1: case 2: case 3: case 4: case 5: case 7: case 8: case 10:
      case 11: case 12: case 14: case 15: case 17: case 18: case 22:
      case 23: case 24: case 25: case 26: case 27: case 28: case 29: case 30: case 31:
      case 32: case 33:
        n = 3;
        break;
      default:
        n = 2;
        break;
    }
    final Object[] args = new Object[n];
    // Slot 0 holds the parameter name for argument codes and the class path for return codes. For
    // example, code 2 puts "original" here.
    switch (i) {
      default:
        args[0] = "com/intellij/lang/javascript/completion/JSLookupUtilImpl";
        break;
      case 1: case 4: case 5: case 7: case 18:
        args[0] = "element";
        break;
      case 2:
        args[0] = "original";
        break;
      case 3: case 8: case 26: case 28: case 30: case 32: case 33:
        args[0] = "priority";
        break;
      case 10:
        args[0] = "lookupElement";
        break;
      case 11:
        args[0] = "methodElement";
        break;
      case 12:
        args[0] = "ownerElement";
        break;
      case 14:
        args[0] = "namedElement";
        break;
      case 15:
        args[0] = "className";
        break;
      case 17:
        args[0] = "c";
        break;
      case 22:
        args[0] = "oldActualElement";
        break;
      case 23:
        args[0] = "newElement";
        break;
      case 24: case 25: case 27: case 29: case 31:
        args[0] = "name";
        break;
    }
    // Slot 1 holds the class path for argument codes and the method name for return codes. For
    // example, code 9 puts "createPrioritizedLookupElement" here.
    switch (i) {
      default:
        args[1] = "com/intellij/lang/javascript/completion/JSLookupUtilImpl";
        break;
      case 0:
        args[1] = "createMultiparamCompletionItem";
        break;
      case 6:
        args[1] = "createLookupElement";
        break;
      case 9:
        args[1] = "createPrioritizedLookupElement";
        break;
      case 13:
        args[1] = "createLookupItemForStaticCall";
        break;
      case 16:
        args[1] = "createImplementAbstractOrInterfaceLookupItem";
        break;
      case 19: case 20: case 21:
        args[1] = "withPartial";
        break;
      case 34: case 35: case 36: case 37:
        args[1] = "findPreviousPriority";
        break;
    }
    // Slot 2 exists only for argument codes and holds the method name. For example, code 2 yields
    // "Argument for @NotNull parameter 'original' of
    // com/intellij/lang/javascript/completion/JSLookupUtilImpl.getPackageLocationString must not
    // be null".
    switch (i) {
      case 1:
        args[2] = "getTypeAndTailTexts";
        break;
      case 2:
        args[2] = "getPackageLocationString";
        break;
      case 3:
        args[2] = "willCreateLookupElement";
        break;
      case 4: case 5:
        args[2] = "createLookupElement";
        break;
      case 7: case 8:
        args[2] = "createPrioritizedLookupElement";
        break;
      case 10:
        args[2] = "toBoldLookupElement";
        break;
      case 11: case 12:
        args[2] = "createLookupItemForStaticCall";
        break;
      case 14: case 15:
        args[2] = "createImplementAbstractOrInterfaceLookupItem";
        break;
      case 17:
        args[2] = "generateMissingMembersForItem";
        break;
      case 18:
        args[2] = "withPartial";
        break;
      case 22: case 23:
        args[2] = "wrapWithPriority";
          break;
      case 24: case 25: case 26: case 27: case 28: case 29: case 30: case 31: case 32:
        args[2] = "createPrioritizedLookupItem";
        break;
      case 33:
        args[2] = "findPreviousPriority";
        break;
    }
    final String s = String.format(msg, args);
    // The exception type follows the same split as the template: a bad argument versus a bad
    // returned value.
    switch (i) {
      case 1: case 2: case 3: case 4: case 5: case 7: case 8: case 10:
      case 11: case 12: case 14: case 15: case 17: case 18:
      case 22: case 23: case 24: case 25: case 26: case 27: case 28: case 29: case 30:
      case 31: case 32: case 33:
        throw new IllegalArgumentException(s);
      default:
        throw new IllegalStateException(s);
    }
  }
}
