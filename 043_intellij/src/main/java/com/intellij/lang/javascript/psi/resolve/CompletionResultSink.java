/*
 * Collects and ranks JavaScript completion variants found during resolve. The constructor derives
 * an optional element filter, a smart-completion expected type, a referenced parameter name and a
 * qualified name to skip from the place being completed. While resolve walks outward,
 * startingParent records result-list sizes at each enclosing function and class, plus the index
 * range of variants from the first class met. resultsToLookupElements then turns the collected
 * results into prioritized lookup elements, using those recorded indices, so it is meaningful only
 * after resolve has run through startingParent and addResult.
 */
package com.intellij.lang.javascript.psi.resolve;

import com.intellij.codeInsight.completion.PrefixMatcher;
import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.lang.javascript.JSElementTypes;
import com.intellij.lang.javascript.JavaScriptSupportLoader;
import com.intellij.lang.javascript.completion.JSCompletionContributor;
import com.intellij.lang.javascript.completion.JSLookupUtilImpl;
import com.intellij.lang.javascript.completion.JSSmartCompletionVariantsHandler;
import com.intellij.lang.javascript.dialects.JSDialectSpecificHandlersFactory;
import com.intellij.lang.javascript.psi.JSArgumentList;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSNewExpression;
import com.intellij.lang.javascript.psi.JSParameter;
import com.intellij.lang.javascript.psi.JSProperty;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.ecmal4.JSQualifiedNamedElement;
import com.intellij.lang.javascript.psi.ecmal4.JSReferenceList;
import com.intellij.lang.javascript.psi.ecmal4.impl.JSPackageWrapper;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.Conditions;
import com.intellij.psi.PsiCodeFragment;
import com.intellij.psi.PsiElement;
import com.intellij.psi.ResolveState;
import com.intellij.psi.util.PsiUtilBase;
import com.intellij.util.ArrayUtil;
import com.intellij.util.Function;
import com.intellij.util.ProcessingContext;

import gnu.trove.THashSet;
import gnu.trove.TIntArrayList;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

public class CompletionResultSink extends SinkResolveProcessor.ResultSink {
  /**
   * Set only during smart completion in the ecma dialect when an expected type is found; when
   * non-null, addResult drops variants incompatible with it.
   */
  private JSType mySmartCompletionExpectedType;
  /**
   * Taken from the PROCESSING_OPTIONS user data when present, otherwise built from the place by
   * buildSimpleCompletionFilter; null means accepts applies no extra check.
   */
  @Nullable private Condition<PsiElement> myPlaceFilter;

  /**
   * Result-list sizes recorded at each enclosing class or function; they only grow, so the list
   * stays sorted for the binary search in resultsToLookupElements.
   */
  private TIntArrayList myScopesBounds = new TIntArrayList();
  /**
   * Start and end of the index range of results from the first class reached; an end of -1 means
   * the range is still open.
   */
  private int myThisClassVariantsStart = -1;
  private int myThisClassVariantsEnd = -1;
  protected ProcessingContext mySmartCompletionInheritanceProcessingContext;
  /**
   * Name of the parameter matching the argument being completed; variants with this name get a
   * different priority value.
   */
  private String myReferencedParameterName;
  /**
   * Qualified name of the element the reference is declared in when the reference refers to
   * itself; that name is left out of the variants.
   */
  private String myQualifiedNameToSkip;
  private final PrefixMatcher myPrefixMatcher;

