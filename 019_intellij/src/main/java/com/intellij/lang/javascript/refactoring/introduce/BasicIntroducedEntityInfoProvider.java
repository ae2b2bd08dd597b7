/*
 * Suggests names, type text and name-conflict checks for introducing a new JavaScript variable
 * from a selected expression and its repeated occurrences. processCandidates collects raw names in
 * priority order from the called function, the referenced name, the surrounding argument,
 * assignment or property, and the expression's type, and passes each one once to a processor.
 * generateVariableNamesFromExpression splits each raw name into word-suffix variants and makes
 * each variant unique with generateUniqueVariableName. That method checks a caller-supplied
 * collection and declarations found by findExistingInScopeAndUp. checkConflicts runs the same
 * search for the chosen name and asks the user through a dialog when the name clashes.
 */
package com.intellij.lang.javascript.refactoring.introduce;

import com.intellij.lang.ASTNode;
import com.intellij.lang.Language;
import com.intellij.lang.LanguageNamesValidation;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.JSElementTypes;
import com.intellij.lang.javascript.documentation.JSDocumentationUtils;
import com.intellij.lang.javascript.flex.ImportUtils;
import com.intellij.lang.javascript.psi.JSArgumentList;
import com.intellij.lang.javascript.psi.JSAssignmentExpression;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSDefinitionExpression;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.lang.javascript.psi.JSEmbeddedContent;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSExpressionStatement;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSIndexedPropertyAccessExpression;
import com.intellij.lang.javascript.psi.JSLiteralExpression;
import com.intellij.lang.javascript.psi.JSNamedElement;
import com.intellij.lang.javascript.psi.JSNewExpression;
import com.intellij.lang.javascript.psi.JSObjectLiteralExpression;
import com.intellij.lang.javascript.psi.JSParameterItem;
import com.intellij.lang.javascript.psi.JSProperty;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.ecmal4.JSGenericSignature;
import com.intellij.lang.javascript.psi.resolve.ImplicitJSVariableImpl;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.psi.resolve.ResolveResultSink;
import com.intellij.lang.javascript.psi.resolve.SinkResolveProcessor;
import com.intellij.lang.javascript.psi.types.JSAnyType;
import com.intellij.lang.javascript.psi.types.JSGenericTypeImpl;
import com.intellij.lang.javascript.psi.types.JSNamedType;
import com.intellij.lang.javascript.psi.types.primitives.JSBooleanType;
import com.intellij.lang.javascript.psi.types.primitives.JSIntType;
import com.intellij.lang.javascript.psi.types.primitives.JSPrimitiveFunctionType;
import com.intellij.lang.javascript.psi.types.primitives.JSStringType;
import com.intellij.lang.javascript.psi.types.primitives.JSUintType;
import com.intellij.lang.javascript.validation.fixes.BaseCreateFix;
import com.intellij.lang.refactoring.NamesValidator;
import com.intellij.openapi.application.WriteAction;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.ResolveState;
import com.intellij.psi.codeStyle.NameUtil;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.psi.util.QualifiedName;
import com.intellij.refactoring.ui.ConflictsDialog;
import com.intellij.refactoring.util.CommonRefactoringUtil;
import com.intellij.util.ArrayUtil;
import com.intellij.util.ObjectUtils;
import com.intellij.util.Processor;
import com.intellij.util.containers.ContainerUtil;

import gnu.trove.THashSet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Holds the selection and the scope where the variable will be declared, and answers the
 * refactoring's questions about them.
 */
public class BasicIntroducedEntityInfoProvider implements IntroducedEntityInfoProvider {
  /**
   * Every occurrence to be replaced, the main one included; its length is the occurrence count.
   */
  public final JSExpression[] myOccurrences;
  /**
   * Drives type evaluation and name suggestion, and supplies the file and project.
   */
  public final JSExpression myMainOccurrence;
  /**
   * Root of the conflict and uniqueness searches; checkConflicts asserts it is non-null.
   */
  private PsiElement myScope;

  /**
   * IgnoreParamName skips parameter names when the expression is a call argument;
   * TypeHasHigherPriorityThanName makes the type-derived name come before the fallback name in the
   * last step of processCandidates.
   */
  public enum NameSuggestOption {
    IgnoreParamName,
    TypeHasHigherPriorityThanName
  }

