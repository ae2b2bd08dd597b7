/*
 * Resolves one name by walking PSI scopes. Walk events and setter calls fill per-walk flags for
 * dynamic classes, function expressions and XML literals, plus sets of visited classes and
 * elements. Per-file processing options and an accessibility handler then steer what is
 * considered. The user-data keys carry extra requests into the walk, such as a qualified name
 * whose import is sought. Each instance holds this state for a single walk, so it is built once
 * per resolve and is not reused.
 */
package com.intellij.lang.javascript.psi.resolve;

import com.intellij.lang.javascript.JavaScriptSupportLoader;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSFunctionExpression;
import com.intellij.lang.javascript.psi.JSNamedElement;
import com.intellij.lang.javascript.psi.JSNewExpression;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptInterface;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.ecmal4.JSImportStatement;
import com.intellij.lang.javascript.psi.ecmal4.impl.JSPackageStatementImpl;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.UserDataHolderBase;
import com.intellij.psi.PsiElement;
import com.intellij.psi.scope.PsiScopeProcessor;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.psi.xml.XmlTag;
import com.intellij.psi.xml.XmlToken;

import gnu.trove.THashSet;

import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class ResolveProcessor extends UserDataHolderBase implements PsiScopeProcessor, JSResolveProcessorEx {
  /**
   * When set on a processor, holds the qualified name whose import is being looked for; its
   * presence also makes needsAllVariants true.
   */
  static final Key<String> ASKING_FOR_QUALIFIED_IMPORT = Key.create("asking.for.import.of.qname");
  protected static final Key<Boolean> LOOKING_FOR_USE_NAMESPACES = Key.create("looking.for.use.directive");
  public static final Key<ProcessingOptions> PROCESSING_OPTIONS = Key.create("PROCESSING_OPTIONS");
  private final Set<String> visitedClasses = new THashSet<>();
  /**
   * Elements already walked, checked by checkVisited(PsiElement) so a cycle in the walk stops
   * instead of repeating.
   */
  private final Set<com.intellij.psi.PsiElement> visitedElements = new THashSet<>();
  protected final String myName;
  private boolean toProcessHierarchy;
  private boolean toSkipClassDeclarationOnce;
  private boolean toProcessMembers = true;
  private boolean encounteredDynamicClasses;
  private boolean encounteredDynamicClassesSet;
  private boolean encounteredFunctionExpression;
  private boolean encounteredXmlLiteral;
  private boolean myTypeContext;
  private boolean localResolve;
  private boolean processingFromIndices;
  protected final PsiElement place;
  public static final Key<JSImportStatement> IMPORT_KEY = Key.create("import.key");
  /**
   * The closest enclosing variable of place, found in the constructor; left null when a function
   * is reached first or place is null.
   */
  protected PsiElement nearestVarWeAreIn;
  private final static Key<Boolean> skipResolveKey = Key.create("skip.package.local.check");
  private boolean myNeedsAllVariants;
  private boolean myForceImportsForPlace;
  public static final String AS3_NAMESPACE = "AS3";

  public ResolveProcessor(final String name) {
    this(name, null);
  }

  public ResolveProcessor(final String name, final PsiElement place) {
    myName = name;
    this.place = place;
    // Built before any setter can run, so the handler receives the field's default of false, and
    // later calls to setSkipImplicitDeclarations do not reach it.
    accessibilityProcessingHandler = new AccessibilityProcessingHandler(this.place, isProcessingFromIndices());

    if (place != null) {
      PsiElement element = PsiTreeUtil.getNonStrictParentOfType(place, JSVariable.class, JSFunction.class);
      if (element instanceof JSVariable) {
        nearestVarWeAreIn = element;
      }
      // Options stored on the original file override the default; field initializers have already
      // set DEFAULT_RESOLVE, so this assignment wins.
      final ProcessingOptions processingOptionsOverride = place.getContainingFile().getOriginalFile().getUserData(PROCESSING_OPTIONS);
      if (processingOptionsOverride != null) {
        setProcessingOptions(processingOptionsOverride);
      }
    }
  }

  /**
   * True for an unqualified callee of a call in an ECMAScript 4 family file, e.g. place foo in
   * foo(), but not a.foo().
   */
  public static boolean isSpecialCallResolveCaseEcmaScript(PsiElement place, PsiElement lastParent) {
    return lastParent instanceof JSCallExpression &&
           place instanceof JSReferenceExpression &&
           ((JSCallExpression)lastParent).getMethodExpression() == place &&
           ((JSReferenceExpression)place).getQualifier() == null &&
           lastParent.getContainingFile().getLanguage().isKindOf(JavaScriptSupportLoader.ECMA_SCRIPT_L4);
  }

  /**
   * True when place is the class expression of a new expression, e.g. Foo in new Foo().
   */
  static boolean completeConstructorName(PsiElement place) {
    PsiElement placeParent;
    return (placeParent = place.getParent()) instanceof JSNewExpression &&
           ((JSNewExpression)placeParent).getMethodExpression() == place;
  }

  public void prefixResolved() {}

  @Nullable
  public static String getName(PsiElement namedElement) {
    if (namedElement instanceof JSNamedElement) {
      return ((JSNamedElement)namedElement).getName();
    }
    else if (namedElement instanceof XmlTag) {
      return ((XmlTag)namedElement).getAttributeValue("name");
    } else if (namedElement instanceof XmlToken) {
      return namedElement.getText();
    }
    return null;
  }

  @Override
  public <T> T getHint(@NotNull final Key<T> hintKey) {
    // Offers no hint for any key.
    return null;
  }

  public static final Event SCOPE_CHANGE = new Event() {};
  /** Sent before the classes a class inherits from are walked. */
  public static final Event INHERITED_CLASSES_STARTED = new Event() {};
  /** Sent after the classes a class inherits from were walked. */
  public static final Event INHERITED_CLASSES_FINISHED = new Event() {};
  @SuppressWarnings({"ConstantConditions"})
  public void handleEvent(final Event event, Object associated) {
    handleActionScriptFunctionExpressionEvents(event, associated);
    if (event == Event.SET_DECLARATION_HOLDER) {
      boolean toProcessParent = true;
      if (associated instanceof JSClass) {
        JSClass jsClass = (JSClass)associated;

        if (!toSkipClassDeclarationOnce) {
          if (!encounteredDynamicClassesSet) {
            final JSAttributeList attributeList = jsClass.getAttributeList();
            // Because && binds tighter than ||, a TypeScript interface counts as dynamic even when
            // it has no attribute list.
            if (attributeList != null &&
                attributeList.hasModifier(JSAttributeList.ModifierType.DYNAMIC) ||
                jsClass instanceof TypeScriptInterface) {
              encounteredDynamicClasses = true;
            }
            // Marks the question as settled, so classes met later in the same walk cannot change
            // the answer.
            encounteredDynamicClassesSet = true;
          }
        } else {
          // The skip flag is not cleared here, so every later class holder is skipped too until
          // setToSkipClassDeclarationsOnce(false) is called.
          toProcessParent = false;
        }
      }

      if (toProcessParent) startingParent((PsiElement)associated);
    }
  }

  /** Records that the walk passed through a function expression or an enclosing non-class function. */
  protected void handleActionScriptFunctionExpressionEvents(@NotNull Event event, Object associated) {
    // A function expression used as an anonymous event handler does not set the flag.
    if (event == Event.SET_DECLARATION_HOLDER) {
      if (associated instanceof JSFunctionExpression && !ActionScriptResolveUtil.isAnonymousEventHandler((JSFunctionExpression)associated)) {
        encounteredFunctionExpression = true;
      }
    } else if ( event == SCOPE_CHANGE && associated instanceof JSFunction && !(JSResolveUtil.findParent((PsiElement)associated) instanceof JSClass) ) {
      // A function outside a class counts only when it strictly encloses place, so a sibling
      // function met during the walk leaves the flag unchanged.
      if (!( place != null && PsiTreeUtil.isAncestor((JSFunction)associated, place, true) )) return;
      encounteredFunctionExpression = true;
    }
  }

  protected void startingParent(final PsiElement associated) {
    accessibilityProcessingHandler.startingParent(associated);
  }

  public String getName() {
    return myName;
  }

  public boolean isToProcessHierarchy() {
    return toProcessHierarchy;
  }

  public void setToProcessHierarchy(final boolean b) {
    toProcessHierarchy = b;
  }

  public boolean isToSkipClassDeclarationOnce() {
    return toSkipClassDeclarationOnce;
  }

  public void setToSkipClassDeclarationsOnce(final boolean b) {
    toSkipClassDeclarationOnce = b;
  }

  public void setTypeContext(boolean b) {
    myTypeContext = b;
  }

  public boolean isTypeContext() {
    return myTypeContext;
  }

  public boolean processingEncounteredAnyTypeAccess() {
    // True once the walk crossed a qualifying function expression or an XML literal.
    return encounteredFunctionExpression || encounteredXmlLiteral;
  }

  public boolean isToProcessMembers() {
    return toProcessMembers;
  }

  public void setToProcessMembers(final boolean b) {
    toProcessMembers = b;
  }

  public boolean checkVisited(final String classFileName) {
    // Returns false and records the name on first sight, true on every later call; e.g. "A.as"
    // gives false, then true.
    if (visitedClasses.contains(classFileName)) return true;
    visitedClasses.add(classFileName);
    return false;
  }

  /** As {@link #checkVisited(String)}, for an element: false the first time it is seen, true after. */
  public boolean checkVisited(@NotNull com.intellij.psi.PsiElement element) {
    return !visitedElements.add(element);
  }

  public boolean isLocalResolve() {
    return localResolve;
  }

  public boolean isProcessingFromIndices() {
    return processingFromIndices;
  }

  public void setSkipImplicitDeclarations(boolean b) {
    // Sets the same flag that isProcessingFromIndices reads.
    processingFromIndices = b;
  }

  public void setLocalResolve(final boolean b) {
    localResolve = b;
  }

  public boolean specificallyAskingToResolveQualifiedNames() {
    return getUserData(ASKING_FOR_QUALIFIED_IMPORT) != null;
  }

  public String getQualifiedNameToImport() {
    return getUserData(ASKING_FOR_QUALIFIED_IMPORT);
  }

  public boolean lookingForUseNamespaces() {
    return getUserData(LOOKING_FOR_USE_NAMESPACES) != null;
  }

  public boolean isEncounteredDynamicClasses() {
    return encounteredDynamicClasses;
  }

  public static void setSkipPackageLocalCheck(PsiElement el, boolean state) {
    // Stores TRUE or removes the entry with null, so the != null check in toSkipPackageLocalCheck
    // matches the state passed here.
    el.putUserData(skipResolveKey, state ? Boolean.TRUE : null);
  }

  public static boolean toSkipPackageLocalCheck(PsiElement el) {
    return el.getUserData(skipResolveKey) != null;
  }

  public void setNeedsAllVariants() {
    myNeedsAllVariants = true;
  }

  public boolean needsAllVariants() {
    // Asking for a qualified import also forces all variants, so the nested search in
    // ResolveResultSink collects every match.
    return myNeedsAllVariants || specificallyAskingToResolveQualifiedNames();
  }

  public boolean isForceImportsForPlace() {
    return myForceImportsForPlace;
  }

  public void setForceImportsForPlace(boolean b) {
    myForceImportsForPlace = b;
  }

  public void setEncounteredXmlLiteral(boolean b) {
    encounteredXmlLiteral = b;
  }

  public boolean isEncounteredXmlLiteral() {
    return encounteredXmlLiteral;
  }

  public boolean needPackages() {
    return myProcessingOptions.needPackages();
  }

  private ProcessingOptions myProcessingOptions = DEFAULT_RESOLVE;

  @NotNull
  public ProcessingOptions getProcessingOptions() {
    ProcessingOptions myProcessingOptions = this.myProcessingOptions;
    // Throws IllegalStateException instead of returning null, so the NotNull contract holds even
    // if the field were cleared.
    if (myProcessingOptions == null) {
      throw new IllegalStateException(String.format("@NotNull method %s.%s must not return null", "com/intellij/lang/javascript/psi/resolve/ResolveProcessor", "getProcessingOptions"));
    }
    return myProcessingOptions;
  }

  public void setProcessingOptions(@NotNull final ProcessingOptions processingOptions) {
    if (processingOptions == null) {
      throw new IllegalArgumentException(String.format("Argument %s for @NotNull parameter of %s.%s must not be null", "0", "com/intellij/lang/javascript/psi/resolve/ResolveProcessor", "setProcessingOptions"));
    }
    this.myProcessingOptions = processingOptions;
  }

  /**
   * Hooks a walk consults for how far to look; DEFAULT_RESOLVE keeps every default, and a subclass
   * overrides single hooks.
   */
  public static abstract class ProcessingOptions {
    public boolean toProcessFunctionBodyDeclarations(@Nullable PsiElement lastParent, @NotNull JSFunction fun) {
      if (fun == null) {
        throw new IllegalArgumentException(String.format("Argument %s for @NotNull parameter of %s.%s must not be null", "1", "com/intellij/lang/javascript/psi/resolve/ResolveProcessor$ProcessingOptions", "toProcessFunctionBodyDeclarations"));
      }
      // Declarations inside a function body are seen only when the walk came up from a direct
      // child of that function, i.e. from inside it.
      return lastParent != null && lastParent.getParent() == fun;
    }

    public boolean toProcessFunctionArguments() {
      return true;
    }

    public boolean toProcessPackageImports(final PsiElement lastParent, final JSPackageStatementImpl packageStatement) {
      // Imports of a package statement count only when the walk comes from one of its direct
      // children.
      return lastParent != null && packageStatement == lastParent.getParent();
    }

    public boolean toProcessPackageContent(final PsiElement lastParent, final JSPackageStatementImpl packageStatement) {
      return false;
    }

    public boolean needPackages() {
      return false;
    }

    @Nullable
    public Condition<PsiElement> getFilter() {
      return null;
    }
  }

  public static final ProcessingOptions DEFAULT_RESOLVE = new ProcessingOptions() {
  };

  protected final AccessibilityProcessingHandler accessibilityProcessingHandler;

  public AccessibilityProcessingHandler getAccessibilityProcessingHandler() {
    return accessibilityProcessingHandler;
  }

  public void setProcessStatics(boolean processStatics) {
    accessibilityProcessingHandler.setProcessStatics(processStatics);
  }

  public void configureClassScope(JSClass clazzOfContext) {
    accessibilityProcessingHandler.configureClassScope(clazzOfContext);
  }

  public void setAllowUnqualifiedStaticsFromInstance(boolean allowUnqualifiedStaticsFromInstance) {
    accessibilityProcessingHandler.setAllowUnqualifiedStaticsFromInstance(allowUnqualifiedStaticsFromInstance);
  }

  public void setTypeName(final String qualifiedName) {
    accessibilityProcessingHandler.setTypeName(qualifiedName);
  }

  public boolean skipTopLevelItems() {
    // Holds for a processor without place, or one with a name; a placed processor must always have
    // a name.
    assert myName != null || place == null;
    return false;
  }

  public boolean needTopLevelClassName(String _className) {
    assert myName != null || place == null;
    return true;
  }
}