  public CompletionResultSink(PsiElement place) {
    super(place);

    if (place != null) {
      // Options are read from the original file, not from the file that directly holds the place.
      final ResolveProcessor.ProcessingOptions processingOptions = place.getContainingFile().getOriginalFile().getUserData(ResolveProcessor.PROCESSING_OPTIONS);
      myPlaceFilter = processingOptions != null ? processingOptions.getFilter() : null;
    }

    if (place instanceof JSReferenceExpression) {
      // A filter from the processing options takes precedence; the simple filter is built only
      // when none was supplied.
      if (myPlaceFilter == null) {
        final Function<PsiElement, Boolean> f = buildSimpleCompletionFilter(place);
        if (f != null) {
          myPlaceFilter = new Condition<PsiElement>() {
            public boolean value(PsiElement psiElement) {
              return f.fun(psiElement);
            }
          };
        }
      }

      // Smart completion is applied only in the ecma dialect and only while the smart completion
      // action is running.
      if (ecma && JSCompletionContributor.getInstance().isDoingSmartCodeCompleteAction()) {
        // if we are in smart completion handling
        final JSType expectedType = JSDialectSpecificHandlersFactory.findExpectedType((JSExpression)place);

        if (expectedType != null) {
          mySmartCompletionExpectedType = expectedType;
          mySmartCompletionInheritanceProcessingContext = JSSmartCompletionVariantsHandler.initProcessingContext(place);
        }
      }

      final PsiElement parent = place.getParent();
      // When the reference is an argument, the matching parameter name is kept for priority
      // calculation.
      if (parent instanceof JSArgumentList) {
        final JSParameter param = JSResolveUtil.findParameterForUsedArgument((JSReferenceExpression) place, (JSArgumentList)parent);

        if (param != null) {
          myReferencedParameterName = param.getName();
        }
      }

      if (JSResolveUtil.isSelfReference(parent, place)) {
        final PsiElement originalParent = PsiUtilBase.getOriginalElement(parent, JSQualifiedNamedElement.class);
        if (originalParent instanceof JSQualifiedNamedElement) {
          myQualifiedNameToSkip = ((JSQualifiedNamedElement)originalParent).getQualifiedName();
        }
      }
    }

    // May be null; skipTopLevelItems and needTopLevelClassName both handle that case.
    myPrefixMatcher = JSCompletionContributor.getInstance().getPrefixMatcher();
  }

  public String getName() { return null; }

  /**
   * Replaces the context passed to isAcceptableVariant in addResult.
   */
  public void setSmartCompletionInheritanceProcessingContext(ProcessingContext smartCompletionInheritanceProcessingContext) {
    mySmartCompletionInheritanceProcessingContext = smartCompletionInheritanceProcessingContext;
  }

  public ProcessingContext getSmartCompletionInheritanceProcessingContext() {
    return mySmartCompletionInheritanceProcessingContext;
  }

  public boolean accepts(PsiElement element) {
    // The place filter runs first, so an element it rejects never reaches the superclass check.
    if (myPlaceFilter != null && !myPlaceFilter.value(element)) return false;
    return super.accepts(element);
  }

  @Override
  public boolean addResult(PsiElement element, ResolveState state, SinkResolveProcessor resolveProcessor) {
    // An unacceptable variant returns true without being passed to the superclass, so it is not
    // collected.
    if (mySmartCompletionExpectedType != null &&
        !JSSmartCompletionVariantsHandler.isAcceptableVariant(element, mySmartCompletionExpectedType, mySmartCompletionInheritanceProcessingContext)) {
      return true;
    }

    return super.addResult(element, state, resolveProcessor);
  }

  /**
   * A null class filter accepts every element. Otherwise packages always pass, classes pass only
   * when classFilter accepts them, and every other element is rejected.
   */
  public static Condition<PsiElement> createFilter(@Nullable final Condition<JSClass> classFilter) {
    if (classFilter == null) return Conditions.alwaysTrue();
    return new Condition<PsiElement>() {
      public boolean value(PsiElement psiElement) {
        return psiElement instanceof JSPackageWrapper || psiElement instanceof JSClass && classFilter.value((JSClass)psiElement);
      }
    };
  }

  /**
   * Overrides any filter chosen in the constructor.
   */
  public void setPlaceFilter(final Condition<PsiElement> placeFilter) {
    myPlaceFilter = placeFilter;
  }

  /**
   * Only a type whose text is exactly "Class" counts; NO_TYPE and ANY are rejected before the text
   * is compared.
   */
  private static boolean typeCanBePresentInNew(JSType type) {
    if (type==JSType.NO_TYPE||type==JSType.ANY) return false;
    return type.getTypeText().equals("Class");
  }

  /**
   * Closes the this-class range at the current result count, once only. A trailing JSClass result
   * is excluded: with five results and the last one a class, the end becomes 4. With no results,
   * the end becomes 0.
   */
  private void flushMyThisClassVariantsEnd() {
    if (myThisClassVariantsEnd == -1) {
      List<PsiElement> results = getResults();
      if (results == null) {
        myThisClassVariantsEnd = 0;
      } else {
        int classVariantsEnd = results.size();
        if (classVariantsEnd > 0 && results.get(classVariantsEnd -1) instanceof JSClass) classVariantsEnd--;
        myThisClassVariantsEnd = classVariantsEnd;
      }
    }
  }

