/*
 * Gathers code completion variants for JavaScript references by taking each reference under the
 * caret and choosing a source by its class. TypeScript module references get deduplicated external
 * module names, and text and JSDoc parameter references are passed to helper completions.
 * Property-name references get symbols collected from project indexes. The index pass feeds a
 * completion processor in order: symbols from the stub trees of acceptable files in the resolve
 * scope (or a PSI walk when no stub tree exists), then the implicit-elements file index, then
 * elements in injected context. A separate path adds members of the namespaces recorded in a
 * variants processor's type info.
 */
package com.intellij.lang.javascript.completion;

import com.intellij.codeInsight.completion.CompletionContributor;
import com.intellij.codeInsight.completion.CompletionParameters;
import com.intellij.codeInsight.completion.CompletionResultSet;
import com.intellij.codeInsight.completion.LegacyCompletionContributor;
import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.ecmascript6.TypeScriptUtil;
import com.intellij.lang.javascript.index.JSImplicitElementsIndex;
import com.intellij.lang.javascript.index.JavaScriptIndex;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSFunctionExpression;
import com.intellij.lang.javascript.psi.JSImplicitElementProvider;
import com.intellij.lang.javascript.psi.JSNamespace;
import com.intellij.lang.javascript.psi.JSNamespaceImpl;
import com.intellij.lang.javascript.psi.JSProperty;
import com.intellij.lang.javascript.psi.JSPsiElementBase;
import com.intellij.lang.javascript.psi.JSQualifiedName;
import com.intellij.lang.javascript.psi.JSQualifiedNameImpl;
import com.intellij.lang.javascript.psi.JSRecursiveWalkingElementVisitor;
import com.intellij.lang.javascript.psi.JSStubElementType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptModule;
import com.intellij.lang.javascript.psi.impl.JSOffsetBasedImplicitElement;
import com.intellij.lang.javascript.psi.impl.JSPropertyNameReference;
import com.intellij.lang.javascript.psi.impl.JSTextReference;
import com.intellij.lang.javascript.psi.jsdoc.impl.JSDocParamReference;
import com.intellij.lang.javascript.psi.resolve.BaseJSSymbolProcessor;
import com.intellij.lang.javascript.psi.resolve.JSClassResolver;
import com.intellij.lang.javascript.psi.resolve.JSCompletionProcessor;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.psi.resolve.VariantsProcessor;
import com.intellij.lang.javascript.psi.stubs.JSElementIndexingData;
import com.intellij.lang.javascript.psi.stubs.JSImplicitElement;
import com.intellij.lang.javascript.psi.stubs.impl.JSElementIndexingDataImpl;
import com.intellij.lang.javascript.psi.types.JSContext;
import com.intellij.lang.javascript.psi.types.JSTypeSubstitutor;
import com.intellij.lang.typescript.psi.impl.TypeScriptModuleTextReference;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.PsiReference;
import com.intellij.psi.impl.source.PsiFileImpl;
import com.intellij.psi.search.FileTypeIndex;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.stubs.IStubElementType;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubTree;
import com.intellij.psi.stubs.StubTreeBuilder;
import com.intellij.psi.stubs.StubUpdatingIndex;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.IStubFileElementType;
import com.intellij.util.PairConsumer;
import com.intellij.util.Processor;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.indexing.FileBasedIndex;

