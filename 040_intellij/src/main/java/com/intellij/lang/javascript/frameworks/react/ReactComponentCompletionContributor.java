/*
 * Offers React component names as completions inside JSX start tags. fillCompletionVariants checks
 * the typed prefix, then handles each tag-name reference at the caret in one of two ways. A tag
 * with a qualifier gets completion of members of that qualifier. Any other tag gets locally
 * visible components first, then components exported from other files, which carry an insert
 * handler that adds the import. One set of collected names is shared by both passes, so a name
 * already handled locally is not offered again from exports. Every lookup item is built by
 * createLookup, which gives it the JSX icon and a tag insert handler.
 */
package com.intellij.lang.javascript.frameworks.react;

import com.intellij.codeInsight.completion.CompletionContributor;
import com.intellij.codeInsight.completion.CompletionParameters;
import com.intellij.codeInsight.completion.CompletionResultSet;
import com.intellij.codeInsight.completion.LegacyCompletionContributor;
import com.intellij.codeInsight.completion.PrefixMatcher;
import com.intellij.codeInsight.completion.XmlTagInsertHandler;
import com.intellij.codeInsight.editorActions.XmlTagNameSynchronizer;
import com.intellij.codeInsight.lookup.LookupElementBuilder;
import com.intellij.lang.ecmascript6.psi.ES6ExportSpecifier;
import com.intellij.lang.ecmascript6.psi.JSExportAssignment;
import com.intellij.lang.ecmascript6.psi.impl.ES6CreateImportUtil;
import com.intellij.lang.ecmascript6.psi.impl.ES6ImportPsiUtil;
import com.intellij.lang.ecmascript6.resolve.ES6PsiUtil;
import com.intellij.lang.ecmascript6.resolve.JSFileReferencesUtil;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.DialectOptionHolder;
import com.intellij.lang.javascript.JSLanguageDialect;
import com.intellij.lang.javascript.completion.JSImportCompletionUtil;
import com.intellij.lang.javascript.dialects.JSDialectSpecificHandlersFactory;
import com.intellij.lang.javascript.ecmascript6.TypeScriptUtil;
import com.intellij.lang.javascript.frameworks.react.references.JSXNamespaceReference;
import com.intellij.lang.javascript.frameworks.react.references.JSXResolveUtil;
import com.intellij.lang.javascript.frameworks.react.tsx.TypeScriptReactComponentUtil;
import com.intellij.lang.javascript.modules.JSImportPlaceInfo;
import com.intellij.lang.javascript.psi.JSCallLikeExpression;
import com.intellij.lang.javascript.psi.JSDefinitionExpression;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSNamedElement;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.impl.JSPsiImplUtils;
import com.intellij.lang.javascript.psi.resolve.CompletionResultSink;
import com.intellij.lang.javascript.psi.resolve.JSClassResolver;
import com.intellij.lang.javascript.psi.resolve.JSResolveResult;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.psi.resolve.QualifiedItemProcessor;
import com.intellij.lang.javascript.psi.resolve.ResolveProcessor;
import com.intellij.lang.javascript.psi.resolve.processors.JSModuleElementsResolveProcessor;
import com.intellij.lang.javascript.psi.resolve.processors.JSResolveProcessor;
import com.intellij.lang.javascript.psi.types.JSGenericTypeImpl;
import com.intellij.lang.javascript.psi.types.JSTypeImpl;
import com.intellij.lang.javascript.psi.types.evaluable.JSApplyCallType;
import com.intellij.navigation.ItemPresentation;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.ResolveResult;
import com.intellij.psi.ResolveState;
import com.intellij.psi.impl.source.xml.TagNameReference;
import com.intellij.psi.scope.PsiScopeProcessor;
import com.intellij.psi.search.DelegatingGlobalSearchScope;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.xml.XmlTag;
import com.intellij.util.ThreeState;
import com.intellij.util.containers.ContainerUtil;