  public BasicIntroducedEntityInfoProvider(@NotNull JSExpression mainOccurrence, JSExpression[] occurrences, PsiElement scope) {
    myOccurrences = occurrences;
    myMainOccurrence = mainOccurrence;
    myScope = scope;
  }

  @Override
  public int getOccurrenceCount() {
    return myOccurrences.length;
  }

  @Override
  @Nullable
  public String evaluateType() {
    // A resolved type is used as code text unless it is the any type on a plain reference; that
    // case, and an unresolved type, fall back to guessing from the expression itself.
    final JSType type = JSResolveUtil.getExpressionJSType(myMainOccurrence);
    String finalType = type != null && !((type instanceof JSAnyType) && (myMainOccurrence instanceof JSReferenceExpression))
                       ? type.getTypeText(JSType.TypeTextFormat.CODE)
                       : BaseCreateFix.guessTypeForExpression(myMainOccurrence, myMainOccurrence.getContainingFile(), false);

    // Adding an import changes the file, so this runs in a write action; the first element of the
    // returned pair is the shortened type text.
    final String typeString = WriteAction.compute(() -> (String)ImportUtils.importAndShortenReference(finalType, myMainOccurrence, false, false).first);

    return typeString;
  }

  @Override
  public PsiFile getContainingFile() {
    return myMainOccurrence.getContainingFile();
  }

  @Override
  public String[] suggestCandidateNames() {
    // An empty existing collection means uniqueness is checked only against declarations visible
    // from the scope.
    return ArrayUtil.toStringArray(generateVariableNamesFromExpression(myMainOccurrence, myScope, Collections.<String>emptyList()));
  }

  @Override
  public boolean checkConflicts(@NotNull final String name, final boolean replaceAllOccurences) {
    PsiElement tmp = replaceAllOccurences ? PsiTreeUtil.findCommonParent(myOccurrences) : myMainOccurrence;
    assert tmp != null;
    PsiElement scope = myScope;
    assert scope != null;

    // Returns true straight away when nothing named so is declared or used; otherwise the user's
    // answer in the dialog decides.
    final JSNamedElement existing = findExistingInScopeAndUp(name, scope);

    if (existing != null) {
      return showConflictsDialog(existing, name, myMainOccurrence.getProject());
    }

    return true;
  }

  /**
   * Searches in two phases: a tree scan of the scope itself, then a resolve walk up through
   * enclosing scopes. A bare unqualified use of the name with no declaration still counts as a
   * clash.
   */
  private static JSNamedElement findExistingInScopeAndUp(@NotNull final String name, PsiElement scope) {
    final Ref<JSNamedElement> existing = new Ref<>();
    final Ref<JSReferenceExpression> existingRef = new Ref<>();
    scope.accept(new JSElementVisitor() {
      @Override public void visitJSFile(JSFile file) {
        // Children are visited only while no declaration has been recorded, which stops descent
        // after the first match.
        if (existing.isNull()) file.acceptChildren(this);
      }

      @Override public void visitJSEmbeddedContent(JSEmbeddedContent embeddedContent) {
        if (existing.isNull()) embeddedContent.acceptChildren(this);
      }

      @Override public void visitJSElement(JSElement node) {
        if (existing.isNull()) node.acceptChildren(this);
      }

      // Class bodies are not scanned for the name.
      @Override public void visitJSClass(final JSClass aClass) {
        // do not go into
      }

      @Override public void visitJSVariable(final JSVariable node) {
        if (name.equals(node.getName())) {
          existing.set(node);
        }
        super.visitJSVariable(node);
      }

      @Override public void visitJSReferenceExpression(final JSReferenceExpression node) {
        if (name.equals(node.getReferencedName()) && node.getQualifier() == null) {
          existingRef.set(node);
        }
        super.visitJSReferenceExpression(node);
      }

      @Override public void visitJSFunctionDeclaration(final JSFunction node) {
        if (name.equals(node.getName())) {
          existing.set(node);
        }
        // A nested function's name is checked, but its body is entered only when that function is
        // the scope itself. For example, with scope f, an inner function g is matched by name but
        // the locals of g are not searched.
        if (node == scope) {
          super.visitJSFunctionDeclaration(node);
        }
      }
    });

    // Second phase, reached only when the scan found no declaration. Candidate results are
    // discarded, so only complete resolve matches count, and a resolved class is ignored.
    if (existing.isNull()) {
      SinkResolveProcessor<ResolveResultSink> processor = new SinkResolveProcessor<>(name, new ResolveResultSink(null, name) {
        @Override
        public void addCandidateResult(PsiElement element, boolean isCompleteMatch, @Nullable String problemKey) {
          // do not add candidates
        }
      });
      JSResolveUtil.treeWalkUp(processor, scope, null, scope);
      final PsiElement resolved = processor.getResult();
      if (resolved instanceof JSNamedElement && !(resolved instanceof JSClass)) {
        existing.set((JSNamedElement)resolved);
      }

      // When only an unqualified reference was seen, an implicit variable is built so the caller
      // still gets a non-null clash.
      if (existing.isNull()) {
        if (!existingRef.isNull()) {
          existing.set(new ImplicitJSVariableImpl(name, (JSType)null, scope));
        }
      }
    }

    return existing.get();
  }

