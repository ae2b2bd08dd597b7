/*
 * Builds code-completion entries for JavaScript and ActionScript PSI elements and works out how
 * each one is shown. getTypeAndTailTexts produces a type hint and a tail text (a parameter list, a
 * package in parentheses, or a location). createLookupElement combines these with an icon from
 * getIcon, a strikeout for deprecated elements and bold text. The createPrioritizedLookupItem
 * overloads all reach the last one, which skips low priorities during smart completion and
 * otherwise attaches a renderer, an insert handler and a possibly adjusted priority. setBold,
 * isBold and setForceQualify unwrap one PrioritizedLookupElement layer to reach the underlying
 * LookupElementBuilder.
 */
package com.intellij.lang.javascript.completion;

import com.intellij.codeInsight.completion.CompletionUtil;
import com.intellij.codeInsight.completion.InsertHandler;
import com.intellij.codeInsight.completion.PrioritizedLookupElement;
import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.codeInsight.lookup.LookupElementBuilder;
import com.intellij.codeInsight.lookup.LookupElementPresentation;
import com.intellij.icons.AllIcons;
import com.intellij.javascript.JSParameterInfoHandler;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.documentation.JSDocumentationUtils;
import com.intellij.lang.javascript.index.JSItemPresentation;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSElementBase;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.psi.JSFunctionItem;
import com.intellij.lang.javascript.psi.JSParameterItem;
import com.intellij.lang.javascript.psi.JSQualifiedName;
import com.intellij.lang.javascript.psi.JSRecordType;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.ecmal4.JSNamespaceDeclaration;
import com.intellij.lang.javascript.psi.ecmal4.JSPackageStatement;
import com.intellij.lang.javascript.psi.ecmal4.JSQualifiedNamedElement;
import com.intellij.lang.javascript.psi.ecmal4.XmlBackedJSClass;
import com.intellij.lang.javascript.psi.ecmal4.impl.JSIconProvider;
import com.intellij.lang.javascript.psi.impl.JSPsiImplUtils;
import com.intellij.lang.javascript.psi.jsdoc.JSDocComment;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.psi.stubs.JSImplicitPrototypeElement;
import com.intellij.lang.javascript.psi.types.JSEvaluableType;
import com.intellij.lang.javascript.psi.types.JSTypeSubstitutor;
import com.intellij.lang.javascript.psi.types.primitives.JSVoidType;
import com.intellij.lang.javascript.psi.util.JSStubBasedPsiTreeUtil;
import com.intellij.navigation.ItemPresentation;
import com.intellij.navigation.NavigationItem;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.util.Couple;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiNamedElement;
import com.intellij.psi.css.CssClass;
import com.intellij.psi.xml.XmlElement;
import com.intellij.ui.RowIcon;
import com.intellij.util.PlatformIcons;
import com.intellij.util.ui.EmptyIcon;

