/*
 * Builds and reshapes IntelliJ code-completion entries for JavaScript, TypeScript and ActionScript
 * elements. getTypeAndTailTexts works out the type text, parameter tail and location shown beside
 * a candidate, and can attach function data to an entry under POSSIBLE_FUNCTION_DATA_KEY. The
 * createPrioritizedLookupItem overloads all funnel into one method that applies a
 * JSLookupElementRenderer, a JSLookupElementInsertHandler and a JS priority. The bold, partial and
 * force-qualify helpers unwrap a PrioritizedLookupElement to reach its LookupElementBuilder, and
 * wrapWithPriority rewraps the new builder so the old priority, grouping and proximity survive.
 * The remaining factories add custom insert handlers for parameter lists, static calls and member
 * generation.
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
import com.intellij.lang.javascript.psi.JSNamedElement;
import com.intellij.lang.javascript.psi.JSOptionalOwner;
import com.intellij.lang.javascript.psi.JSParameterItem;
import com.intellij.lang.javascript.psi.JSParameterTypeDecorator;
import com.intellij.lang.javascript.psi.JSQualifiedName;
import com.intellij.lang.javascript.psi.JSRecordType;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeOwner;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.ecma6.ES6DecoratorDeclaration;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptInterface;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptPropertySignature;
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
import com.intellij.lang.typescript.psi.TypeScriptPsiUtil;
import com.intellij.navigation.ItemPresentation;
import com.intellij.navigation.NavigationItem;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.util.Key;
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
   * Filled only by getTypeAndTailTexts when it is given a lookup element; the value is never null
   * there, and is JSLookupElementFunctionData.EMPTY when no function applies.
   */
  static final Key<JSLookupElementFunctionData> POSSIBLE_FUNCTION_DATA_KEY =
    Key.create("js.completion.possible.function.and.has.signature");  //possible function or type with call signature

  /**
   * Threshold for willCreateLookupElement: during smart completion only priorities ordered after
   * this one produce entries.
   */
  private static final JSLookupPriority MY_LAST_VALUE_WITHOUT_PRIORITY = JSLookupPriority.RELEVANT_SMARTNESS_PRIORITY;

  /**
   * Runs after an item is inserted and removes everything from the end of the inserted text up to
   * the next ')', leaving the ')' itself. For example, with "f(|a, b)" and "x, y" inserted at the
   * caret, the old " a, b" text after the tail is dropped.
   */
  private static final InsertHandler<LookupElement> PARAM_LIST_INSERT_HANDLER = (context, item) -> {
    final int insideStart = context.getTailOffset();
    final int insideEnd = CharArrayUtil.shiftForwardUntil(context.getDocument().getImmutableCharSequence(), insideStart, ")");
    context
      .getDocument()
      .deleteString(insideStart, insideEnd);
  };

  /**
   * Without a PSI element the item is built from text alone; with one, the builder keeps a smart
   * pointer so the element can still be reached after PSI changes. Every item gets the parameter
   * icon and the handler that clears the rest of the argument list.
   */
  @NotNull
  public static LookupElement createMultiparamCompletionItem(final PsiElement element, final String newText) {
    final LookupElementBuilder item =
      (element == null ? LookupElementBuilder.create(newText) : LookupElementBuilder.createWithSmartPointer(newText, element)).withIcon(
        IconHolder.ourParamParamIcon).withInsertHandler(PARAM_LIST_INSERT_HANDLER);

    assert item != null;
    return item;
  }

  /**
   * Convenience form that never stores function data, since no lookup element is passed.
   */
  @NotNull
  public static TypeAndTail getTypeAndTailTexts(@NotNull PsiElement originalElement, @Nullable JSTypeSubstitutor substitutor) {
    return getTypeAndTailTexts(null, originalElement, substitutor);
  }

  /**
   * Chooses the type text from the first matching case: a function-like element (its return type),
   * an ActionScript class or namespace (its file name), an implicit function element with exactly
   * one function type (a hand-built signature), or otherwise the element's own type. The function
   * tail then replaces any tail found so far, the location string is added, and, if a lookup
   * element is given, function data is stored on it.
   */
  @NotNull
  public static TypeAndTail getTypeAndTailTexts(@Nullable LookupElement lookupElement, @NotNull PsiElement originalElement, @Nullable JSTypeSubstitutor typeSubstitutor) {
    assert originalElement != null;
    String tail = null;
    String location = null;

    JSFunctionItem possibleFunction = JSPsiImplUtils.calculatePossibleFunction(originalElement, null, false);
    String resultingType = null;
    JSType expandedType = null;

    /* CHECK BEFORE getting completion element */
    if (possibleFunction != null && possibleFunction.isValid()) {
      // Maps the copy made for completion back to the element in the real file, so later type and
      // parameter queries work on the real PSI.
      JSFunctionItem originalFunction = (JSFunctionItem)CompletionUtil.getOriginalElement(possibleFunction);
      if (originalFunction != null) possibleFunction = originalFunction; // inside completion element
    }

    boolean doTypeCalculation = false;
    if (possibleFunction != null && possibleFunction.isValid()) {
      JSType returnType = possibleFunction.getReturnType();
      // Type expansion happens only for TypeScript; other dialects keep the declared return type
      // as is.
      returnType = expandAndOptimizeTypeRecursive(returnType, DialectDetector.isTypeScript(originalElement));

      // A setter-only property has no useful return type, so the type written in its set accessor
      // is shown instead; getters and ordinary functions keep the void or null result, which the
      // acceptance check below then rejects.
      if (returnType instanceof JSVoidType || returnType == null) {
        if (possibleFunction.isSetProperty()) {
          final JSType setPropertyType = JSResolveUtil.getTypeFromSetAccessor(possibleFunction);
          if (setPropertyType != null) returnType = setPropertyType;
        }
      }
      if (isTypeAcceptableForLookupElement(returnType)) {
        // Generic arguments are applied only after the acceptance check, which also guarantees
        // returnType is not null here.
        returnType = JSTypeUtils.applyGenericArguments(returnType, typeSubstitutor);
        resultingType = returnType.getTypeText(JSType.TypeTextFormat.PRESENTABLE);
      }
    }
    else if (originalElement instanceof JSClass || originalElement instanceof JSNamespaceDeclaration) {
      if (DialectDetector.isActionScript(originalElement)) {
        // For ActionScript classes and namespaces the "type" column shows the containing file
        // name; other dialects leave resultingType null in this branch.
        resultingType = JSItemPresentation.getFileName(originalElement.getContainingFile()); // For AS it might be from other file
      }
    }
    else if (originalElement instanceof JSImplicitElement &&
             originalElement instanceof JSTypeOwner &&
             ((JSImplicitElement)originalElement).getType() == JSImplicitElement.Type.Function) {
      expandedType = ((JSTypeOwner)originalElement).getJSType();
      // With exactly one function type the signature is written out directly; zero or several
      // function types fall back to the general type calculation below.
      List<JSType> suggestedTypes = expandedType == null ? ContainerUtil.emptyList() : expandedType.getFunctionTypes(new ProcessingContext(), false).collect(Collectors.toList());
      if (suggestedTypes.size() == 1 && suggestedTypes.get(0) instanceof JSFunctionType) {
        JSFunctionType functionType = (JSFunctionType)suggestedTypes.get(0);
        StringBuilder buf = new StringBuilder();
        buf.append("(");

        List<JSParameterTypeDecorator> parameterList = functionType.getParameters();
        for(int i = 0; i < parameterList.size(); ++i) {
          final JSParameterItem parameter = parameterList.get(i);
          if (i != 0) buf.append(", ");
          buf.append(JSParameterInfoHandler.getSignatureForParameter(parameter, typeSubstitutor, JSParameterInfoHandler.TYPE_DESCRIBER));
        }
        buf.append(")");
        // This tail survives to the result: in this branch possibleFunction is null or invalid, so
        // the function tail step below does not overwrite it.
        tail = buf.toString();

        JSType returnType = functionType.getReturnType();
        // A missing return type is shown as "any".
        resultingType = returnType == null ? "any" : returnType.getTypeText(JSType.TypeTextFormat.PRESENTABLE);
      }
      else doTypeCalculation = true;
    }
    else doTypeCalculation = true;

    if (doTypeCalculation) {
      // expandedType is also passed on to getPossibleFunctionData, so it must stay the substituted
      // type computed here.
      expandedType = expandAndOptimizeTypeRecursive(JSTypeUtils.getTypeOfElement(originalElement), DialectDetector.isTypeScript(originalElement));

      if (isTypeAcceptableForLookupElement(expandedType)) {
        expandedType = JSTypeUtils.applyGenericArguments(expandedType, typeSubstitutor);

        // An optional member such as "x?: string" gets undefined added to its type text, matching
        // what a read of that member can yield.
        if (originalElement instanceof JSOptionalOwner && ((JSOptionalOwner)originalElement).isOptional()) {
          expandedType = TypeScriptTypeGuard.wrapWithUndefined(expandedType, expandedType.getSource());
        }

        resultingType = expandedType.getTypeText(JSType.TypeTextFormat.PRESENTABLE);
      }
    }

    // For functions this tail wins over any tail set earlier; getFunctionTailText returns null for
    // accessors, in which case the earlier tail stays.
    if (possibleFunction != null && possibleFunction.isValid()) {
      final String functionShortText = getFunctionTailText(possibleFunction, typeSubstitutor);
      if (functionShortText != null) {
        tail = functionShortText;
      }
    }

    location = getPackageLocationString(originalElement);
    if (lookupElement != null) {
      final JSLookupElementFunctionData data = getPossibleFunctionData(originalElement, possibleFunction, expandedType);
      lookupElement.putUserData(POSSIBLE_FUNCTION_DATA_KEY, data);
    }

    return new TypeAndTail(resultingType, tail, location);
  }

  /**
   * Property signatures always yield EMPTY. When no function was found but a type is known, the
   * function types of that type (nullable parts removed) that have a source function item are
   * scanned: the first becomes the function, and a second one marks that another signature exists.
   * hasProperty becomes true when the type has any member other than call signatures and built-in
   * Object properties, e.g. a callable type that also declares "name".
   */
  @NotNull
  private static JSLookupElementFunctionData getPossibleFunctionData(@NotNull PsiElement originalElement,
                                                                     @Nullable JSFunctionItem possibleFunction,
                                                                     @Nullable JSType expandedType) {
    assert originalElement != null;

    if (originalElement instanceof TypeScriptPropertySignature) return JSLookupElementFunctionData.EMPTY;

    boolean hasOtherNonEmptySignature = false;
    if (possibleFunction == null && expandedType != null) {
      final List<JSFunctionItem> functions = JSTypeUtils.removeNullableComponents(expandedType)
        .getFunctionTypes(new ProcessingContext(), false)
        .filter(t -> t instanceof JSFunctionType)
        .map(t -> {
          final JSFunctionItem sourceFunctionItem = ((JSFunctionType)t).getSourceFunctionItem();
          return sourceFunctionItem;
        })
        .filter(t -> t != null)
        .limit(2)
        .collect(Collectors.toList());
      if (!functions.isEmpty()) {
        possibleFunction = functions.get(0);
      }
      if (functions.size() > 1) hasOtherNonEmptySignature = true;
    }

    if (possibleFunction != null && possibleFunction.isValid()) {
      boolean hasProperty = false;
      if (expandedType != null) {
        final JSRecordType recordType = expandedType.asRecordType();
        for (JSRecordType.TypeMember member : recordType.getTypeMembers()) {
          if (TypeScriptPsiUtil.isObjectBuiltInTypeProperty(member)) continue;
          if (member instanceof JSRecordType.CallSignature) continue;
          hasProperty = true;
          break;
        }
      }

      return new JSLookupElementFunctionData(possibleFunction, hasProperty, hasOtherNonEmptySignature);
    }
    else return JSLookupElementFunctionData.EMPTY;
  }

  /**
   * Immutable holder of the three texts computed for an entry; any of them may be null.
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

    @Override
    public String toString() {
      // Debug form such as "string;(a: number)@(pkg)"; a null part prints as "null" through string
      // concatenation.
      return typeText + ";" + tailText + "@" + location;
    }

    public String getTailAndType() {
      // Tail before type, e.g. "(a: number)" and "string" give "(a: number):string".
      return tailText + ":" + typeText;
    }
  }

  @Nullable
  private static JSType expandAndOptimizeTypeRecursive(@Nullable JSType sourceType, boolean isTypeScript) {
    return isTypeScript ? TypeScriptTypeRelations.expandAndOptimizeTypeRecursive(sourceType) : sourceType;
  }

  /**
   * Named types are rejected only when their text ends in "Constructor" and they come from a core
   * predefined library; every other named type passes. Other types pass when non-null and
   * containing no evaluable or record type anywhere, so object literal types are never shown as
   * text.
   */
  @Contract("null -> false")
  private static boolean isTypeAcceptableForLookupElement(@Nullable final JSType sourceType) {
    // types for things from (maybe generated?) libraries may be really inconvenient, like lang.ScripProperty$Constructor
    if (sourceType instanceof JSNamedType) {
      return !sourceType.getTypeText().endsWith("Constructor") ||
             !JSCorePredefinedLibrariesProvider.isLibraryElement(sourceType.getSourceElement());
    }

    return sourceType != null && !JSTypeUtils.hasTypes(sourceType, JSEvaluableType.class, JSRecordType.class);
  }

  /**
   * For qualified elements directly in a package statement or file, or XML-backed classes, a known
   * namespace gives "(" + name + ")", e.g. namespace a.b gives "(a.b)". Every other case,
   * including a null namespace, falls back to the presentation's location string.
   */
  @Nullable
  public static String getPackageLocationString(@NotNull PsiElement original) {
    assert original != null;

    if (!(original instanceof JSQualifiedNamedElement)) {
      return getLocationStringFromPresentation(original);
    }

    final JSElementBase elt = (JSElementBase)original;
    final PsiElement parent = JSResolveUtil.findParent(original);

    if (parent instanceof JSPackageStatement || parent instanceof JSFile || elt instanceof XmlBackedJSClass) {
      final JSQualifiedName namespace = elt.getNamespace();

      if (namespace != null) {
        final String namespaceName = namespace.getQualifiedName();
        return "(" + namespaceName + ")";
      }
    }

    return getLocationStringFromPresentation(original);
  }

  /**
   * Checks run in order: interfaces, type aliases and other classes get fixed icons; other JS
   * elements, CSS classes and files use their own icon with no flags; XML elements get the HTML
   * tag icon. Anything else, null included, gets the empty placeholder icon.
   */
  @Nullable
  public static Icon getLookupElementIcon(@Nullable final PsiElement original) {
    if (original instanceof JSClass) {
      if (original instanceof TypeScriptInterface) return PlatformIcons.INTERFACE_ICON;
      else if (original instanceof TypeScriptTypeAlias) {
        return JavaScriptPsiIcons.Classes.Alias;
      }

      return PlatformIcons.CLASS_ICON;
    } else if (original instanceof JSElement || original instanceof CssClass || original instanceof PsiFile) {
      return original.getIcon(0);
    }
    if (original instanceof XmlElement) {
      return JSIconProvider.HTML_TAG_ICON;
    }
    return getEmptyIcon();
  }

  /**
   * Returns null for getters and setters, since they show no arguments. Type parameters are listed
   * only when the substitutor does not bind all of them, so "f<T>(x: T)" with no substitutor
   * yields "<T>(" followed by the parameter text and ")".
   */
  @Nullable
  public static String getFunctionTailText(final JSFunctionItem original, @Nullable final JSTypeSubstitutor substitutor) {
    String fullText = null;
    if (!original.isGetProperty() && !original.isSetProperty()) {
      // setter/getter don't contain arguments
      StringBuilder buf = new StringBuilder();

      if (original instanceof TypeScriptTypeParameterListOwner) {
        final TypeScriptTypeParameter[] typeParameters = ((TypeScriptTypeParameterListOwner)original).getTypeParameters();
        if (typeParameters.length > 0) {
          if (!hasAllSubstitutions(substitutor, typeParameters)) {
            buf.append('<').append(StringUtil.join(typeParameters, typeParameter -> typeParameter.getName(), ", ")).append('>');
          }
        }
      }
      buf.append("(");

      JSParameterItem[] parameters = original.getParameters();
      for (int i = 0; i < parameters.length; i++) {
        final JSParameterItem parameter = parameters[i];
        if (i != 0) buf.append(", ");
        buf.append(JSParameterInfoHandler.getSignatureForParameter(parameter, substitutor, JSParameterInfoHandler.TYPE_DESCRIBER));
      }

      buf.append(")");
      fullText = buf.toString();
    }

    return fullText;
  }

  /**
   * A null substitutor means no binding, so type parameters stay visible. Callers pass a non-empty
   * array, as an empty one would return true.
   */
  private static boolean hasAllSubstitutions(@Nullable JSTypeSubstitutor substitutor, TypeScriptTypeParameter[] typeParameters) {
    if (substitutor == null) return false;
    for (TypeScriptTypeParameter p : typeParameters) {
      if (!substitutor.containsId(p.getGenericId())) return false;
    }
    return true;
  }

  /**
   * Non-navigation elements give null, but navigation elements without a presentation or location
   * give an empty string. A location not already starting with "(" is wrapped, so "lib.js" becomes
   * "(lib.js)" while "(lib.js)" is kept as is.
   */
  @Nullable
  private static String getLocationStringFromPresentation(@Nullable PsiElement original) {
    String packageLocation = null;
    if (original instanceof NavigationItem) {
      packageLocation = "";
      final ItemPresentation presentation = ((NavigationItem)original).getPresentation();
      if (presentation != null) {
        String temp = presentation instanceof JSItemPresentation ? ((JSItemPresentation)presentation).getLocationString(
          true) : presentation.getLocationString();

        if (temp != null) {
          boolean needBraces = !temp.startsWith("(");
          packageLocation = needBraces ? "(" + temp + ")" : temp;
        }
      }
    }
    return packageLocation;
  }

  /**
   * Outside smart completion every priority creates an entry; during smart completion only
   * priorities ordered above MY_LAST_VALUE_WITHOUT_PRIORITY do.
   */
  public static boolean willCreateLookupElement(@NotNull JSLookupPriority priority) {
    return priority.compareTo(MY_LAST_VALUE_WITHOUT_PRIORITY) > 0 ||
           !JSCompletionContributor.getInstance().isDoingSmartCodeCompleteAction();
  }

  /**
   * A generic signature found by extractGenericSignature is rebuilt as "Vector.<...>" with its
   * inner type shortened recursively. Plain dotted names keep the part after the last dot, so
   * "a.b.C" gives "C" and a name with no dot stays whole. Text containing any of "<[(={" is kept
   * unchanged.
   */
  public static String getShortName(String st) {
    final JSResolveUtil.GenericSignature signature = JSResolveUtil.extractGenericSignature(st);
    final String textToRender;
    if (signature != null) {
      textToRender = "Vector.<" + getShortName(signature.genericType) + ">";
    }
    else {
      if (!StringUtil.containsAnyChar(st, "<[(={")) {
        textToRender = st.substring(st.lastIndexOf('.') + 1);
      }
      else textToRender = st;
    }
    return textToRender;
  }

  @NotNull
  public static LookupElementBuilder createLookupElement(@NotNull final PsiNamedElement element) {
    // A null name becomes an empty lookup string rather than failing.
    return createLookupElement(element, StringUtil.notNullize(element.getName()));
  }

  @NotNull
  public static LookupElementBuilder createLookupElement(@NotNull final PsiElement element, final String name) {
    final LookupElementBuilder baseBuilder = LookupElementBuilder.createWithSmartPointer(name, element);
    // Uses the highest priority, not partial and no substitutor; callers wanting other values use
    // createPrioritizedLookupItem.
    final LookupElementBuilder result = new JSLookupElementRenderer(name, JSLookupPriority.MAX_PRIORITY, false, null).applyToBuilder(baseBuilder);
    assert result != null;
    return result;
  }

  @NotNull
  public static LookupElement createPrioritizedLookupElement(@NotNull final PsiNamedElement element, @NotNull final JSLookupPriority priority) {
    // The numeric priority from the JS priority drives ordering in the completion list.
    final LookupElement element1 = PrioritizedLookupElement.withPriority(createLookupElement(element), priority.getPriorityValue());
    assert element1 != null;
    return element1;
  }

  /**
   * A non-LookupElement input is turned into a plain bold item from its toString text, with no PSI
   * element or insert handler.
   */
  public static LookupElement toBoldLookupElement(@NotNull final Object lookupElement) {
    if (lookupElement instanceof LookupElement) {
      return setBold((LookupElement)lookupElement, true);
    }
    else {
      return LookupElementBuilder.create(lookupElement.toString()).bold();
    }
  }

  /**
   * With no dialect for the place every element matches. Otherwise only decorator declarations are
   * filtered: they match only where the dialect supports decorator declarations and the place is a
   * decorator access context.
   */
  @Contract("null, _ -> true; _, null -> true")
  public static boolean matchElementWithContext(@Nullable final PsiElement element, @Nullable final PsiElement place) {
    final DialectOptionHolder dialectOption = DialectDetector.dialectOfElement(place);
    if (dialectOption == null) return true;
    return !(element instanceof ES6DecoratorDeclaration) ||
           dialectOption.hasFeature(JSLanguageFeature.DECORATOR_DECLARATIONS) && JSUtils.isDecoratorAccessContext(place);
  }

  /**
   * Plain subclass used by isBold to render an element and read back its boldness.
   */
  public static class BoldCheckingLookupElementPresentation extends LookupElementPresentation {
  }

  /**
   * Only one PrioritizedLookupElement layer is unwrapped. Builders are rendered into a fresh
   * presentation to read boldness; every other element type reports false.
   */
  public static boolean isBold(@Nullable LookupElement element) {
    if (element instanceof PrioritizedLookupElement) element = ((PrioritizedLookupElement)element).getDelegate();
    if (element instanceof LookupElementBuilder) {
      final BoldCheckingLookupElementPresentation presentation = new BoldCheckingLookupElementPresentation();
      element.renderElement(presentation);
      return presentation.isItemTextBold();
    }
    return false;
  }

  /**
   * Only builders rendered by JSLookupElementRenderer can change. When the renderer returns the
   * same builder, the original element, with its wrapper, is returned; otherwise the new builder
   * is rewrapped with the old priority data.
   */
  @NotNull
  public static LookupElement withPartial(@NotNull LookupElement element, boolean state) {
    LookupElement delegate = element;
    if (element instanceof PrioritizedLookupElement) delegate = ((PrioritizedLookupElement<?>)element).getDelegate();
    if (delegate instanceof LookupElementBuilder) {
      final LookupElementRenderer<LookupElement> renderer = ((LookupElementBuilder)delegate).getRenderer();
      if (renderer instanceof JSLookupElementRenderer) {
        final LookupElementBuilder newElement =
          ((JSLookupElementRenderer)renderer).applyToBuilderWithPartial((LookupElementBuilder)delegate, state);

        if (newElement != delegate) {
          element = wrapWithPriority(element, newElement);
        }
      }
    }
    return element;
  }

  @Nullable
  @Contract("null,_ -> null; !null,_ -> !null")
  public static LookupElement setBold(@Nullable LookupElement element, boolean state) {
    // Also covers null: isBold(null) is false, so setBold(null, false) returns null here, and
    // setBold(null, true) reaches the final branch, which returns the same null.
    if (isBold(element) == state) return element;

    final LookupElement originalElement = element;
    if (element instanceof PrioritizedLookupElement) element = ((PrioritizedLookupElement)element).getDelegate();

    if (element instanceof LookupElementBuilder) {
      // withBoldness yields a new builder, so the caller must use the returned element; the input
      // is left as it was.
      final LookupElementBuilder newElement = ((LookupElementBuilder)element).withBoldness(state);
      return wrapWithPriority(originalElement, newElement);
    }
    else {
      return originalElement;
    }
  }

  /**
   * A plain element returns the new builder bare. A prioritized one is rebuilt layer by layer,
   * priority inside, grouping around it, explicit proximity outside, so all three values carry
   * over.
   */
  public static LookupElement wrapWithPriority(@NotNull final LookupElement oldActualElement, @NotNull LookupElementBuilder newElement) {
    if (!(oldActualElement instanceof PrioritizedLookupElement)) {
      return newElement;
    }
    return PrioritizedLookupElement.withExplicitProximity(
      PrioritizedLookupElement.withGrouping(
        PrioritizedLookupElement.withPriority(newElement, ((PrioritizedLookupElement)oldActualElement).getPriority()),
        ((PrioritizedLookupElement)oldActualElement).getGrouping()
      ),
      ((PrioritizedLookupElement)oldActualElement).getExplicitProximity()
    );
  }

  /**
   * Changes the existing insert handler in place instead of making a new element; elements without
   * a JSLookupElementInsertHandler are left untouched.
   */
  public static void setForceQualify(@Nullable LookupElement element) {
    if (element instanceof PrioritizedLookupElement) element = ((PrioritizedLookupElement)element).getDelegate();
    if (element instanceof LookupElementBuilder) {
      final InsertHandler<LookupElement> insertHandler = ((LookupElementBuilder)element).getInsertHandler();
      if (insertHandler instanceof JSLookupElementInsertHandler) {
        ((JSLookupElementInsertHandler)insertHandler).setForceQualify(true);
      }
    }
  }

  /**
   * Its static icons are created when IconHolder is first accessed. The empty icon keeps the size
   * of the class icon.
   */
  public static class IconHolder {
    public static final Icon ourEmptyIcon = EmptyIcon.create(PlatformIcons.CLASS_ICON);
    public static final Icon ourParamParamIcon = PlatformIcons.PARAMETER_ICON;
  }

  public static Icon getEmptyIcon() {
    return IconHolder.ourEmptyIcon;
  }

  /**
   * Overloads from here down fill the missing arguments with false or null and all end in the
   * eight-argument form.
   */
  @Nullable
  public static LookupElement createPrioritizedLookupItem(@Nullable PsiElement value, @NotNull String newText, JSLookupPriority priority) {
    return createPrioritizedLookupItem(value, newText, priority, false, null);
  }

  @Nullable
  public static LookupElement createPrioritizedLookupItem(@Nullable PsiElement value,
                                                          @NotNull String newText,
                                                          @NotNull JSLookupPriority priority,
                                                          boolean partial,
                                                          @Nullable JSTypeSubstitutor substitutor) {
    return createPrioritizedLookupItem(value, newText, priority, partial, substitutor, false);
  }

  @Nullable
  public static LookupElement createPrioritizedLookupItem(@Nullable PsiElement value,
                                                          @NotNull String newText,
                                                          @NotNull JSLookupPriority priority,
                                                          boolean partial,
                                                          @Nullable JSTypeSubstitutor substitutor,
                                                          boolean asIndexer) {
    return createPrioritizedLookupItem(value, newText, priority, partial, substitutor, asIndexer, null);
  }
  @Nullable
  public static LookupElement createPrioritizedLookupItem(@Nullable PsiElement value,
                                                          @NotNull String newText,
                                                          @NotNull JSLookupPriority priority,
                                                          boolean partial,
                                                          @Nullable JSTypeSubstitutor substitutor,
                                                          boolean asIndexer,
                                                          @Nullable String lookupString) {
    return createPrioritizedLookupItem(value, newText, priority, partial, substitutor, asIndexer, lookupString, null);
  }

  @Nullable
  public static LookupElement createPrioritizedLookupItem(@Nullable PsiElement value,
                                                          @NotNull String newText,
                                                          @NotNull JSLookupPriority priority,
                                                          boolean partial,
                                                          @Nullable JSTypeSubstitutor substitutor,
                                                          boolean asIndexer,
                                                          @Nullable String lookupString,
                                                          @Nullable final Runnable postHandler) {
    // Returns null when the priority is filtered out in smart completion, so callers must handle a
    // missing item.
    if (!willCreateLookupElement(priority)) return null;
    // Lets a long completion run stop here when it has been cancelled.
    ProgressManager.checkCanceled();
    LookupElementBuilder item = value == null ? LookupElementBuilder.create(newText) : LookupElementBuilder.createWithSmartPointer(newText, value);
    item = new JSLookupElementRenderer(newText, priority, partial, substitutor)
      .applyToBuilder(item)
      .withInsertHandler(new JSLookupElementInsertHandler(asIndexer, postHandler));

    // A quoted candidate such as "'foo'" also gets "foo" as a lookup string, so typing without
    // quotes matches it; an explicit lookupString takes precedence.
    if (lookupString == null && StringUtil.isQuotedString(newText)) {
      lookupString = StringUtil.unquoteString(newText);
    }
    if (lookupString != null) {
      item = item.withLookupString(lookupString);
    }
    JSLookupPriority myPriority = priority;
    if (asIndexer) {
      // Indexer-style entries drop one priority step for the three levels mapped in
      // findPreviousPriority; other levels stay.
      myPriority = findPreviousPriority(myPriority);
    }
    // Implicit prototype elements always get the rest nesting level, overriding any indexer
    // adjustment made just before.
    if (value instanceof JSImplicitPrototypeElement) {
      myPriority = JSLookupPriority.NESTING_LEVEL_REST;
    }

    return JSCompletionUtil.withJSLookupPriority(item, myPriority);
  }

  /**
   * Maps local-scope max to its exotic variant, level 1 to 2 and level 2 to 3; every other
   * priority, such as NESTING_LEVEL_3, is returned unchanged.
   */
  @NotNull
  private static JSLookupPriority findPreviousPriority(@NotNull JSLookupPriority priority) {
    if (priority == JSLookupPriority.LOCAL_SCOPE_MAX_PRIORITY) {
      return JSLookupPriority.LOCAL_SCOPE_MAX_PRIORITY_EXOTIC;
    }
    else if (priority == JSLookupPriority.NESTING_LEVEL_1) {
      return JSLookupPriority.NESTING_LEVEL_2;
    }
    else if (priority == JSLookupPriority.NESTING_LEVEL_2) {
      return JSLookupPriority.NESTING_LEVEL_3;
    }
    return priority;
  }

  /**
   * Inserts "Owner.method" text with SMART priority; after insertion the handler adds parentheses
   * and opens parameter info at the caret.
   */
  @NotNull
  public static LookupElement createLookupItemForStaticCall(@NotNull final JSNamedElement methodElement,
                                                            @NotNull final JSNamedElement ownerElement) {
    final LookupElementBuilder lookupElementBuilder =
      createLookupElement(methodElement, ownerElement.getName() + "." + methodElement.getName());

    final LookupElement result = PrioritizedLookupElement.withPriority(lookupElementBuilder.withInsertHandler((newc, item) -> {
      JSInsertHandler.insertBracesIfNeeded(newc, 1);
      new ShowParameterInfoHandler().invoke(newc.getProject(), newc.getEditor(), newc.getFile());
    }), JSLookupPriority.SMART_PRIORITY.getPriorityValue());

    assert result != null;
    return result;
  }

  @NotNull
  public static LookupElement createImplementAbstractOrInterfaceLookupItem(@NotNull PsiElement namedElement, @NotNull String name) {
    // Interfaces get "implements" and everything else "extends", so the inserted text looks like
    // "class extends Foo {}".
    final String kw = namedElement instanceof JSClass && ((JSClass)namedElement).isInterface() ? "implements" : "extends";
    final LookupElementBuilder lookupElementBuilder = createLookupElement(namedElement, "class " + kw + " " + name + " {}");

    //noinspection DialogTitleCapitalization
    final LookupElement result = PrioritizedLookupElement.withPriority(
      lookupElementBuilder
        .withLookupString(name)
        .withPresentableText(name + "{...}")
        .withInsertHandler((c, i) -> JSLookupUtilImpl.generateMissingMembersForItem(c)),
      JSLookupPriority.SMART_PRIORITY.getPriorityValue());

    assert result != null;
    return result;
  }

  /**
   * Class name of the object for the log message, or "(null)" when there is none.
   */
  private static String elementOrNullDesc(Object element) {
    return element == null ? "(null)" : element.getClass().getName();
  }

  private static void generateMissingMembersForItem(@NotNull final InsertionContext c) {
    final Editor editor = c.getEditor();
    final int startOffset = c.getStartOffset();
    // The caret is moved to the inserted text first, so the members handler works on the class
    // just inserted.
    editor.getCaretModel().moveToOffset(startOffset);
    final PsiElement element = c.getFile().findElementAt(startOffset);
    final JSClass jsClass = PsiTreeUtil.getParentOfType(element, JSClass.class);
    // If no enclosing class is found, an error is logged with the element and its execution scope,
    // and nothing is generated.
    if (jsClass == null) {
      Logger.getInstance(JSLookupUtilImpl.class)
        .error("Class not found, element: " + elementOrNullDesc(element) + "context: " +
               elementOrNullDesc(PsiTreeUtil.getParentOfType(element, JSExecutionScope.class)));
    }
    else {
      final TypeScriptImplementMembersHandler createMembersHandler = new TypeScriptImplementMembersHandler();
      // Skipping the chooser dialog lets the handler generate members without asking, since this
      // runs inside an insert handler.
      createMembersHandler.setSkipMemberChooserDialog(true);
      createMembersHandler.invoke(c.getProject(), editor, c.getFile());
      // After generation the caret goes to the end of the class, past the generated members.
      editor.getCaretModel().moveToOffset(jsClass.getTextRange().getEndOffset());
    }
  }

  /**
   * Immutable result of getPossibleFunctionData, stored on lookup elements under
   * POSSIBLE_FUNCTION_DATA_KEY.
   */
  static class JSLookupElementFunctionData {
    /**
     * Shared instance for "no function": null function and both flags false.
     */
    static final JSLookupElementFunctionData EMPTY = new JSLookupElementFunctionData(null, false, false);
    @Nullable final JSFunctionItem possibleFunction;
    final boolean hasProperty;
    final boolean hasOtherNonEmptySignature;

    JSLookupElementFunctionData(@Nullable JSFunctionItem possibleFunction,
                                boolean hasProperty,
                                boolean hasOtherNonEmptySignature) {
      this.possibleFunction = possibleFunction;
      this.hasProperty = hasProperty;
      this.hasOtherNonEmptySignature = hasOtherNonEmptySignature;
    }
  }

  public static final Icon SEVERAL_DEFINITIONS_ICON = AllIcons.Nodes.MultipleTypeDefinitions;
}