  private static boolean showConflictsDialog(JSNamedElement existing, final String name, final Project project) {
    // Chooses the function or the variable wording, with the name HTML-emphasized.
    final String message = existing instanceof JSFunction ?
                           JSBundle.message("javascript.introduce.variable.function.already.exists", CommonRefactoringUtil.htmlEmphasize(name)):
                           JSBundle.message("javascript.introduce.variable.variable.already.exists", CommonRefactoringUtil.htmlEmphasize(name));

    final ConflictsDialog conflictsDialog = new ConflictsDialog(project, new String[]{message});
    // Returns true when the user confirms going ahead despite the conflict.
    return conflictsDialog.showAndGet();
  }

  @Nullable
  public static String generateVariableNamesFromExpression(JSExpression mainOccurrence, PsiElement scope) {
    // Returns the first suggestion, or null when none was produced.
    return ContainerUtil.getFirstItem(generateVariableNamesFromExpression(mainOccurrence, scope, Collections.<String>emptyList()));
  }

  @NotNull
  public static List<String> generateVariableNamesFromExpression(@NotNull JSExpression mainOccurrence,
                                                                 PsiElement scope, @NotNull Collection<String> existing) {
    return generateVariableNamesFromExpression(mainOccurrence, scope, "", existing, EnumSet.noneOf(NameSuggestOption.class));
  }

  @NotNull
  public static List<String> generateVariableNamesFromExpression(@NotNull JSExpression mainOccurrence,
                                                                 PsiElement scope,
                                                                 String namePrefix,
                                                                 @NotNull Collection<String> existing,
                                                                 @NotNull EnumSet<NameSuggestOption> options) {
    // The linked set keeps the order in which the processor adds names and drops duplicates when
    // different raw names become the same unique name.
    final Set<String> results = ContainerUtil.newLinkedHashSet();
    final Processor<String> processor = name -> {
      if (StringUtil.isEmpty(name)) return true;
      // For an indexed access, names come from the collection expression and are made singular.
      // For example, for items[i] the raw name items gives item.
      for (String candidate : generateNamesFromQualifiedName(name, mainOccurrence instanceof JSIndexedPropertyAccessExpression)) {
        // The prefix is added before the uniqueness check, so the prefixed name is the one made
        // unique.
        if (namePrefix.length() > 0) {
          candidate = namePrefix + candidate;
        }
        results.add(generateUniqueVariableName(candidate, scope, existing, false));
      }
      return true;
    };

    processCandidates(mainOccurrence, processor, options);

    return ContainerUtil.newArrayList(results);
  }

  @NotNull
  public static List<String> generateVariableNamesFromType(@NotNull final JSType type,
                                                           @NotNull final PsiElement scope,
                                                           @NotNull final Collection<String> existing) {
    // Yields an empty list for the any type and for types that produce no valid identifier.
    String fromType = generateNameFromJSTypeOrNull(type, scope);
    if (fromType == null) return ContainerUtil.emptyList();

    return ContainerUtil.map(generateNamesFromQualifiedName(fromType, false),
                             candidate -> generateUniqueVariableName(candidate, scope, existing, false));
  }