  @Nullable
  private static Function<PsiElement, Boolean> buildSimpleCompletionFilter(final PsiElement place) {
    Function<PsiElement, Boolean> result = null;
    final PsiElement parent = place.getParent();
    if (parent instanceof JSReferenceList) {
      boolean acceptOnlyClasses = false;
      boolean acceptOnlyInterfaces = false;
      if (parent.getNode().getElementType() == JSElementTypes.EXTENDS_LIST) {
        PsiElement element = parent.getParent();
        if (element instanceof JSClass) {
          if (((JSClass)element).isInterface()) {
            acceptOnlyInterfaces = true;
          }
          else {
            acceptOnlyClasses = true;
          }
        }
      }
      else {
        acceptOnlyInterfaces = true;
      }
      if (acceptOnlyInterfaces || acceptOnlyClasses) {
        final boolean acceptOnlyClassesFinal = acceptOnlyClasses;
        final boolean acceptOnlyInterfacesFinal = acceptOnlyInterfaces;
        result = new Function<PsiElement, Boolean>() {
          public Boolean fun(PsiElement element) {
            if (element instanceof JSClass) {
              final JSClass clazz = (JSClass)element;
              final boolean isInterface = clazz.isInterface();
              if ((acceptOnlyClassesFinal && isInterface) || (acceptOnlyInterfacesFinal && !isInterface)) return false;
              if (acceptOnlyClassesFinal) {
                final JSAttributeList attributeList = clazz.getAttributeList();
                if (attributeList != null && attributeList.hasModifier(JSAttributeList.ModifierType.FINAL)) return false;
              }
            }

            return true;
          }
        };
      }
    } else if (ResolveProcessor.completeConstructorName(place)) {
      result = new Function<PsiElement, Boolean>() {
        public Boolean fun(PsiElement element) {
          if (element instanceof JSClass && ((JSClass)element).isInterface()) return false;

          if (element instanceof JSFunction && element.getParent() instanceof JSClass &&
              !((JSFunction)element).isConstructor() &&
              !(((JSFunction)element).isGetProperty() && CompletionResultSink.typeCanBePresentInNew((((JSFunction)element).getReturnType()))) ) return false;

          if (element instanceof JSVariable &&
              !CompletionResultSink.typeCanBePresentInNew((((JSVariable)element).getType())) &&
              element.getContainingFile().getLanguage().isKindOf(JavaScriptSupportLoader.ECMA_SCRIPT_L4)
          ){
            return false;
          }

          return true;
        }
      };
    }
    return result;
  }

  public Object[] getResultsAsObjects() {
    final List<PsiElement> processorResults = getResults();
    // Null results give an empty array rather than an empty lookup list.
    if (processorResults == null) return ArrayUtil.EMPTY_OBJECT_ARRAY;
    final List<LookupElement> objects = resultsToLookupElements(processorResults);
    return ArrayUtil.toObjectArray(objects);
  }

