/*
 * Filters the elements that a JavaScript, TypeScript or ActionScript name-resolution walk offers,
 * and passes the ones that survive to a result sink of type T. The walk calls execute once per
 * element. execute expands unaliased ES6 import specifiers into what they import. It drops
 * elements the sink or the accessibility handler refuses, and records getter/setter misuse as
 * candidate results with a message key. At constructor or super places it swaps a class for its
 * constructor, and it checks package access before executeAcceptedElement hands the element to the
 * sink. Two values are shared across calls: placeTopParent and the package name are each computed
 * on first need and then reused.
 */
package com.intellij.lang.javascript.psi.resolve;

import com.intellij.codeInsight.highlighting.ReadWriteAccessDetector;
import com.intellij.lang.ASTNode;
import com.intellij.lang.ecmascript6.psi.ES6ImportSpecifier;
import com.intellij.lang.javascript.JavaScriptSupportLoader;
import com.intellij.lang.javascript.ecmascript6.TypeScriptUtil;
import com.intellij.lang.javascript.findUsages.JSReadWriteAccessDetector;
import com.intellij.lang.javascript.psi.JSAssignmentExpression;
import com.intellij.lang.javascript.psi.JSDefinitionExpression;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSExpressionStatement;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSFunctionExpression;
import com.intellij.lang.javascript.psi.JSProperty;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.ecmal4.JSSuperExpression;
import com.intellij.lang.javascript.psi.util.JSUtils;
import com.intellij.openapi.util.RecursionManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiNamedElement;
import com.intellij.psi.ResolveResult;
import com.intellij.psi.ResolveState;
import com.intellij.psi.xml.XmlAttribute;
import com.intellij.psi.xml.XmlTag;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SinkResolveProcessor<T extends ResultSink> extends ResolveProcessor implements JSSinkResolveProcessor {
  public SinkResolveProcessor(@NotNull String name) {
    this(name, (PsiElement)null);
  }

  public SinkResolveProcessor(@NotNull String name, final PsiElement _place) {
    super(name, _place);
    // The cast is unchecked, so this constructor assumes T admits a ResolveResultSink;
    // getResultsAsResolveResults casts the sink back to that class.
    myResultSink = (T)new ResolveResultSink(_place, name);
  }

  public SinkResolveProcessor(@NotNull String name, @NotNull T resultSink) {
    // The place is read from the sink itself, so processor and sink agree on where resolution
    // started.
    this(name, resultSink.place, resultSink);
  }

  public SinkResolveProcessor(@NotNull String name, final PsiElement _place, @NotNull T resultSink) {
    super(name, _place);
    myResultSink = resultSink;
  }

  public SinkResolveProcessor(@NotNull String name, boolean toStopOnAssignment, @NotNull T resultSink) {
    this(name, resultSink);
    // The flag is set after delegation because no chained constructor takes it; execute reads it
    // for unqualified assignment definitions.
    myToStopOnAssignment = toStopOnAssignment;
  }

  public SinkResolveProcessor(@NotNull final T resultSink) {
    // Both the searched name and the place come from the sink.
    super(resultSink.getName(), resultSink.place);
    myResultSink = resultSink;
  }

  public SinkResolveProcessor(@NotNull String name, boolean toStopOnAssignment) {
    this(name);
    myToStopOnAssignment = toStopOnAssignment;
  }

  public PsiElement getResult() {
    return myResultSink.getResult();
  }

  public List<PsiElement> getResults() { return myResultSink.getResults(); }

  public PsiElement getPlaceTopParent() {
    return placeTopParent;
  }

  public void setForcedPackageName(final String forcedPackageName) {
    // A null name clears forcing and leaves the name null, so execute recomputes it from the place
    // on the next named element.
    myPackageName = forcedPackageName;
    myForcedPackage = forcedPackageName != null;
  }

  public void setCheckArgumentTypes(boolean checkArgumentTypes) {
    // When set, execute narrows elements through checkParameterTypes and picks constructors by
    // matching the call's arguments.
    myCheckArgumentTypes = checkArgumentTypes;
  }

  @Override
  public boolean skipTopLevelItems() {
    return myResultSink.skipTopLevelItems();
  }

  @Override
  public boolean needTopLevelClassName(final String name) {
    return myResultSink.needTopLevelClassName(name);
  }

  @Override
  public boolean execute(@NotNull PsiElement element, final ResolveState state) {
    // An import specifier without alias declares the name it imports: it stands for the elements it imports. Modules that
    // import from each other end: a specifier met again while its own imports are resolved (its file read anew) adds nothing.
    if (element instanceof ES6ImportSpecifier specifier && myName != null && myName.equals(specifier.getDeclaredName())) {
      PsiFile file = specifier.getContainingFile();
      // File path plus text offset identifies the specifier even when a reparse yields a new PSI
      // object; without a file, the object itself is the key.
      Object key = file != null && file.getVirtualFile() != null ? file.getVirtualFile().getPath() + ":" + specifier.getTextOffset() : specifier;
      // doPreventingRecursion returns null when the key is already being processed, and the return
      // below treats that as "keep walking".
      Boolean goOn = RecursionManager.doPreventingRecursion(key, false, () -> {
        for (PsiElement imported : JSResolveResult.toElements(specifier.resolveOverAliases())) {
          // A false from a nested execute means the sink wants to stop, so the loop stops and
          // propagates it.
          if (!execute(imported, state)) return false;
        }
        return true;
      });
      return goOn == null || goOn;
    }
    // Returning true means "continue the walk", so a refused element never ends resolution.
    if (!myResultSink.accepts(element)) return true;
    if (!accessibilityProcessingHandler.accepts(element, this)) return true;

    if (myCheckArgumentTypes) {
      element = checkParameterTypes(element);
      // A null from checkParameterTypes means no overload fits; the element is skipped.
      if (element == null) return true;
    }

    // Only non-expression functions are checked here for getter/setter misuse.
    if (place != null && element instanceof JSFunction && !(element instanceof JSFunctionExpression)) {
      final JSFunction jsFunction = (JSFunction)element;

      ReadWriteAccessDetector.Access context = doSetterProcessing(place);

      // A write such as `obj.x = 1` that resolves to a getter, or a setter place meeting a getter,
      // is recorded as read-only instead of being accepted.
      if (context == ReadWriteAccessDetector.Access.Write || (place instanceof JSFunction && ((JSFunction)place).isSetProperty())) {
        if (jsFunction.isGetProperty()) {
          // With no name and a bare statement as place, the getter is reported only when it has no
          // class or its class also declares a setter of that name; otherwise it falls through to
          // normal processing.
          if (myName == null && (place.getParent() instanceof JSExpressionStatement)) {
            PsiElement clazz = JSUtils.getMemberContainingClass(jsFunction);
            if (!(clazz instanceof JSClass) ||
                ((JSClass)clazz).findFunctionByNameAndKind(jsFunction.getName(), JSFunction.FunctionKind.SETTER) != null) {
              addPossibleCandidateResult(element, "javascript.property.is.read.only.message");
              return true;
            }
          }
          else {
            addPossibleCandidateResult(element, "javascript.property.is.read.only.message");
            return true;
          }
        }
      }
      else if (context == ReadWriteAccessDetector.Access.Read && jsFunction.isSetProperty() && !(place instanceof PsiFile) &&
               !(place instanceof JSClass)) {
        addPossibleCandidateResult(element, "javascript.property.is.write.only.message");
        return true;
      }
    }

    // The same read/write rules apply to get and set properties.
    if (place != null && element instanceof JSProperty) {
      final JSProperty jsProperty = (JSProperty)element;

      ReadWriteAccessDetector.Access context = doSetterProcessing(place);

      if (context == ReadWriteAccessDetector.Access.Write) {
        if (jsProperty.isGetProperty()) {
          addPossibleCandidateResult(element, "javascript.property.is.read.only.message");
          return true;
        }
      }
      else if (context == ReadWriteAccessDetector.Access.Read) {
        if (jsProperty.isSetProperty()) {
          addPossibleCandidateResult(element, "javascript.property.is.write.only.message");
          return true;
        }
      }
    }

    // At a constructor name or super, a class found by name is replaced by its constructor. A
    // class with no constructor stays the result.
    if (place != null && (completeConstructorName(place) || (place instanceof JSSuperExpression))) {
      if (element instanceof JSClass && myName != null) {
        final JSClass jsClass = (JSClass)element;

        JSFunction constructor;
        if (myCheckArgumentTypes) {
          // An invalid argument match rejects the class entirely; a matched element counts only if
          // it is a function whose parent is this class.
          ResolveResult resolveResult = TypeScriptUtil.resolveConstructorMatchingArguments(jsClass, place);
          if (!resolveResult.isValidResult()) return true;
          final PsiElement constrOrClass = resolveResult.getElement();

          constructor = constrOrClass instanceof JSFunction && (JSResolveUtil.findParent(constrOrClass) == element) ?
            (JSFunction)constrOrClass : null;
        }
        else {
          constructor = jsClass.getConstructor();
        }
        if (constructor != null) element = constructor;
      }
      else if (element instanceof JSFunction && ((JSFunction)element).isConstructor() && myName == null) {
        return true;
      }
    }
    else if (element instanceof JSFunction &&
             ((JSFunction)element).isConstructor() &&
             JSResolveUtil.findParent(element) instanceof JSClass &&
             !(place instanceof JSClass)) {
      return true;
    }

    // The element held in nearestVarWeAreIn is skipped, except for a ResolveResultSink where
    // isSpecialCallResolveCaseEcmaScript holds for the place and its parent.
    if (nearestVarWeAreIn == element && !(myResultSink instanceof ResolveResultSink &&
        isSpecialCallResolveCaseEcmaScript(place, place != null ? place.getParent() : null)
      )) {
      return true;
    }

    // Computed once, on the first element that reaches this point, then reused by every later call
    // and by addResult.
    if (placeTopParent == null && place != null) {
      placeTopParent = JSResolveUtil.getTopReferenceExpression(place);
    }

    // In a strict type context where the place sits below the top reference, only types may match,
    // so variables and functions are skipped unless inside an artificial attribute list.
    if (placeTopParent instanceof JSReferenceExpression &&
        JSResolveUtil.isExprInStrictTypeContext((JSReferenceExpression)placeTopParent) &&
        place != placeTopParent) {
      if (!JSResolveUtil.isInsideArtificialAttrList((JSReferenceExpression)placeTopParent) &&
          (element instanceof JSVariable || element instanceof JSFunction)) {
        return true;
      }
    }

    // checkStopOnMatch marks an assignment definition; doStopOnMatch then says whether that
    // definition may end the walk or only becomes a candidate.
    boolean checkStopOnMatch = false;
    boolean doStopOnMatch = false;
    {
      PsiElement elementToCheck = element;
      if (elementToCheck instanceof JSFunctionExpression) {
        ASTNode nameIdentifier = ((JSFunctionExpression)element).findNameIdentifier();
        // An anonymous function in `foo = function(){}` is judged by its left operand `foo`.
        if (nameIdentifier == null || nameIdentifier.getPsi().getParent() != element) {
          PsiElement parent = elementToCheck.getParent();
          if (parent instanceof JSAssignmentExpression) {
            elementToCheck = ((JSAssignmentExpression)parent).getLOperand();
          }
        }
      }
      if (elementToCheck instanceof JSDefinitionExpression) {
        boolean toProcess = false;
        final JSExpression expression = ((JSDefinitionExpression)elementToCheck).getExpression();

        // Only unqualified assignments outside static processing and outside ActionScript count;
        // in ECMAScript 5 code they count only when myToStopOnAssignment is set.
        if (!accessibilityProcessingHandler.isProcessStatics() &&
            expression instanceof JSReferenceExpression && ((JSReferenceExpression)expression).getQualifier() == null &&
            !myResultSink.isActionScript()
           ) {
          if (myToStopOnAssignment || !JSResolveUtil.isEcmaScript5(element)) {
            toProcess = true;
          }
        }
        if (!toProcess) return true;
        checkStopOnMatch = true;
        doStopOnMatch = myToStopOnAssignment;
      }
    }

    if (element instanceof PsiNamedElement) {
      // Maps an XML tag to its name value token; other elements pass through unchanged.
      element = getElement(element);

      // A definition that must not stop the walk goes to the candidate list below, so resolution
      // keeps looking for a declaration.
      if (!checkStopOnMatch || doStopOnMatch) {
        if (myPackageName == null) {
          // An empty name stands for "no place", so this is computed only once per processor.
          myPackageName = place != null ? JSResolveUtil.getPackageNameFromPlace(place):"";
        }
        // Unforced: rejected when not accessible from the place's package. Forced: rejected when
        // not accessible from the forced package. Each case tests only one of the two checks.
        if (
          (myForcedPackage ||
           !JSResolveUtil.isAccessibleFromCurrentPackage(element, myPackageName, place)) &&
          (!myForcedPackage || !JSResolveUtil.isAccessibleFromPackage(element, myPackageName))
        ) {
          elementIsNotAccessible(element);
          return true;
        }

        // The sink's answer decides whether the walk continues.
        return executeAcceptedElement(element, state);
      } else {
        addPossibleCandidateResult(element, null);
      }
    }
    return true;
  }

  /** The last step of execute: the element passed every filter and goes to the sink. */
  protected boolean executeAcceptedElement(@NotNull PsiElement element, @NotNull ResolveState state) {
    // Subclasses can override this to post-process accepted elements.
    return myResultSink.addResult(element, state, placeTopParent);
  }

  /** An element that matches the name but is not acceptable as it stands, with the message key that says why. */
  public void executeCandidateResult(PsiElement element, String messageKey) {
    addPossibleCandidateResult(element, messageKey);
  }

  protected void addPossibleCandidateResult(PsiElement element, String messageKey) {
    myResultSink.addCandidateResult(element, true, messageKey);
  }

  protected void elementIsNotAccessible(final PsiElement element) {
    addPossibleCandidateResult(element, "javascript.element.is.not.accessible.message");
  }

  @Override
  protected void startingParent(PsiElement associated) {

    // The sink is told about the new parent before the superclass updates its own state.
    myResultSink.startingParent(associated, this);
    super.startingParent(associated);
  }

  protected PsiElement checkParameterTypes(@NotNull final PsiElement element) {
    // Identity here; subclasses may return another overload, or null to reject the element.
    return element;
  }

  private ReadWriteAccessDetector.Access doSetterProcessing(PsiElement place) {
    // Read is the default when no other case applies.
    ReadWriteAccessDetector.Access context = ReadWriteAccessDetector.Access.Read;
    // With no name, a bare expression statement counts as a write.
    if (myName == null && (place.getParent() instanceof JSExpressionStatement)) {
      context = ReadWriteAccessDetector.Access.Write;
    } else if (place != null) {
      context = JSReadWriteAccessDetector.ourInstance.getExpressionAccess(place);
    }
    return context;
  }

  private static PsiElement getElement(PsiElement element) {
    if (element instanceof XmlTag) {
      final XmlAttribute nameAttr = ((XmlTag)element).getAttribute("name");
      // Index 1 skips the value element's first child, the opening quote when the value is quoted.
      return nameAttr.getValueElement().getChildren()[1];
    }
    return element;
  }

  private final T myResultSink;
  private boolean myToStopOnAssignment;
  /**
   * The topmost reference expression above the place, filled lazily by execute.
   */
  private PsiElement placeTopParent;
  /**
   * Filled from the place on first use unless forced by setForcedPackageName.
   */
  private String myPackageName;
  private boolean myForcedPackage;
  private boolean myCheckArgumentTypes;

  public ResolveResult[] getResultsAsResolveResults() {
    // Works only when the sink is a ResolveResultSink, as created by the constructors without a
    // sink argument.
    return ((ResolveResultSink)myResultSink).getResultsAsResolveResults();
  }

  public void addResult(final PsiElement element) {
    // Adds straight to the sink with an initial state, bypassing every filter in execute.
    myResultSink.addResult(element, ResolveState.initial(), placeTopParent);
  }

  public final T getResultSink() {
    return myResultSink;
  }
}