  @NotNull
  public static List<String> generateNamesForType(@NotNull final JSType jsType, @NotNull final PsiElement context) {
    String forComplexType = getNameForComplexType(jsType, context);
    if (forComplexType == null) return ContainerUtil.emptyList();

    // Only array and generic types give names here. For an array of Foo, the plural Foos
    // lowercases to foos and is capitalized back to Foos.
    return ContainerUtil.map(generateNamesFromQualifiedName(forComplexType, false), candidate -> StringUtil.capitalize(candidate));
  }

  /**
   * Returns the input unchanged when it is not a Java identifier, or when a scope search is
   * requested but scope is null. Otherwise it appends a growing counter until the name is neither
   * in existing nor, unless skipped, declared or used from the scope, and it is a valid identifier
   * there.
   */
  public static String generateUniqueVariableName(final String originalString,
                                                  @Nullable final PsiElement scope,
                                                  @NotNull final Collection<String> existing,
                                                  final boolean skipSearchInScope) {
    String currentVariant = originalString;

    if (!(!skipSearchInScope && scope == null) && StringUtil.isJavaIdentifier(originalString)) {
      int cnt = 1;
      String originalStringWithoutTrailingNumbers = null;

      // A variant equal to the whole text of the scope skips the scope check, so only the existing
      // collection can reject it.
      while (existing.contains(currentVariant) || (
        !skipSearchInScope &&
        !currentVariant.equals(scope.getText()) &&
        (findExistingInScopeAndUp(currentVariant, scope) != null || !isValidIdentifier(currentVariant, scope))
      )) {
        cnt++;
        // Only on the first clash, trailing digits are stripped and the bare stem is tried before
        // numbering. For example, if item2 clashes, item is tried; if that clashes too, cnt
        // becomes 2 and then 3, giving item2 (taken) and then item3.
        if (originalStringWithoutTrailingNumbers == null) {
          originalStringWithoutTrailingNumbers = originalString;
          int i = originalStringWithoutTrailingNumbers.length() - 1, startedPos = i;

          while (i >= 0 && Character.isDigit(originalStringWithoutTrailingNumbers.charAt(i))) {
            i--;
          }

          if (i >= 0 && startedPos != i) {
            originalStringWithoutTrailingNumbers = originalStringWithoutTrailingNumbers.substring(0, i + 1);
            currentVariant = originalStringWithoutTrailingNumbers;
            cnt--; // start from the string without its trailing numbers
            continue;
          }
        }
        // With no trailing digits the counter starts at 2, so a taken item yields item2.
        currentVariant = originalStringWithoutTrailingNumbers + cnt;
      }
    }
    return currentVariant;
  }