  public List<LookupElement> resultsToLookupElements(final List<PsiElement> processorResults)
  {
    final int numberOfVariants = processorResults.size();
    final List<LookupElement> objects = new ArrayList<LookupElement>(numberOfVariants);
    // Names already offered by smart completion pre-seed the seen set, so those variants are not
    // offered again.
    final Set<String> variantsFromSmartCompletion = JSCompletionContributor.getInstance().getAlreadyUsedClassesSet();
    final Set<String> processedCandidateNames = new THashSet<String>(numberOfVariants);
    if (variantsFromSmartCompletion != null) {
      processedCandidateNames.addAll(variantsFromSmartCompletion);
    }

    for (int i = 0; i < numberOfVariants; i++) {
      final PsiElement namedElement = processorResults.get(i);
      final String name = ResolveProcessor.getName(namedElement);

      if (name == null) continue;
      // An implicit variable named "use strict" is never offered.
      if (namedElement instanceof ImplicitJSVariableImpl && "use strict".equals(name)) continue;

      final String qName;

      // Inside a new expression a constructor gets its class's qualified name plus its own name,
      // for example a.B plus B gives a.B.B. This keeps it from colliding with the class a.B in the
      // seen set.
      if(place !=null && place.getParent() instanceof JSNewExpression &&
         namedElement instanceof JSFunction && ((JSFunction)namedElement).isConstructor()
      ) {
        qName = ((JSClass)namedElement.getParent()).getQualifiedName() + "." + ((JSFunction)namedElement).getName();
      } else {
        qName = namedElement instanceof JSQualifiedNamedElement ? ((JSQualifiedNamedElement)namedElement).getQualifiedName() : name;
      }

      // The first result with a given qualified name wins, and later duplicates are dropped.
      if (processedCandidateNames.contains(qName)) continue;
      processedCandidateNames.add(qName);

      // The name is recorded before this check, so a skipped self reference also blocks any later
      // duplicate of it.
      if (myQualifiedNameToSkip != null && myQualifiedNameToSkip.equals(qName)) continue;

      // We need to sort out first, elements with nearest scope

      int nestingLevel = myScopesBounds.binarySearch(i);
      // This yields the count of bounds not greater than i. With bounds [3,7]: i=2 gives search
      // result -1, so level 0; i=5 gives -2, so level 1; i=7 is found at 1, so level 2.
      nestingLevel = nestingLevel >= 0 ? nestingLevel + 1:-nestingLevel - 1;

      // The level is never negative here, so "arguments" always gets -1.
      if (nestingLevel >= 0 && "arguments".equals(name)) {
        // we are to use arguments as last fallback
        // thus we do not count it inside any function scope
        nestingLevel = -1;
      }
      // Properties take the highest level, one past the largest value the binary search can give
      // for a bound.
      if (namedElement instanceof JSProperty) nestingLevel = myScopesBounds.size();

      // True when i lies in the recorded class range (an end of -1 leaves it open to the last
      // result) or when the element is a property.
      final boolean sameClass = i >= myThisClassVariantsStart && (i < myThisClassVariantsEnd || myThisClassVariantsEnd == -1) ||
                                namedElement instanceof JSProperty; // members from this class has priority

      final boolean matchesReferencedParameterName = myReferencedParameterName != null && myReferencedParameterName.equals(name);
      int priority = -1;

      // A dialect-specific priority is tried first; -1 means none, so the parameter match and
      // nesting level decide instead.
      if (place!=null) {
        priority = JSDialectSpecificHandlersFactory.forElement(place).getSpecificCompletionVariantPriority(namedElement);
      }
      if (priority == -1) {
        priority = VariantsProcessor.LookupPriority.getSameFileValue(matchesReferencedParameterName,nestingLevel);
      }

      objects.add(JSLookupUtilImpl.createPrioritizedLookupItem(namedElement, name, priority, sameClass, ecma));
    }
    return objects;
  }

  @Override
  public void startingParent(PsiElement parent, ResolveProcessor resolveProcessor) {
    // For a class, the bound is the current result count, minus one when the class itself was just
    // added as the last result. A bound of 0 is not stored. The first class opens the this-class
    // range, which closes at once when members are not being processed; any later class closes the
    // range.
    if (parent instanceof JSClass) {
      List<PsiElement> results = super.getResults();
      int scopeBound = results == null?
                       0:
                       (!results.isEmpty() && results.get(results.size() - 1) == parent)?
                       results.size() - 1:
                       results.size();
      if (scopeBound > 0) myScopesBounds.add(scopeBound);

      if (myThisClassVariantsStart == -1) {
        myThisClassVariantsStart = results != null ? results.size():0;
        if (!resolveProcessor.isToProcessMembers()) {
          flushMyThisClassVariantsEnd();
        }
      } else {
        flushMyThisClassVariantsEnd();
      }
    } else if (parent instanceof JSFunction) {
      List<PsiElement> results = super.getResults();
      // A function always adds a bound, even 0, so elements collected before any function scope
      // map to distinct levels.
      myScopesBounds.add(results != null ? results.size():0);
    }
  }

  public boolean skipTopLevelItems() {
    // Top-level items are skipped only for a non-type-context reference with an empty prefix
    // outside a code fragment; a null matcher never skips.
    return place instanceof JSReferenceExpression &&
           !JSResolveUtil.isExprInTypeContext((JSReferenceExpression)place) &&
           myPrefixMatcher != null && myPrefixMatcher.getPrefix().length() == 0 &&
           !(place.getContainingFile() instanceof PsiCodeFragment);
  }

  public boolean needTopLevelClassName(String name) {
    // Without a prefix matcher every top-level class name is accepted.
    return myPrefixMatcher == null || myPrefixMatcher.prefixMatches(name);
  }
}