import gnu.trove.THashSet;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class JSReferenceCompletionContributor extends CompletionContributor {

  @Override
  public void fillCompletionVariants(@NotNull final CompletionParameters parameters, @NotNull final CompletionResultSet result) {
    // The consumer runs for each reference found at the completion position. References matching
    // none of the branches add nothing. The module check comes first, so a reference that is also
    // a JSTextReference still goes to module completion.
    LegacyCompletionContributor.processReferences(parameters, result, new PairConsumer<PsiReference, CompletionResultSet>() {
      @Override
      public void consume(final PsiReference reference, final CompletionResultSet set) {
        if (reference instanceof TypeScriptModuleTextReference) {
          addTypeScriptModules((TypeScriptModuleTextReference)reference, set);
        }
        else if (reference instanceof JSTextReference) {
          set.addAllElements(JSTextReferenceCompletion.addVariants((JSTextReference)reference));
        }
        else if (reference instanceof JSDocParamReference) {
          set.addAllElements(JSDocParamReferenceCompletion.getVariants((JSDocParamReference)reference));
        }
        else if (reference instanceof JSPropertyNameReference) {
          set.addAllElements(getPropertyNameReferenceVariants((JSPropertyNameReference)reference));
        }
      }
    });
  }


  /**
   * Offers one lookup item per distinct module name at priority 7. Modules with empty or null
   * names are skipped, and when names collide the first module in the collection wins.
   */
  private static void addTypeScriptModules(final TypeScriptModuleTextReference moduleTextReference, final CompletionResultSet set) {
    final Collection<TypeScriptModule> modules = TypeScriptUtil.getAllExternalModules(moduleTextReference.getProject(), moduleTextReference.getElement());
    final Set<String> moduleNames = ContainerUtil.newHashSet();

    for (JSElement module : modules) {
      String name = module.getName();
      if (StringUtil.isEmpty(name)) continue;
      // Unquoting comes before the duplicate check, so a module named "lib" in quotes and one
      // named lib without quotes collapse into a single entry.
      name = StringUtil.unquoteString(name);
      // Set.add returns false for a name already seen, so any later module with that name is
      // dropped.
      if(!moduleNames.add(name)) continue;
      final LookupElement item = JSLookupUtilImpl.createPrioritizedLookupItem(module, name, 7, false, false);
      if (item == null) continue;
      set.addElement(item);
    }
  }

  /**
   * A Strict-mode processor bound to the property and its file collects symbols from the full
   * index pass, with the symbol index included, and the results become lookup elements.
   */
  public static Iterable<? extends LookupElement> getPropertyNameReferenceVariants(@NotNull final JSPropertyNameReference reference) {
    final JSProperty property = reference.getElement();
    VariantsProcessor processor = new VariantsProcessor(null, property.getContainingFile(), property, BaseJSSymbolProcessor.MatchMode.Strict);
    processIndexedSymbols(reference.getElement(), processor);
    return processor.getResultsAsElements();
  }

  /**
   * Passes false for skipSymbolIndex, so the stub-tree scan of every file always runs here.
   */
  public static void processIndexedSymbols(PsiElement referenceElement, JSCompletionProcessor processor) {
    processIndexedSymbols(referenceElement, processor, false);
  }

  public static void processIndexedSymbols(PsiElement referenceElement,
                                           JSCompletionProcessor processor,
                                           final boolean skipSymbolIndex) {
    final Project project = referenceElement.getProject();
    PsiFile file = referenceElement.getContainingFile();
    // The resolve scope of the reference's file limits both the stub scan and the implicit-index
    // lookup.
    final GlobalSearchScope scope = JSResolveUtil.getResolveScope(file);
    if (!skipSymbolIndex) {
      processAllIndexedSymbols(processor, project, scope);
    }

    // ActionScript returns once the stub scan is done, so implicit elements and injected-context
    // elements are never added for it. With skipSymbolIndex true as well, nothing is added at all.
    if (DialectDetector.isActionScript(referenceElement)) return;

    processImplicitElements(processor, project, scope);
    processElementsInInjectedContext(processor, file);
  }

  /**
   * Every element the injected-context traversal reports goes to the processor. Returning true
   * keeps the traversal going.
   */
  public static void processElementsInInjectedContext(final JSCompletionProcessor processor, PsiFile file) {
    JSResolveUtil.tryProcessAllElementsInInjectedContext(file, new Processor<JSPsiElementBase>() {
      @Override
      public boolean process(JSPsiElementBase jsPsiElementBase) {
        processor.doAdd(jsPsiElementBase);
        return true;
      }
    });
  }

  /**
   * For each key in the implicit-elements index, every stored proxy in scope becomes an
   * offset-based implicit element tied to its PSI file and is added to the processor.
   */
  public static void processImplicitElements(final JSCompletionProcessor processor, final Project project, final GlobalSearchScope scope) {
    final PsiManager psiManager = PsiManager.getInstance(project);
    final FileBasedIndex.ValueProcessor<Collection<JSImplicitElementsIndex.JSElementProxy>> implicitElementsProcessor =
      new FileBasedIndex.ValueProcessor<Collection<JSImplicitElementsIndex.JSElementProxy>>() {
      @Override
      public boolean process(VirtualFile file, Collection<JSImplicitElementsIndex.JSElementProxy> value) {
        final PsiFile psiFile = psiManager.findFile(file);
        // A virtual file with no PSI counterpart is skipped, and its proxies with it. The
        // processor still returns true so the other files are visited.
        if (psiFile != null) {
          for (JSImplicitElementsIndex.JSElementProxy proxy : value) {
            processor.doAdd(new JSOffsetBasedImplicitElement(proxy.getBuilder(), proxy.getOffset(), psiFile));
          }
        }
        return true;
      }
    };
    // Keys are read across the whole project; the scope filter is applied per key in
    // processValues, which gets no extra file filter (null).
    Collection<String> implicitKeys = FileBasedIndex.getInstance().getAllKeys(JSImplicitElementsIndex.INDEX_ID, project);
    for (String key : implicitKeys) {
      FileBasedIndex.getInstance().processValues(JSImplicitElementsIndex.INDEX_ID,
                                                 key, null, implicitElementsProcessor, scope);
    }
  }

  /**
   * Adds the members of each namespace named in the processor's context levels. The global
   * namespace is appended when the processor is in a global context and no level already stands
   * for it.
   */
  public static void processCompeteMatchedElements(@NotNull final PsiElement referenceElement,
                                                   @NotNull final VariantsProcessor processor) {
    final PsiFile file = referenceElement.getContainingFile();
    final GlobalSearchScope scope = JSResolveUtil.getResolveScope(file);

    final BaseJSSymbolProcessor.TypeInfo typeInfo = processor.getTypeInfo();

    // A level whose namespace has a null qualified name counts as the global one, matching the ""
    // it maps to in the loop below.
    boolean globalAdded = false;
    for (BaseJSSymbolProcessor.TypeInfo.ContextLevel level : typeInfo.myContextLevels) {
      globalAdded |= level.myNamespace.getQualifiedName() == null;
    }

    List<BaseJSSymbolProcessor.TypeInfo.ContextLevel> contextLevels = typeInfo.myContextLevels;

    if (!globalAdded && processor.isGlobalContext()) {
      // The list is copied before the synthetic level is appended, so typeInfo.myContextLevels
      // itself is left unchanged.
      contextLevels = ContainerUtil.newArrayList(contextLevels);

      // The synthetic global namespace has an empty qualified name and unknown context, and it is
      // added at level 0.
      final JSNamespaceImpl namespace = new JSNamespaceImpl(JSQualifiedNameImpl.create("", null), JSContext.UNKNOWN, true);
      contextLevels.add(new BaseJSSymbolProcessor.TypeInfo.ContextLevel(namespace,0));
    }

    final Set<String> visitedNamespaces = new THashSet<String>();
    for (BaseJSSymbolProcessor.TypeInfo.ContextLevel level : contextLevels) {
      JSQualifiedName name = level.myNamespace.getQualifiedName();
      String namespace = name != null ? name.getQualifiedName():"";

      // Each namespace string is processed only once, with the generic arguments of its first
      // level. For example, levels "a.b", "a.b", "" query "a.b" and "" once each; a null name and
      // "" both map to "" and so count as one.
      if (!visitedNamespaces.add(namespace)) continue;

      final Collection<JSPsiElementBase> namespaceMembers = JSClassResolver.getInstance().findNamespaceMembers(namespace, scope);
      for (final JSPsiElementBase element: namespaceMembers) {
        if (!processor.acceptsFile(element.getContainingFile())) continue;
        // The substitutor comes from the namespace's user data and is null when none was attached.
        processor.doAdd(element, (JSTypeSubstitutor)level.myNamespace.getUserData(JSNamespace.GENERIC_ARGUMENTS_KEY));
      }
    }
  }

  /**
   * The file filters run in order: the file type used by JS completion, scope, acceptability, stub
   * capability, PSI existence, and whether the processor accepts the file. Each stubbed root of
   * the view provider is then processed, so a multi-root file can add symbols from several trees.
   */
  public static void processAllIndexedSymbols(@NotNull final JSCompletionProcessor processor, @NotNull final Project project, @NotNull final GlobalSearchScope scope) {
    final PsiManager psiManager = PsiManager.getInstance(project);
    // One visitor is reused for every file that lacks a stub tree. It keeps only the processor, so
    // nothing carries over between files.
    final MyJSRecursiveWalkingElementVisitor visitor = new MyJSRecursiveWalkingElementVisitor(processor);

    for (FileType fileType: JavaScriptIndex.getFileTypesForJSCompletion()) {
      for (VirtualFile vFile: FileTypeIndex.getFiles(fileType, scope)) {
        if (!JavaScriptIndex.isAcceptableFile(vFile)) continue;
        if (!StubUpdatingIndex.canHaveStub(vFile)) continue;
        PsiFile psi = psiManager.findFile(vFile);
        if (psi == null) continue;
        if (!processor.acceptsFile(psi)) continue;
        final List<Pair<IStubFileElementType, PsiFile>> stubbedRoots = StubTreeBuilder.getStubbedRoots(psi.getViewProvider());

        for(Pair root: stubbedRoots) {
          final PsiFile psiRoot = (PsiFile)root.second;

          final StubTree tree = ((PsiFileImpl)psiRoot).getStubTree();
          if (tree != null) {
            // The flat stub list covers every stub in the tree without recursion, and only JS stub
            // types are passed on to processElement.
            for (StubElement<?> stubElement : tree.getPlainList()) {
              final IStubElementType type = stubElement.getStubType();
              PsiElement psiElement = stubElement.getPsi();
              if (type instanceof JSStubElementType) {
                processElement(processor, (JSElement)psiElement, (JSStubElementType)type);
              }
            }
          } else {
            // no stub tree available: walk the PSI instead
            psiRoot.accept(visitor);
          }
        }
      }
    }
  }

  /**
   * Fallback walker for roots without a stub tree. It applies the same processElement filter, but
   * only to nodes whose JS stub type reports it would create a stub, to match what the stub path
   * would see.
   */
  private static class MyJSRecursiveWalkingElementVisitor extends JSRecursiveWalkingElementVisitor {
    private final JSCompletionProcessor myProcessor;

    public MyJSRecursiveWalkingElementVisitor(final JSCompletionProcessor processor) {
      myProcessor = processor;
    }

    @Override
    public void visitElement(PsiElement element) {
      ASTNode node = element.getNode();
      final IElementType type = node != null ? node.getElementType():null;
      if (type instanceof JSStubElementType && ((JSStubElementType)type).shouldCreateStub(node)) {
        processElement(myProcessor, (JSElement)element, (JSStubElementType)type);
      }
      // The super call keeps the recursion going into children; without it only the root element
      // would be checked.
      super.visitElement(element);
    }
  }

  /**
   * Function expressions are skipped entirely, including any implicit elements they carry. Named
   * JSPsiElementBase elements are added when their stub type wants them indexed as symbols.
   */
  private static <PsiT extends JSElement> void processElement(final JSCompletionProcessor completionProcessor,
                                                              final PsiT element,
                                                              JSStubElementType<?, PsiT> type) {
    // Function expressions are not completed
    if ((element instanceof JSFunctionExpression)) return;

    // Elements with a null or empty name are never added, even when the type would index them.
    if (element instanceof JSPsiElementBase && !StringUtil.isEmpty(element.getName()) && type.shouldIndexSymbol(element)) {
      completionProcessor.doAdd((JSPsiElementBase)element);
    }

    if (element instanceof JSImplicitElementProvider) {
      final JSElementIndexingData data = ((JSImplicitElementProvider)element).getIndexingData();
      // Null indexing data or a null implicit-element collection means nothing more is added for
      // this element.
      final Collection<JSImplicitElement> implicitElements = data == null ? null : data.getImplicitElements();
      if (implicitElements != null) {
        for (JSImplicitElement implicitElement : implicitElements) {
          // Only implicit elements for which indexImplicitElement returns false with a null sink
          // are added here; the rest are left out of this pass.
          if (!JSElementIndexingDataImpl.indexImplicitElement(implicitElement, null)) {
            completionProcessor.doAdd(implicitElement);
          }
        }
      }
    }
  }
}