  private static void processCandidates(@NotNull JSExpression mainOccurrence, @NotNull Processor<String> processor,
                                        @NotNull EnumSet<NameSuggestOption> options) {
    // Names for an indexed access are taken from its qualifier.
    if (mainOccurrence instanceof JSIndexedPropertyAccessExpression) {
      mainOccurrence = ((JSIndexedPropertyAccessExpression)mainOccurrence).getQualifier();
    }

    // Tracks raw names already passed on, so each name reaches the processor once across all
    // steps.
    final Set<String> reported = new THashSet<>();

    String someDefaultName = null;
    // Starts from the option; calls and indexable types override it below.
    boolean typeHasHigherPriorityThanName = options.contains(NameSuggestOption.TypeHasHigherPriorityThanName);

    final JSType expressionType = JSResolveUtil.getExpressionJSType(mainOccurrence);

    // step 1: process call expression
    if (mainOccurrence instanceof JSCallExpression) {
      JSExpression methodExpression = ((JSCallExpression)mainOccurrence).getMethodExpression();
      // For calls this replaces the option. Together with step 4, a call ends up type-first
      // whenever its type resolves at all, indexable or not.
      typeHasHigherPriorityThanName = expressionType != null && !JSTypeUtils.isIndexableType(expressionType);

      if (methodExpression instanceof JSReferenceExpression) {
        String referencedName = ((JSReferenceExpression)methodExpression).getReferencedName();

        if (mainOccurrence instanceof JSNewExpression) {
          // For a new expression whose constructor reference carries a generic signature, the name
          // becomes the plural of the signature's element type, or of the type reference text when
          // no signature is extracted.
          ASTNode node = methodExpression.getNode().findChildByType(JSElementTypes.GENERIC_SIGNATURE);
          if (node != null) {
            JSReferenceExpression typeReference = ((JSGenericSignature)node.getPsi()).getTypeReference();

            if (typeReference != null) {
              final String typeText = typeReference.getText();

              JSResolveUtil.GenericSignature signature = JSResolveUtil.extractGenericSignature(typeText);
              referencedName = StringUtil.pluralize(signature == null ? typeText : signature.elementType);
            }
          }
          // Without such a signature the constructor's referenced name is used unchanged.
          addName(referencedName, processor, reported);
        }
        else {
          // A called name that maps to a property name gives that property name as a candidate.
          String propertyName = referencedName != null ? JSDocumentationUtils.getPropertyName(referencedName) : null;

          if (propertyName != null) {
            addName(propertyName, processor, reported);
          }
          else if ("$".equals(referencedName)
                   || "get".equals(referencedName)
                   || "set".equals(referencedName) ||
                   "require".equals(referencedName)) {
            // For these four callees the leading identifier characters of a literal first argument
            // become the name. For example, $("#menu") skips the single non-identifier start
            // character and gives $menu, and require("fs") gives fs.
            final JSExpression[] arguments = ((JSCallExpression)mainOccurrence).getArguments();

            if (arguments.length > 0 && arguments[0] instanceof JSLiteralExpression) {
              String value = arguments[0].getText();
              value = StringUtil.stripQuotesAroundValue(value);
              int start = 0;
              // At most one leading character is skipped; a second non-identifier character ends
              // the name immediately.
              if (value.length() > 0 && !Character.isJavaIdentifierStart(value.charAt(0))) start++;
              int index = start;

              while (index < value.length() && Character.isJavaIdentifierPart(value.charAt(index))) {
                index++;
              }
              // An empty extracted part is not reported; the callee name is still kept as a
              // fallback.
              if (index > start) {
                value = value.substring(start, index);
                if ("$".equals(referencedName)) {
                  value = "$" + value;
                }
                addName(value, processor, reported);
              }
            }
            someDefaultName = referencedName;
          }
          else {
            // For other calls the function's name is only a fallback, reported in step 4.
            someDefaultName = referencedName;
          }
        }
      }
    }

    // step 2: process reference expression
    if (mainOccurrence instanceof JSReferenceExpression) {
      JSReferenceExpression refExpr = (JSReferenceExpression)mainOccurrence;
      someDefaultName = refExpr.getReferencedName();

      // A reference used as a whole statement is reported now; clearing the fallback stops step 4
      // from offering it again.
      if (refExpr.getParent() instanceof JSExpressionStatement) {
        addName(someDefaultName, processor, reported);
        someDefaultName = null; // exclude duplicate proposition
      }
    }

    // step 3: try to get name from context we are located in
    PsiElement parent = mainOccurrence.getParent();

    // For a call argument, the names of the parameters matched to this argument are offered.
    if (parent instanceof JSArgumentList && !options.contains(NameSuggestOption.IgnoreParamName)) {
      JSResolveUtil.processParametersForUsedArgument(
        mainOccurrence, (JSArgumentList)parent, parameterItem -> {
          addName(parameterItem.getName(), processor, reported);
          return true;
        });
    }
    else if (parent instanceof JSAssignmentExpression) {
      JSExpression lOperand = ((JSAssignmentExpression)parent).getLOperand();

      if (lOperand instanceof JSDefinitionExpression) {
        JSExpression expression = ((JSDefinitionExpression)lOperand).getExpression();

        if (expression instanceof JSReferenceExpression) {
          PsiElement resolve;
          JSReferenceExpression referenceExpression = (JSReferenceExpression)expression;

          // When the assigned reference resolves to a function, its set-accessor parameter name is
          // offered unless it is value; the referenced name follows in either case.
          if ((resolve = referenceExpression.resolve()) instanceof JSFunction) {
            final JSParameterItem parameter = JSResolveUtil.getParameterFromSetAccessor((JSFunction)resolve);

            if (parameter != null) {
              final String name = parameter.getName();
              if (!"value".equals(name)) addName(name, processor, reported);
            }
          }

          final String referencedName = referenceExpression.getReferencedName();
          addName(referencedName, processor, reported);
        }
      }
    }
    else if (parent instanceof JSProperty) {
      final String name = ((JSProperty)parent).getName();
      // A property key is offered only if it is a valid identifier in the file's language.
      if (isValidIdentifier(name, mainOccurrence)) addName(name, processor, reported);
    }

    // step 4: try to guess name from type
    if (expressionType != null && JSTypeUtils.isIndexableType(expressionType)) typeHasHigherPriorityThanName = true;
    final String typeString = expressionType != null ? generateNameFromJSTypeOrNull(expressionType, mainOccurrence) : null;
    if (typeHasHigherPriorityThanName) {
      addName(typeString, processor, reported);
      addName(someDefaultName, processor, reported);
    }
    else {
      addName(someDefaultName, processor, reported);
      addName(typeString, processor, reported);
    }
  }