import javax.swing.Icon;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSLookupUtilImpl {
  /**
   * Cut-off for willCreateLookupElement: priorities ranked above this value always produce an
   * item, while this value and lower ones produce an item only outside smart completion.
   */
  private static final JSLookupPriority MY_LAST_VALUE_WITHOUT_PRIORITY = JSLookupPriority.RELEVANT_SMARTNESS_PRIORITY;

  /**
   * The returned type text may be null, but the tail text never is, because the last fallback
   * yields at least an empty string.
   */
  @NotNull
  public static Couple<String> getTypeAndTailTexts(@NotNull final PsiElement element, @Nullable final JSTypeSubstitutor substitutor) {
    String typeText = null;
    String tailText = null;
    // During completion the element may be a copy; mapping it back to the original makes the
    // return type and parameters come from the real declaration. If no original is found, the copy
    // is kept.
    JSFunctionItem function = JSPsiImplUtils.calculatePossibleFunction(element);
    if (function != null) {
      final JSFunctionItem original = (JSFunctionItem)CompletionUtil.getOriginalElement(function);
      if (original != null) {
        function = original;
      }
    }
    if (function != null) {
      JSType retType = function.getReturnType();
      // A setter's declared return type is void, so the type is taken from the setter's parameter.
      // If that lookup fails, void stays and is shown as is.
      if (retType instanceof JSVoidType && function.isSetProperty()) {
        JSType type = JSResolveUtil.getTypeFromSetAccessor(function);

        if (type != null) retType = type;
      }
      if (isTypeAcceptableForHint(retType)) {
        retType = JSTypeUtils.applyGenericArguments(retType, substitutor);
        typeText = retType.getTypeText(JSType.TypeTextFormat.PRESENTABLE);
      }
    }
    else if (element instanceof JSClass || element instanceof JSNamespaceDeclaration) {
      // ActionScript classes and namespaces show their file name in the type column, while other
      // dialects show the presentation location in the tail.
      if (DialectDetector.isActionScript(element)) {
        typeText = JSItemPresentation.getFileName(element.getContainingFile());
      }
      else {
        tailText = getLocationStringFromPresentation((NavigationItem)element);
      }
    }
    else {
      JSType type = JSTypeUtils.getTypeOfElement(element);

      if (isTypeAcceptableForHint(type)) {
        type = JSTypeUtils.applyGenericArguments(type, substitutor);
        typeText = type.getTypeText(JSType.TypeTextFormat.PRESENTABLE);
      }
    }

    // A function's parameter list replaces any tail chosen above. Accessors return null here, so
    // they keep the earlier tail.
    if (function != null) {
      final String functionTailText = getFunctionTailText(function, true, substitutor);
      if (functionTailText != null) tailText = functionTailText;
    }

    // The package location is used only when nothing earlier supplied a tail.
    if (element instanceof JSQualifiedNamedElement && tailText == null) {
      final String packageLocationString = getPackageLocationString((JSQualifiedNamedElement)element);
      if (packageLocationString != null) {
        tailText = packageLocationString;
      }
    }

    // Final fallback, which returns "" when there is no location, so the tail is never null.
    if (tailText == null) {
      tailText = getLocationStringFromPresentation((NavigationItem)element);
    }
    final Couple<String> couple = Couple.of(typeText, tailText);
    return couple;
  }

  /**
   * Rejects null, any type that contains a JSEvaluableType part, and record types, so the type
   * column stays empty for these.
   */
  private static boolean isTypeAcceptableForHint(@Nullable JSType type) {
    return type != null &&
           !JSTypeUtils.hasTypes(type, JSEvaluableType.class) &&
           !(type instanceof JSRecordType)
      ;
  }

  /**
   * Accepts null and answers false for it, and also when the element has no containing file.
   */
  private static boolean isPredefined(final PsiElement element) {
    final PsiFile containingFile = element != null ? element.getContainingFile():null;
    return containingFile != null && JSResolveUtil.isFromPredefinedFile(containingFile);
  }

  /**
   * Returns the namespace in parentheses with a leading space, for example namespace a.b gives "
   * (a.b)". Top-level elements of a JSFile without a namespace fall back to the presentation
   * location, which may be "". Every other case gives null.
   */
  @Nullable
  private static String getPackageLocationString(@NotNull final JSElementBase elt) {
    final PsiElement parent =
      elt instanceof JSQualifiedNamedElement ? JSResolveUtil.findParent((JSQualifiedNamedElement)elt) : null;

    if (parent instanceof JSPackageStatement || parent instanceof JSFile ||
        elt instanceof XmlBackedJSClass || elt.isNamespaceExplicitlyDeclared()
      ) {
      final JSQualifiedName namespace = elt.getNamespace();
      if (namespace != null) {
        return " (" + namespace.getQualifiedName() + ")";
      }
    }
    if (parent instanceof JSFile) {
      return getLocationStringFromPresentation((JSQualifiedNamedElement)elt);
    }
    return null;
  }

  /**
   * With ecma set, the base icon is returned untouched. Otherwise a browser icon is added in a
   * second slot, and that slot is empty when the element has no browser family.
   */
  public static Icon getIcon(final PsiElement element, final boolean ecma) {
    final Icon originalIcon =
      element instanceof JSElement ? ((JSElement)element).getIcon(1) :
      element instanceof XmlElement ? JSIconProvider.HTML_TAG_ICON :
      element instanceof CssClass ? element.getIcon(1) :
      getEmptyIcon();
    if (ecma) return originalIcon;

    // A plain icon is wrapped in a new two-slot RowIcon: the element icon in slot 0 and the
    // browser icon, possibly empty, in slot 1.
    if (!(originalIcon instanceof RowIcon)) {
      final RowIcon newIcon = new RowIcon(2);
      newIcon.setIcon(originalIcon, 0);

      final Icon browserIcon = getBrowserIcon(element);
      newIcon.setIcon(browserIcon, 1);

      return newIcon;
    } else {
      // An existing RowIcon is reused. Slot 1 is overwritten only when it has more than one slot
      // and a real browser icon exists, so single-slot row icons come back unchanged.
      final RowIcon newIcon = (RowIcon)originalIcon;
      if (newIcon.getIconCount() > 1) {
        final Icon browserIcon = getBrowserIcon(element);
        // The identity check works because getBrowserIcon returns the same shared empty-icon
        // constant that getEmptyIcon gives.
        if (browserIcon != getEmptyIcon()) newIcon.setIcon(browserIcon, 1);
      }
      return newIcon;
    }
  }

  @NotNull
  public static Icon getBrowserIcon(final PsiElement element) {
    if (isPredefined(element)) {
        final JSDocComment docComment = JSStubBasedPsiTreeUtil.findDocComment(element);

        if (docComment != null) {
          final JSDocComment.BrowserFamily browserFamily = docComment.getBrowserFamily();
          switch (browserFamily) {
            case GECKO:
              return AllIcons.Xml.Browsers.Firefox16;
            case IE:
              return AllIcons.Xml.Browsers.Explorer16;
            case OPERA:
              return AllIcons.Xml.Browsers.Opera16;
          }
        }
    }
    return getEmptyIcon();
  }

  @Nullable
  public static String getFunctionTailText(JSFunctionItem function, boolean includingLocation, @Nullable JSTypeSubstitutor substitutor) {
    if (function.isGetProperty() || function.isSetProperty()) return null;

    final StringBuilder result = new StringBuilder();
    result.append("(");
    for (JSParameterItem p : function.getParameters()) {
      // A length above 1 means a parameter already follows the opening parenthesis, so the
      // separator goes before every parameter except the first.
      if (result.length() > 1) {
        result.append(", ");
      }
      result.append(JSParameterInfoHandler.getSignatureForParameter(p, substitutor));
    }
    result.append(")");

    if (includingLocation) {
      final String packageLocationString = getPackageLocationString(function);
      if (packageLocationString != null) result.append(packageLocationString);
    }
    return result.toString();
  }

  /**
   * The leading space keeps the location apart from the preceding text. Without a presentation or
   * location string it gives "".
   */
  private static String getLocationStringFromPresentation(final NavigationItem element) {
    final ItemPresentation itemPresentation = element.getPresentation();

    if (itemPresentation != null) {
      String locationString = itemPresentation.getLocationString();
      if (locationString != null) return " " + locationString;
    }
    return "";
  }

  /**
   * Outside smart completion every priority passes. During smart completion only priorities ranked
   * above the cut-off do.
   */
  public static boolean willCreateLookupElement(@NotNull final JSLookupPriority priority) {
    return priority.compareTo(MY_LAST_VALUE_WITHOUT_PRIORITY) > 0 ||
           !JSCompletionContributor.getInstance().isDoingSmartCodeCompleteAction();
  }

  /**
   * For example, "a.b.Sprite" becomes "Sprite". A type that extractGenericSignature recognises as
   * generic is rebuilt as "Vector.<...>", with its element type shortened recursively.
   */
  public static String getShortName(String returnType) {
    final JSResolveUtil.GenericSignature genericSignature = JSResolveUtil.extractGenericSignature(returnType);
    if (genericSignature != null) {
      return "Vector.<" + getShortName(genericSignature.genericType) + ">";
    }
    else if (!StringUtil.containsAnyChar(returnType, "<[(={")) {
      final String s = returnType.substring(returnType.lastIndexOf('.') + 1);
      returnType = s;
    }
    return returnType;
  }

  @NotNull
  public static LookupElementBuilder createLookupElement(@NotNull final PsiNamedElement element) {
    // A null element name becomes "", so the builder always gets a non-null lookup string.
    return createLookupElement(element, StringUtil.notNullize(element.getName()));
  }

  @NotNull
  public static LookupElementBuilder createLookupElement(@NotNull final PsiElement element, String name) {
    // No substitutor is passed here, so generic types are shown unsubstituted. The item is always
    // bold and uses the non-ecma icon with its browser slot.
    final Couple<String> typeAndTailText = getTypeAndTailTexts(element, null);
    final LookupElementBuilder builder = LookupElementBuilder.create(element, name)
      .withIcon(getIcon(element, false))
      .withTypeText(typeAndTailText.first)
      .withStrikeoutness(JSDocumentationUtils.isDeprecated(element))
      .withBoldness(true)
      .withTailText(typeAndTailText.second, false);
    return builder;
  }

  @NotNull
  public static LookupElement createPrioritizedLookupElement(@NotNull final PsiNamedElement element, @NotNull final JSLookupPriority priority) {
    // Wraps the plain builder with the numeric value of the given priority.
    final LookupElement ret = PrioritizedLookupElement.withPriority(createLookupElement(element), priority.getPriorityValue());
    return ret;
  }

  /**
   * Any object that is not a LookupElement becomes a bold entry built from its toString text.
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
   * Reads boldness by rendering into a fresh presentation. Only one PrioritizedLookupElement layer
   * is unwrapped, and any non-builder element reports false.
   */
  public static boolean isBold(@Nullable LookupElement lookupElement) {
    if (lookupElement instanceof PrioritizedLookupElement) {
      lookupElement = ((PrioritizedLookupElement<LookupElement>)lookupElement).getDelegate();
    }
    if (lookupElement instanceof LookupElementBuilder) {
      final LookupElementPresentation presentation = new LookupElementPresentation();
      lookupElement.renderElement(presentation);
      return presentation.isItemTextBold();
    }
    else {
      return false;
    }
  }

  @Nullable
  @Contract("null,_ -> null; !null,_ -> !null")
  public static LookupElement setBold(@Nullable LookupElement lookupElement, final boolean value) {
    // Keeps the original reference so that its priority, grouping and proximity can be copied
    // after unwrapping.
    final LookupElement actualElement = lookupElement;

    if (lookupElement instanceof PrioritizedLookupElement) {
      lookupElement = ((PrioritizedLookupElement<LookupElement>)lookupElement).getDelegate();
    }
    if (lookupElement instanceof LookupElementBuilder) {
      final LookupElementBuilder element = ((LookupElementBuilder)lookupElement).withBoldness(value);
      if (actualElement instanceof PrioritizedLookupElement) {
        final PrioritizedLookupElement decorator = (PrioritizedLookupElement)actualElement;
        // Re-applies the three decorations in turn (priority, then grouping, then explicit
        // proximity) so that the new item sorts like the old one.
        return PrioritizedLookupElement.withExplicitProximity(
            PrioritizedLookupElement.withGrouping(PrioritizedLookupElement.withPriority(element, decorator.getPriority()),
                                                decorator.getGrouping()), decorator.getExplicitProximity());
      }
      else {
        return element;
      }
    }
    return lookupElement;
  }

  /**
   * Only an item whose insert handler is a JSLookupElementInsertHandler is affected. For any other
   * element, or for null, nothing happens.
   */
  public static void setForceQualify(@Nullable LookupElement lookupElement) {
    if (lookupElement instanceof PrioritizedLookupElement) {
      lookupElement = ((PrioritizedLookupElement<LookupElement>)lookupElement).getDelegate();
    }
    if (lookupElement instanceof LookupElementBuilder) {
      LookupElementBuilder builder = (LookupElementBuilder)lookupElement;
      final InsertHandler<LookupElement> insertHandler = builder.getInsertHandler();

      if (insertHandler instanceof JSLookupElementInsertHandler) {
        ((JSLookupElementInsertHandler)insertHandler).setForceQualify(true);
      }
    }
  }

  @SuppressWarnings("StaticVariableMayNotBeInitialized")
  public static class IconHolder {
    public static final Icon ourEmptyIcon = EmptyIcon.create(PlatformIcons.CLASS_ICON);
    public static final Icon ourEmptyIconWithVisibility = EmptyIcon.create(PlatformIcons.CLASS_ICON.getIconWidth() * 2,
                                                                           PlatformIcons.CLASS_ICON.getIconHeight());
  }

  public static Icon getEmptyIcon() {
    return IconHolder.ourEmptyIcon;
  }

  /**
   * Convenience overload that passes no substitutor, so the next overload's defaults apply.
   */
  @Nullable
  public static LookupElement createPrioritizedLookupItem(@Nullable PsiElement value,
                                                       @NotNull String name,
                                                       JSLookupPriority priority,
                                                       boolean fromClass,
                                                       boolean ecma) {
    return createPrioritizedLookupItem(value, name, priority, fromClass, ecma, null);
  }

  /**
   * Passes false for insertAsIndexer.
   */
  @Nullable
  public static LookupElement createPrioritizedLookupItem(@Nullable PsiElement value,
                                                       @NotNull String name,
                                                       @NotNull JSLookupPriority priority,
                                                       boolean fromClass,
                                                       boolean ecma,
                                                       @Nullable JSTypeSubstitutor substitutor) {
    return createPrioritizedLookupItem(value, name, priority, fromClass, ecma, substitutor, false);
  }

  /**
   * Passes no extra lookup string.
   */
  @Nullable
  public static LookupElement createPrioritizedLookupItem(@Nullable PsiElement value,
                                                       @NotNull String name,
                                                       @NotNull JSLookupPriority priority,
                                                       boolean fromClass,
                                                       boolean ecma,
                                                       @Nullable JSTypeSubstitutor substitutor,
                                                       boolean insertAsIndexer) {
    return createPrioritizedLookupItem(value, name, priority, fromClass, ecma, substitutor, insertAsIndexer, null);
  }

  @Nullable
  public static LookupElement createPrioritizedLookupItem(@Nullable PsiElement value,
                                                       @NotNull String name,
                                                       @NotNull JSLookupPriority priority,
                                                       boolean fromClass,
                                                       boolean ecma,
                                                       @Nullable JSTypeSubstitutor substitutor,
                                                       boolean insertAsIndexer,
                                                       @Nullable String lookupString) {
    // Stays null when willCreateLookupElement rejects the priority, which is why every overload is
    // nullable.
    LookupElement item = null;
    if (willCreateLookupElement(priority)) {
      // Throws ProgressManager's cancellation exception if the completion run has been cancelled,
      // before any item is built.
      ProgressManager.checkCanceled();

      // The item's object is the PSI element when one is given, otherwise the name itself. The
      // renderer gets all presentation inputs, and the insert handler gets the indexer flag.
      LookupElementBuilder builder = LookupElementBuilder
        .create(value != null ? (Object)value : (Object)name, name).withRenderer(
          new JSLookupElementRenderer(name, priority, value, ecma, fromClass, substitutor)
        ).withInsertHandler(new JSLookupElementInsertHandler(insertAsIndexer));

      // An extra lookup string lets the item also match when the user types that text.
      if (lookupString != null) builder = builder.withLookupString(lookupString);

      JSLookupPriority _priority = priority;
      // Local items inserted as indexers are moved to the exotic local-scope priority. The
      // implicit-prototype check comes after it and wins, so those values always get
      // NESTING_LEVEL_REST.
      if (priority == JSLookupPriority.LOCAL_SCOPE_MAX_PRIORITY && insertAsIndexer) {
        _priority = JSLookupPriority.LOCAL_SCOPE_MAX_PRIORITY_EXOTIC;
      }
      if (value instanceof JSImplicitPrototypeElement) _priority = JSLookupPriority.NESTING_LEVEL_REST;

      item = JSCompletionUtil.withJSLookupPriority(
        builder,
        _priority
      );
    }
    return item;
  }
}