import icons.JavaScriptLanguageIcons;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ReactComponentCompletionContributor extends CompletionContributor {
  @Override
  public void fillCompletionVariants(@NotNull CompletionParameters parameters, @NotNull CompletionResultSet result) {
    final String prefix = result.getPrefixMatcher().getPrefix();
    // Completion proceeds only when nothing is typed yet or the typed text already passes
    // JSXResolveUtil.isComponentName. Any other prefix adds nothing from this contributor.
    final boolean needComponents = StringUtil.isEmpty(prefix) || JSXResolveUtil.isComponentName(prefix);
    if (!needComponents) return;

    // processReferences walks the references at the caret and runs the lambda for each one. The
    // checks below drop everything except the name reference of a start tag on a JSX tag.
    LegacyCompletionContributor.processReferences(parameters, result, (reference, result1) -> {
      if (!(reference instanceof TagNameReference)) return;
      TagNameReference tagNameReference = (TagNameReference) reference;
      final PsiElement element = tagNameReference.getElement();
      if (!(element instanceof XmlTag)) return;
      // Closing tags are skipped, so a closing tag name is never completed from here.
      if (!tagNameReference.isStartTagFlag()) return;
      if (ReactXmlExtension.nonJsxTag((XmlTag)element)) return;

      // A fresh set is made for each reference. Local and exported passes add to the same set,
      // which keeps names from repeating across the two passes.
      final Set<String> collectedNames = new HashSet<>();
      final XmlTag tag = (XmlTag) element;
      boolean isTypeScript = DialectDetector.isTypeScript(element);

      // A qualified tag returns right after completing its qualifier's members. Local variants and
      // exported components are not offered for it.
      if (ReactXmlExtension.hasQualifiedName(tag)) {
        addExportedComponentForNamespace(result, tag, collectedNames, isTypeScript);
        return;
      }
      addLocalVariants(result, tag, collectedNames, isTypeScript);
      addExportedComponents(result, tag, collectedNames, isTypeScript);
    });
  }

  /**
   * isStrict receives the caller's TypeScript flag. Strict mode accepts only candidates that pass
   * isReactComponent and skips the index lookup. Non-strict mode accepts isPossibleReactComponent
   * matches and also searches the index.
   */
  private static void addExportedComponentForNamespace(@NotNull CompletionResultSet result,
                                                       @NotNull XmlTag tag,
                                                       Set<String> collectedNames,
                                                       boolean isStrict) {
    JSXNamespaceReference reference = ReactXmlExtension.getQualifierReference(tag);
    if (reference == null) return;
    // The qualifier reference is expanded into the elements it stands for. If nothing resolves, no
    // items are added.
    Collection<PsiElement> elements = JSXResolveUtil.expandReferenceElements(tag, reference);
    if (elements.isEmpty()) return;

    final JSResolveProcessor processor = createCompletionProcessor(result, collectedNames, isStrict);

    processNestedComponentInScopes(tag, reference, processor, elements);

    if (!isStrict) processNestedComponentsFromIndex(tag, processor);
  }

  /**
   * Index members are found by the tag's namespace prefix as a qualified name, within the scope
   * ReactXmlExtension provides. A null scope or an empty prefix adds nothing.
   */
  private static void processNestedComponentsFromIndex(@NotNull XmlTag tag, @NotNull JSResolveProcessor processor) {
    GlobalSearchScope scope = ReactXmlExtension.getResolveScopeForIndexProcessing(tag, true);
    if (scope == null) return;

    String parentQualifier = tag.getNamespacePrefix();
    if (!StringUtil.isEmpty(parentQualifier)) {
      // The processor's boolean result is passed back as the continue flag. The completion
      // processor always returns true, so every member found is visited.
      JSClassResolver.getInstance().processNamespaceMembers(parentQualifier, scope, e -> processor.execute(e, ResolveState.initial()));
    }
  }

  /**
   * Elements that are not export scopes have their declarations collected into a separate local
   * processor, and those results are fed to processor once the loop ends. Export scopes go
   * straight to processor through the module wrapper. A false result from an export scope stops
   * the loop for the remaining elements.
   */
  private static void processNestedComponentInScopes(@NotNull XmlTag tag,
                                                     @NotNull JSXNamespaceReference prevRef,
                                                     @NotNull PsiScopeProcessor processor,
                                                     @NotNull Collection<PsiElement> elements) {
    JSModuleElementsResolveProcessor moduleProcessor = new JSModuleElementsResolveProcessor(processor);
    final QualifiedItemProcessor<?> localProcessor = createQualifiedLocalProcessor(tag, prevRef);

    for (PsiElement element : elements) {
      if (!ES6PsiUtil.isExportScope(element)) {
        element.processDeclarations(localProcessor, ResolveState.initial(), element, tag);
      }
      else {
        if (!ES6PsiUtil.processExportDeclarationInScope((JSElement)element, moduleProcessor)) break;
      }
    }

    // A null result list means nothing was collected, so there is nothing to forward.
    List<PsiElement> results = localProcessor.getResults();
    if (results == null) {
      return;
    }
    for (PsiElement el : results) {
      // Forwarding stops as soon as the processor asks to stop.
      if (!processor.execute(el, ResolveState.initial())) return;
    }
  }

  @NotNull
  private static QualifiedItemProcessor<?> createQualifiedLocalProcessor(@NotNull XmlTag tag,
                                                                         @NotNull JSXNamespaceReference prevRef) {
    // The item processor comes from the tag's dialect handlers and is bound to a result sink for
    // the tag and to the tag's file.
    final QualifiedItemProcessor<?> localProcessor =
      JSDialectSpecificHandlersFactory.forElement(tag).createCompletionItemProcessor(new CompletionResultSink(tag, null), tag.getContainingFile());

    // Local resolve is turned on and implicit declarations are skipped.
    localProcessor.setLocalResolve(true);
    localProcessor.setSkipImplicitDeclarations(true);
    // Static members are included unless the qualifier is the this qualifier.
    localProcessor.getAccessibilityProcessingHandler().setProcessStatics(!prevRef.isThisQualifier());

    return localProcessor;
  }

  /**
   * Exported names are filtered by key before any element is looked at, which makes it cheap to
   * skip names that were already collected locally or that do not match the prefix.
   */
  private static void addExportedComponents(@NotNull CompletionResultSet result,
                                            @NotNull XmlTag tag,
                                            @NotNull Set<String> localNames,
                                            boolean isTypeScript) {
    final Project project = tag.getProject();
    GlobalSearchScope scope = createScope(tag, project);

    final PrefixMatcher prefixMatcher = result.getPrefixMatcher();
    final JSImportPlaceInfo info = new JSImportPlaceInfo(tag);
    // A name must pass isComponentName, match the typed prefix, and not already be in the local
    // set.
    Predicate<String> keyFilter = name -> JSXResolveUtil.isComponentName(name) && prefixMatcher.prefixMatches(name) && !localNames.contains(name);

    JSImportCompletionUtil.processExportedES6Elements(info, JSImportCompletionUtil.ImportContext.SIMPLE, keyFilter, key -> true, scope, (elements, name) -> {
      // Only names exported by exactly one element are offered. Returning true lets processing
      // continue with the next name.
      if (elements.size() != 1) return true;
      final JSElement element = ContainerUtil.getFirstItem(elements);

      if (element instanceof JSClass) {
        JSClass jsClass = (JSClass)element;
        // isAcceptableClassComponent returns a three-state answer. YES adds the class and NO skips
        // it. Any other state falls back to checking whether the class hierarchy contains a
        // component.
        ThreeState state = ReactXmlExtension.isAcceptableClassComponent(jsClass);

        switch (state) {
          case YES:
            addComponentWithImportInsertHandler(result, tag, jsClass, name);
            return true;
          case NO:
            return true;
          default:
            // unknown situation
            if (ReactXmlExtension.checkClassHierarchyHasComponent(jsClass)) {
              addComponentWithImportInsertHandler(result, tag, jsClass, name);
            }
            return true;
        }
      }

      // For non-JSX files, only elements from TypeScript definition files are considered. Any
      // other non-JSX element is skipped.
      if (!DialectDetector.isJSX(element)) {
        if (TypeScriptUtil.isDefinitionFile(element.getContainingFile())) {
          return processDtsFileElement(result, tag, element, name);
        }
        return true;
      }

      processJSXFileElement(result, tag, element, name);
      return true;
    });

    // Fragment is added after the export pass. It uses the same local-name set, so a Fragment
    // found locally is not offered again.
    addFragmentComponent(result, tag, localNames, isTypeScript);
  }

  private static void processJSXFileElement(@NotNull CompletionResultSet result, @NotNull XmlTag tag, @NotNull JSElement element,
                                            @NotNull String name) {
    // For an export assignment, the element is passed explicitly only when its exported name
    // differs from the offered name. force is true, so the import availability check is skipped.
    if (element instanceof JSExportAssignment) {
      String originalName = ES6ImportPsiUtil.getExportedElementName(element);
      boolean passExplicitElement = !Objects.equals(originalName, name);
      addLookupItemWithImportInsertHandler(result, tag, element, name, true, passExplicitElement);
      return;
    }
    if (element instanceof JSVariable) {
      if (isAcceptableVariable((JSVariable)element)) {
        addComponentWithImportInsertHandler(result, tag, element, name);
      }
      return;
    }

    if (element instanceof ES6ExportSpecifier && ((ES6ExportSpecifier)element).getAlias() != null) {
      // An aliased export specifier is skipped when it lives in the same file as the tag being
      // completed.
      if (tag.getContainingFile() == element.getContainingFile()) return;
      addComponentWithImportInsertHandler(result, tag, element, name);
      return;
    }

    if (element instanceof JSFunction) {
      if (ReactXmlExtension.isFunctionComponentBySignature((JSFunction)element)) {
        addComponentWithImportInsertHandler(result, tag, element, name);
      }
    }
  }

  /**
   * Only variables are checked in definition files, and only by their declared type. Every other
   * kind of element is ignored. The method always returns true, so the export walk never stops
   * here.
   */
  private static boolean processDtsFileElement(@NotNull CompletionResultSet result,
                                               @NotNull XmlTag tag,
                                               @NotNull JSElement element,
                                               @NotNull String name) {
    if (element instanceof JSVariable) {
      if (isAcceptableVariableType(((JSVariable)element).getJSType())) {
        addComponentWithImportInsertHandler(result, tag, element, name);
      }
    }
    return true;
  }

  /**
   * A variable is accepted if any one of these holds: its type names a component, its rightmost
   * initializer is a function shaped like a component, that initializer is a call-like expression,
   * or its type is an apply-call type.
   */
  private static boolean isAcceptableVariable(@NotNull JSVariable element) {
    final JSType variableType = element.getJSType();
    if (isAcceptableVariableType(variableType)) return true;
    final JSExpression expression = JSPsiImplUtils.getRightmostInitializer(element);

    if (expression instanceof JSFunction && ReactXmlExtension.isFunctionComponentBySignature((JSFunction)expression)) return true;
    return expression instanceof JSCallLikeExpression ||
           variableType instanceof JSApplyCallType;
  }

  private static boolean isAcceptableVariableType(@Nullable JSType variableType) {
    // A generic type is unwrapped to its base type before the name check. A null type or a type
    // that is not a JSTypeImpl returns false.
    if (variableType instanceof JSGenericTypeImpl) {
      variableType = ((JSGenericTypeImpl)variableType).getType();
    }
    if (variableType instanceof JSTypeImpl) {
      String text = variableType.getTypeText();
      final int lastIndexOf = text.lastIndexOf(".");
      // Only the part after the last dot is kept, so the type text a.B is checked as B. The full
      // text is kept when the dot is the first character or the last one, so .B and a. are checked
      // unchanged.
      if (lastIndexOf > 0 && text.length() > lastIndexOf + 1) {
         text = text.substring(lastIndexOf + 1);
      }
      return TypeScriptReactComponentUtil.REACT_SINGLE_VARIANT_COMPONENT_NAMES.contains(text);
    }
    return false;
  }

  private static void addFragmentComponent(@NotNull CompletionResultSet result,
                                           @NotNull XmlTag tag,
                                           @NotNull Set<String> names,
                                           boolean isTypeScript) {
    // Fragment is skipped once the name has been collected, whether it came locally or from the
    // export pass.
    if (names.contains("Fragment")) return;
    // The react module reference is resolved from the tag's file. Fragment is then looked up in
    // each JSElement that results, and the first element found is used.
    Collection<PsiElement> react = JSFileReferencesUtil.resolveModuleReference(tag.getContainingFile(), "react");
    for (PsiElement element : react) {
      if (element instanceof JSElement) {
        ResolveResult[] fragments = ES6PsiUtil.resolveSymbolInModule("Fragment", tag, (JSElement)element);
        final PsiElement item = ContainerUtil.getFirstItem(JSResolveResult.toElements(fragments));
        if (item != null) {
          // force is on for plain JavaScript only. There the element is passed explicitly and the
          // import availability check is skipped. In TypeScript the usual availability check still
          // applies.
          addComponentWithImportInsertHandler(result, tag, item, "Fragment", !isTypeScript);
        }
      }
    }
  }

  @NotNull
  public static GlobalSearchScope createScope(@NotNull PsiElement element, Project project) {
    final GlobalSearchScope scope = ES6CreateImportUtil.createSymbolToImportSearchScope(project, element.getContainingFile());
    return new DelegatingGlobalSearchScope(scope) {
      @Override
      public boolean contains(@NotNull VirtualFile file) {
        if (!super.contains(file)) return false;
        final JSLanguageDialect dialect = DialectDetector.getLanguageDialect(file, project);
        if (dialect == null) return false;
        DialectOptionHolder holder = dialect.getOptionHolder();
        if (holder.isJSX) return true;
        if (holder.isTypeScript) {
          if (TypeScriptUtil.isDefinitionFile(file)) return true;
        }
        return false;
      }
    };
  }

  /**
   * Walks up the tree from the tag and hands every visible declaration to the completion
   * processor.
   */
  private static void addLocalVariants(@NotNull CompletionResultSet result,
                                       @NotNull XmlTag tag,
                                       Set<String> collectedNames,
                                       boolean isStrict) {
    final JSResolveProcessor processor = createCompletionProcessor(result, collectedNames, isStrict);
    JSResolveUtil.treeWalkUp(processor, tag, null, tag);
  }

  @NotNull
  private static JSResolveProcessor createCompletionProcessor(@NotNull CompletionResultSet result,
                                                              @NotNull Set<String> collectedNames,
                                                              boolean isStrict) {

    final PrefixMatcher matcher = result.getPrefixMatcher();
    return new JSResolveProcessor() {
      @Nullable
      @Override
      public String getName() {
        // A null name makes the processor receive declarations of every name, rather than one
        // particular name.
        return null; // complete all names
      }

      @Override
      public boolean execute(@NotNull PsiElement element, @NotNull ResolveState state) {
        // Definition expressions are ignored.
        if (element instanceof JSDefinitionExpression) return true;

        String name = ResolveProcessor.getName(element);
        // Names are skipped when they fail isComponentName, were already handled, do not match the
        // prefix, or are React itself.
        if (!JSXResolveUtil.isComponentName(name) ||
            collectedNames.contains(name) ||
            !matcher.prefixMatches(name) ||
            "React".equals(name)) {
          return true;
        }

        Collection<PsiElement> elementsByImport = ReactXmlExtension.getElementsByImport(element);
        // The name is recorded before its candidates are checked. So a local name with no
        // qualifying candidate is still marked as taken, and the export pass will not offer it.
        collectedNames.add(name);
        for (PsiElement candidate : elementsByImport) {
          // The candidate loop can be cancelled between iterations.
          ProgressManager.checkCanceled();

          // Strict mode requires isReactComponent. Otherwise isPossibleReactComponent is enough.
          boolean isComponent = isStrict ?
                                ReactXmlExtension.isReactComponent(candidate) :
                                ReactXmlExtension.isPossibleReactComponent(candidate);

          if (isComponent) {
            addLookupElement(candidate, name, result);
            // Only the first candidate that qualifies is used, so at most one item is added per
            // name.
            break;
          }
        }
        return true;
      }
    };
  }

  /**
   * Local names need no import, so the item keeps the plain tag insert handler from createLookup.
   */
  private static void addLookupElement(PsiElement candidate, String name, CompletionResultSet result) {
    LookupElementBuilder lookup = createLookup(name, candidate);
    result.addElement(lookup);
  }

  private static void addComponentWithImportInsertHandler(@NotNull CompletionResultSet result,
                                                          @NotNull XmlTag tag,
                                                          @NotNull PsiElement el,
                                                          @NotNull String name) {
    addComponentWithImportInsertHandler(result, tag, el, name, false);
  }

  private static void addComponentWithImportInsertHandler(@NotNull CompletionResultSet result,
                                                          @NotNull XmlTag tag,
                                                          @NotNull PsiElement el,
                                                          @NotNull String name,
                                                          boolean force) {
    // force sets both flags together. The availability check is bypassed, and the element becomes
    // the lookup object.
    addLookupItemWithImportInsertHandler(result, tag, el, name, force, force);
  }

  private static void addLookupItemWithImportInsertHandler(@NotNull CompletionResultSet result,
                                                           XmlTag tag,
                                                           @NotNull PsiElement candidate,
                                                           String name,
                                                           boolean force,
                                                           boolean passExplicitElement) {
    // Candidates that cannot be imported at this tag are dropped unless forced.
    if (!ES6CreateImportUtil.isAvailableForImport(candidate, tag) && !force) return;

    // Without an explicit element, the lookup object is just the name.
    LookupElementBuilder lookup = createLookup(name, passExplicitElement ? candidate : null);
    // This handler replaces the plain tag handler that createLookup set. It inserts the import
    // first, then completes the tag.
    lookup = lookup.withInsertHandler((context, item) -> {
      final PsiFile originalFile = context.getFile();
      final PsiElement originalElement = originalFile.findElementAt(context.getStartOffset());
      // If no element is found at the start offset, the handler does nothing, so neither the
      // import nor the tag completion happens.
      if (originalElement == null) return;

      // The insertion runs without cancelling tag-name synchronization editing.
      XmlTagNameSynchronizer.runWithoutCancellingSyncTagsEditing(context.getDocument(),
                                                                 () -> JSImportCompletionUtil
                                                                   .insertLookupItem(context, item, item.getPsiElement(), (JSElement el) -> {
                                                                     // The tag completion runs only when the callback
                                                                     // receives a non-null element. Before that, the
                                                                     // document is committed and its postponed operations
                                                                     // are flushed, so XmlTagInsertHandler edits an
                                                                     // unblocked document that already includes the
                                                                     // import edits.
                                                                     if (el != null) {
                                                                       PsiDocumentManager
                                                                         .getInstance(context.getProject())
                                                                         .commitDocument(context.getDocument());
                                                                       PsiDocumentManager
                                                                         .getInstance(context.getProject())
                                                                         .doPostponedOperationsAndUnblockDocument(context.getDocument());

                                                                       XmlTagInsertHandler.INSTANCE.handleInsert(context, item);
                                                                     }
                                                                   }));
    });
    result.addElement(lookup);
  }

  private static LookupElementBuilder createLookup(@NotNull String name,
                                                   @Nullable PsiElement candidate) {
    // Presentation is used only for named JS elements. Any other candidate, or a null one, gets no
    // type text.
    ItemPresentation presentation = candidate instanceof JSNamedElement ? ((JSNamedElement)candidate).getPresentation() : null;

    // Without a candidate, the item is keyed by the name alone. The location string is shown as
    // grayed type text.
    LookupElementBuilder lookup = (candidate == null ? LookupElementBuilder.create(name) : LookupElementBuilder.create(candidate, name))
      .withTypeText(presentation != null ? presentation.getLocationString() : null, true)
      .withIcon(JavaScriptLanguageIcons.Logos.Jsx_16);
    lookup = lookup.withInsertHandler(XmlTagInsertHandler.INSTANCE);
    return lookup;
  }
}