  /**
   * Null names are skipped, and a name is passed on only the first time it is seen.
   */
  private static void addName(@Nullable String name,
                              @NotNull Processor<String> processor,
                              @NotNull Set<String> reported) {
    if (name != null && reported.add(name)) processor.process(name);
  }

  private static boolean isValidIdentifier(String candidate, PsiElement context) {
    if (candidate == null) return false;

    // Only the last dotted component is checked, using the names validator of the file's language;
    // for a.b.count only count is validated.
    candidate = QualifiedName.fromDottedString(candidate).getLastComponent();
    final Language language = context.getContainingFile().getLanguage();
    return ((NamesValidator)LanguageNamesValidation.INSTANCE.forLanguage(language)).isIdentifier(candidate, context.getProject());
  }

  @Override
  public PsiElement findNamedElementInScope(@NotNull final String name, PsiElement place) {
    // Whether static members take part is decided from the place through processStatics.
    return findExistingInScope(name, place, processStatics(place));
  }

  /**
   * Resolves the name from the scope's own declarations and returns the match, or null. A class
   * scope configures class-member lookup first.
   */
  public static PsiElement findExistingInScope(@NotNull final String name, PsiElement scope, final boolean processStatics) {
    final SinkResolveProcessor<ResolveResultSink>
      processor = new SinkResolveProcessor<>(name, new ResolveResultSink(null, name));
    processor.getAccessibilityProcessingHandler().setProcessStatics(processStatics);
    if (scope instanceof JSClass) {
      processor.configureClassScope((JSClass)scope);
    }
    final PsiElement realPlace = scope;
    // For an object literal, declarations come from its first property while the literal stays the
    // resolve place.
    if (scope instanceof JSObjectLiteralExpression) {
      // this is expression used as pin for synthetic scope
      // first property gives us the scope
      scope = ((JSObjectLiteralExpression)scope).getFirstProperty();
    }
    scope.processDeclarations(processor, ResolveState.initial(), scope, realPlace);
    return processor.getResult();
  }

  /**
   * Subclasses can override how static context is decided for findNamedElementInScope.
   */
  protected boolean processStatics(PsiElement place) {
    return JSResolveUtil.calculateStaticFromContext(place);
  }

  @Nullable
  private static String generateNameFromJSTypeOrNull(@NotNull final JSType type, @NotNull PsiElement context) {
    // The any type gives no name, so the caller falls back to other candidates.
    if (type instanceof JSAnyType) return null;

    // Primitive types map to fixed short names.
    if (type instanceof JSIntType || type instanceof JSUintType) {
      return "i";
    }
    else if (type instanceof JSStringType) {
      return "s";
    }
    else if (type instanceof JSBooleanType) {
      return "b";
    }
    else if (type instanceof JSPrimitiveFunctionType) {
      return "f";
    }
    else {
      final String s = type.getTypeText(JSType.TypeTextFormat.CODE);
      if ("Class".equals(s)) {
        return "cls";
      }

      // Array-like and generic types with a named base get composite or plural names instead of
      // their raw type text.
      if (JSTypeUtils.getIndexableComponentType(type) != null ||
          (type instanceof JSGenericTypeImpl && ((JSGenericTypeImpl)type).getType() instanceof JSNamedType)) {
        return getNameForComplexType(type, context);
      }

      // Other type text is used only when it is non-empty and a valid identifier.
      return !StringUtil.isEmpty(s) && isValidIdentifier(s, context) ? s : null;
    }
  }

  @Nullable
  private static String getNameForComplexType(JSType type, PsiElement context) {
    // The iterable-based name wins; the generic-based name is used only when the type has no
    // indexable component.
    String s = ObjectUtils.coalesce(getNameFromIterableType(type), getNameFromGenericType(type));
    return !StringUtil.isEmpty(s) && isValidIdentifier(s, context) ? s : null;
  }

  @Nullable
  private static String getNameFromIterableType(@NotNull final JSType type) {
    final JSType arrayComponentOrNull = JSTypeUtils.getIndexableComponentType(type);
    if (arrayComponentOrNull != null) {
      // The plural of the component type's text; an array of Foo gives Foos.
      return StringUtil.pluralize(arrayComponentOrNull.getTypeText(JSType.TypeTextFormat.CODE));
    }

    return null;
  }

  @Nullable
  private static String getNameFromGenericType(@NotNull final JSType type) {
    final JSGenericTypeImpl genericType = type instanceof JSGenericTypeImpl ? (JSGenericTypeImpl)type : null;

    if (genericType != null && genericType.getType() instanceof JSNamedType) {
      final JSNamedType baseType = (JSNamedType)genericType.getType();
      final List<JSType> arguments = genericType.getArguments();

      final String baseText = baseType.getTypeText(JSType.TypeTextFormat.CODE);

      // A single named type argument is prefixed to the base. For example, argument Foo with base
      // List gives FooList, while other argument lists give just the base text.
      if (arguments.size() == 1 && arguments.get(0) instanceof JSNamedType) {
        return arguments.get(0).getTypeText(JSType.TypeTextFormat.CODE) + baseText;
      }
      else {
        return baseText;
      }
    }

    return null;
  }

  /**
   * Turns one raw name into candidates, each starting at a word and running to the end, with that
   * first word lowercased. For example, getUserName gives userName and name, because the get word
   * is skipped.
   */
  @NotNull
  private static List<String> generateNamesFromQualifiedName(@NotNull String s, final boolean removePlural) {
    final List<String> results = ContainerUtil.newArrayList();
    s = QualifiedName.fromDottedString(s).getLastComponent();
    assert s != null;
    // Sanitizing first makes the text splittable into words and keeps the candidates close to
    // identifiers.
    s = sanitizeJavaScriptIdentifier(s);

    if (removePlural) {
      final String singular = StringUtil.unpluralize(s);
      if (singular != null) {
        s = singular;
      }
    }

    for (String namePart : NameUtil.nameToWords(s)) {
      if ("get".equals(namePart) || "set".equals(namePart) || "is".equals(namePart) || "create".equals(namePart)) {
        continue;
      }
      // The suffix after the word is kept as is, so for HttpRequest the word Request gives
      // request.
      final String name = namePart.toLowerCase() + s.substring(s.indexOf(namePart) + namePart.length());
      // Candidates that are still not Java identifiers are dropped.
      if (StringUtil.isJavaIdentifier(name)) {
        results.add(name);
      }
    }
    return results;
  }

  @NotNull
  private static String sanitizeJavaScriptIdentifier(@NotNull final String name) {
    final StringBuilder result = new StringBuilder();
    boolean capitalize = false;
    for (int i = 0; i < name.length(); i++) {
      final char ch = name.charAt(i);
      if (!Character.isLetterOrDigit(ch) && ch != '$') {
        capitalize = true;
      }
      else {
        if (result.length() == 0 && !Character.isJavaIdentifierStart(ch) && ch != '$') {
          result.append("_");
        }
        result.append(capitalize ? Character.toUpperCase(ch) : ch);
        capitalize = false;
      }
    }

    return result.toString();
  }
}
