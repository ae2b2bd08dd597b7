/*
 * Finds where AMD-style JavaScript modules are resolved from, and recognizes the define or require
 * call whose callback encloses a PSI element. getBaseDirectories gathers candidate base
 * directories from three sources: indexed data-main entries, base URL entries and nearby
 * bower_components folders. It uses compareClosenessesToContext so that sources nearer the context
 * file replace farther ones. correctPathWithAliases turns indexed path-alias entries into a path
 * prefix for an element's file. findWrappingDefineOrRequireCallback walks up through enclosing
 * function expressions, validating each call's arguments with AmdLoaderCallParametersChecker, and
 * getCachedWrappingAmdDefinition caches its result per element as smart pointers, recomputed when
 * the containing file changes.
 */
package com.intellij.lang.javascript.frameworks.amd;

import com.intellij.ide.highlighter.HtmlFileType;
import com.intellij.lang.javascript.index.JSCustomSingleEntriesIndex;
import com.intellij.lang.javascript.psi.JSArgumentList;
import com.intellij.lang.javascript.psi.JSArrayLiteralExpression;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSFunctionExpression;
import com.intellij.lang.javascript.psi.JSImplicitElementProvider;
import com.intellij.lang.javascript.psi.JSLiteralExpression;
import com.intellij.lang.javascript.psi.JSParameter;
import com.intellij.lang.javascript.psi.JSQualifiedName;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.ecmal4.JSQualifiedNamedElement;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.psi.stubs.JSElementIndexingData;
import com.intellij.lang.javascript.psi.stubs.JSImplicitElement;
import com.intellij.openapi.roots.FileIndexFacade;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.Getter;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VfsUtil;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.SmartPointerManager;
import com.intellij.psi.SmartPsiElementPointer;
import com.intellij.psi.impl.include.FileIncludeManager;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.stubs.StubIndex;
import com.intellij.psi.util.CachedValue;
import com.intellij.psi.util.CachedValueProvider;
import com.intellij.psi.util.CachedValuesManager;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.ObjectUtils;
import com.intellij.util.PathUtil;
import com.intellij.util.Processor;
import com.intellij.util.indexing.FileBasedIndex;

import gnu.trove.THashMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Holds only static helpers and nested types, with no mutable static state beyond the cache key.
 */
public class JSAmdUtil {

  /**
   * Index keys and entry names; the data-main values are script paths relative to the indexed
   * file's directory, while base URL and alias values are carried in an implicit element's type
   * string.
   */
  public static final String REQUIRE_DATA_MAIN_KEY = "js.require.data.main";
  public static final String REQUIRE_BASE_URL_KEY = "jsRequireBaseUrl";
  public static final String REQUIRE_PATH_ALIASES = "jsRequirePathAliases";

  /**
   * Cache key under which getCachedWrappingAmdDefinition stores its pointer-based result on each
   * element.
   */
  private static final Key<CachedValue<AmdLoaderCallOnPointers>> IS_INSIDE_AMD_DEFINE = Key.create("Javascript.Modules.Amd.Inside.Define");

  @NotNull
  public static Collection<PsiDirectory> getBaseDirectories(@NotNull final PsiElement context) {
    // Uses the original file so that a call made from a completion copy still reads the real
    // file's location and resolve scope.
    PsiFile psiFile = context.getContainingFile().getOriginalFile();

    final Collection<PsiDirectory> results = new ArrayList<PsiDirectory>();

    final VirtualFile contextVirtualFile = psiFile.getVirtualFile();
    PsiManager manager = psiFile.getManager();
    GlobalSearchScope scope = JSResolveUtil.getResolveScope(psiFile);
    // A file without a VirtualFile yields an empty list before any index is read.
    if (contextVirtualFile == null) return Collections.emptyList();

    // Ref holders let the anonymous processors update these values; closestHtmlFileDir is shared
    // by both index passes, so base URL entries compete with the data-main entries found first.
    final Ref<ArrayList<PsiDirectory>> candidateBasePaths = Ref.create(new ArrayList<PsiDirectory>());
    final Ref<VirtualFile> closestHtmlFileDir = Ref.create(null);

    final PsiManager psiManager = manager;

    // Example: context /p/src/a.js, entries "js/main" in /p/index.html and another in /q/x.html;
    // /p wins as the deeper common ancestor, "js/main" becomes "js/main.js" resolved under /p, and
    // /p/js is added.
    FileBasedIndex.getInstance().processValues(JSCustomSingleEntriesIndex.INDEX_ID, REQUIRE_DATA_MAIN_KEY, null, new FileBasedIndex.ValueProcessor<String>() {
      @Override
      public boolean process(VirtualFile file, String value) {
        boolean search = true;
        boolean overwriteIfFound = false;
        VirtualFile closest = closestHtmlFileDir.get();
        if (closest != null) {
          // Negative means this file is closer than the current best, so earlier candidates are
          // dropped once it resolves; positive skips it; zero keeps both.
          int compare = compareClosenessesToContext(file, closest, contextVirtualFile);
          if (compare < 0) overwriteIfFound = true;
          else if (compare > 0) search = false;
        }
        if (search) {
          // Entries may omit the extension; the base directory taken is the folder holding the
          // script, not the script itself.
          if (!value.endsWith(".js")) value = value + ".js";
          VirtualFile path = file.getParent().findFileByRelativePath(value);
          if (path != null) {
            PsiDirectory directory = psiManager.findDirectory(path.getParent());
            if (directory != null) {
              // Stores the indexed file itself, and only when its path resolved, so unresolved
              // entries never affect later comparisons.
              closestHtmlFileDir.set(file);
              if (overwriteIfFound) candidateBasePaths.get().clear();
              candidateBasePaths.get().add(directory);
            }
          }
        }
        // Returning true keeps the scan going over every entry in scope.
        return true;
      }
    }, scope);

    // Keyed by file, so when one file has several base URL entries only the last one put survives.
    final Map<VirtualFile, String> baseUrls = new THashMap<VirtualFile, String>();
    StubIndex.getInstance().processElements(JSAmdBaseUrlIndex.KEY, REQUIRE_BASE_URL_KEY, context.getProject(), scope,
                                            JSImplicitElementProvider.class, new Processor<JSImplicitElementProvider>() {
          @Override
          public boolean process(JSImplicitElementProvider provider) {
            final JSElementIndexingData data = provider.getIndexingData();
            final Collection<JSImplicitElement> elements = data != null ? data.getImplicitElements() : null;

            if (elements != null) {
              for (JSImplicitElement element : elements) {
                // Only implicit elements with this name and user string "abu" count as base URL
                // entries.
                if (REQUIRE_BASE_URL_KEY.equals(element.getName()) && "abu".equals(element.getUserString())) {
                  baseUrls.put(provider.getContainingFile().getVirtualFile(), element.getTypeString());
                }
              }
            }
            return true;
          }
        });


    // Applies the same closeness rule against whatever the first pass left as closest, so a nearer
    // base URL replaces data-main results.
    for (Map.Entry<VirtualFile, String> entry : baseUrls.entrySet()) {
      VirtualFile file = entry.getKey();
      String value = entry.getValue();

      boolean overwriteIfFound = false;
      VirtualFile closest = closestHtmlFileDir.get();
      if (closest != null) {
        int compare = compareClosenessesToContext(file, closest, contextVirtualFile);
        if (compare < 0) overwriteIfFound = true;
        else if (compare > 0) continue;
      }


      // The base URL is resolved relative to the directory of each HTML file that includes the
      // script, not relative to the script itself.
      VirtualFile[] includingFiles = FileIncludeManager.getManager(context.getProject()).getIncludingFiles(file, false);
      for (VirtualFile includingFile : includingFiles) {
        if (includingFile.getFileType() == HtmlFileType.INSTANCE) {
          VirtualFile baseDir = includingFile.getParent().findFileByRelativePath(value);
          if (baseDir != null) {
            PsiDirectory directory = psiManager.findDirectory(baseDir);
            if (directory != null) {
              // Unlike the first pass, the reference stored here is the resolved base directory
              // rather than the indexed file.
              closestHtmlFileDir.set(baseDir);
              if (overwriteIfFound) {
                candidateBasePaths.get().clear();
                // Reset after the first clear so that further including HTML files of the same
                // entry add candidates instead of wiping them.
                overwriteIfFound = false;
              }
              candidateBasePaths.get().add(directory);
            }
          }
        }
      }
    }
    // Index-derived candidates come first; a bower component directory, if any, is appended after
    // them.
    results.addAll(candidateBasePaths.get());

    String componentName;

    // Only a quoted string literal whose unquoted text is a valid file name is looked up as a
    // bower component; componentName is assigned inside the condition.
    if (context instanceof JSLiteralExpression && ((JSLiteralExpression)context).isQuotedLiteral() &&
        PathUtil.isValidFileName(componentName = StringUtil.unquoteString(context.getText()))
      ) {
      VirtualFile parentDir = contextVirtualFile.getParent();
      FileIndexFacade facade = FileIndexFacade.getInstance(psiFile.getProject());

      // Walks up from the file's directory while it stays in project content; the first
      // bower_components/<name> that maps to a PsiDirectory wins and ends the walk, so nearer
      // folders shadow outer ones.
      while (parentDir != null && facade.isInContent(parentDir)) {
        VirtualFile dir = parentDir.findChild("bower_components");

        if (dir != null) {
          dir = dir.findChild(componentName);
          if (dir != null) {
            PsiDirectory bowerDirectory = manager.findDirectory(dir);
            if (bowerDirectory != null) {
              results.add(bowerDirectory);
              break;
            }
          }
        }

        parentDir = parentDir.getParent();
      }
    }

    return results;
  }

  // Negative if dir1 shares a deeper common ancestor with context than dir2, positive if dir2 does.
  static int compareClosenessesToContext(@NotNull VirtualFile dir1,
                                          @NotNull VirtualFile dir2,
                                          @NotNull VirtualFile context) {
    // Example: context /a/b/c.js, dir1 /a/b/x.html, dir2 /a/y.html give ancestors /a/b and /a; /a
    // is a strict ancestor of /a/b, so the result is -1, and a null ancestor always ranks as
    // farthest.
    VirtualFile ancestor1 = VfsUtilCore.getCommonAncestor(dir1, context);
    VirtualFile ancestor2 = VfsUtilCore.getCommonAncestor(dir2, context);

    return ancestor1 == null ? ancestor2 == null ? 0 : 1 : ancestor2 == null ? -1
                                                                              : VfsUtilCore.isAncestor(ancestor1, ancestor2, true) ?
                                                                                1 : VfsUtilCore.isAncestor(ancestor2, ancestor1,
                                                                                                           true) ? -1 : 0;
  }

  /**
   * Returns the alias value from the element's own file, else the shortest alias derived from an
   * entry in an ancestor directory, else null (also null when the file has no VirtualFile).
   */
  public static String correctPathWithAliases(@NotNull PsiElement element) {
    VirtualFile containingFile = element.getContainingFile().getOriginalFile().getVirtualFile();
    if (containingFile == null) return null;
    GlobalSearchScope scope = JSResolveUtil.getResolveScope(element);

    // One-element array so the anonymous processor can hand the exact alias back.
    final String[] exactAlias = {null};
    final Set<String> relativeVariants = new HashSet<String>();

    StubIndex.getInstance().processElements(JSAmdRequirePathIndex.KEY, REQUIRE_PATH_ALIASES, element.getProject(), scope,
                                            JSImplicitElementProvider.class, new Processor<JSImplicitElementProvider>() {
          @Override
          public boolean process(JSImplicitElementProvider provider) {
            final JSElementIndexingData data = provider.getIndexingData();
            final Collection<JSImplicitElement> elements = data != null ? data.getImplicitElements() : null;

            if (elements != null) {
              VirtualFile file = provider.getContainingFile().getVirtualFile();
              for (final JSImplicitElement element : elements) {
                // Only implicit elements with this name and user string "arp" count as alias
                // entries.
                if (REQUIRE_PATH_ALIASES.equals(element.getName()) && "arp".equals(element.getUserString())) {
                  String value = element.getTypeString();
                  if (containingFile.equals(file)) {
                    exactAlias[0] = value;
                    // An entry in the element's own file wins outright; returning false stops the
                    // whole index scan.
                    return false;
                  }
                  else {
                    // Path of the element's directory below the entry file's directory, null when
                    // that directory is not below it; e.g. alias "lib" in /p/config.js and element
                    // in /p/src/a gives "lib/src/a".
                    String relative = VfsUtil.getRelativePath(containingFile.getParent(), file.getParent(), '/');
                    if (relative != null) {
                      if (".".equals(relative) || "/".equals(relative) || relative.isEmpty()) {
                        relativeVariants.add(value);
                      }
                      else {
                        relativeVariants.add(value + "/" + relative);
                      }
                    }
                    // Only the first matching element of a provider is used; the processor then
                    // moves on to the next provider.
                    return true;
                  }
                }
              }
            }

            return true;
          }
        });

    if (exactAlias[0] != null) {
      return exactAlias[0];
    }
    else if (!relativeVariants.isEmpty()) {
      // Shortest variant by segment count wins, e.g. "lib" over "lib/src/a"; between equal counts
      // the pick follows the set's iteration order, because the sort is stable.
      String variant = relativeVariants.iterator().next();
      if (relativeVariants.size() > 1) {
        ArrayList<String> list = new ArrayList<String>(relativeVariants);
        Collections.sort(list, new Comparator<String>() {
          @Override
          public int compare(String o1, String o2) {
            return new Integer(o1.split("/").length).compareTo(o2.split("/").length);
          }
        });
        variant = list.get(0);
      }

      return variant;
    } else {
      return null;
    }
  }

  /**
   * @return {from module return/from module define, moduleName}
   */
  @NotNull
  public static Pair<Boolean, String> isFromAmdModuleReturn(@NotNull PsiElement element) {
    // Elements that are not JSQualifiedNamedElement report false; every later return reports true
    // and differs only in the module name.
    if (!(element instanceof JSQualifiedNamedElement)) return Pair.create(false, null);

    JSCallExpression parentDefine =
      (JSCallExpression)PsiTreeUtil.findFirstParent(element, new Condition<PsiElement>() {
        @Override
        public boolean value(PsiElement element) {
          // The nearest ancestor, the element itself included, that is a define call.
          return element instanceof JSCallExpression && ((JSCallExpression)element).isDefineCall();
        }
      });

    JSQualifiedName namespace = ((JSQualifiedNamedElement)element).getNamespace();

    if (parentDefine != null && namespace != null) {
      String name = namespace.getName();
      // The namespace name may be quoted, so it is unquoted before comparing.
      name = StringUtil.unquoteString(name);

      // An element qualified by exports gets no module name.
      if ("exports".equals(name)) return Pair.create(true, null);

      String moduleNamespace = JSAmdPsiUtil.getNamespaceFromExplicitModuleName(parentDefine);

      // The module name is returned only when the namespace matches the one derived from the
      // define call's explicit module name.
      if (name.equals(moduleNamespace)) return Pair.create(true, JSAmdPsiUtil.getExplicitModuleName(parentDefine));
    }

    return Pair.create(true, null);
  }

  @Nullable
  public static AmdLoaderCall findWrappingDefineOrRequireCallback(@NotNull final PsiElement element, final boolean onlyDefine) {
    // Nearest enclosing function expression, the element itself included.
    final PsiElement possibleCallback = PsiTreeUtil.findFirstParent(element, new Condition<PsiElement>() {
      @Override
      public boolean value(PsiElement element) {
        if (element instanceof JSFunctionExpression) return true;
        return false;
      }
    });

    if (possibleCallback == null) return null;

    final PsiElement parent = possibleCallback.getParent();

    final Getter<AmdLoaderCall> goUp = new Getter<AmdLoaderCall>() {
      @Override
      public AmdLoaderCall get() {
        // Reaching the file level or a parentless node ends the search with null.
        if (parent instanceof PsiFile || parent == null) {
          return null;
        }
        else {
          // findFirstParent tests the element itself first, so when the element is the function
          // the search restarts from its parent; restarting from the element would find it again
          // and never end. Outer levels are searched with the same onlyDefine.
          return findWrappingDefineOrRequireCallback(possibleCallback == element ? parent : possibleCallback, onlyDefine);
        }
      }
    };

    // The function must be a direct argument of a call, else the search moves outward; a function
    // nested inside an object literal argument is not a callback.
    JSArgumentList argumentList = ObjectUtils.tryCast(parent, JSArgumentList.class);
    if (argumentList == null) return goUp.get();

    final JSExpression[] arguments = ((JSArgumentList)parent).getArguments();
    AmdLoaderCallParametersChecker checker = new AmdLoaderCallParametersChecker(arguments);

    // Argument lists of an unsupported shape send the search outward rather than failing.
    if (!checker.isCorrect()) return goUp.get();

    JSCallExpression possibleCall = ObjectUtils.tryCast(parent.getParent(), JSCallExpression.class);
    if (possibleCall != null) {
      JSReferenceExpression methodExpression =
        ObjectUtils.tryCast(possibleCall.getMethodExpression(), JSReferenceExpression.class);

      if (methodExpression != null) {
        // Qualified calls such as x.define(...) are rejected; only bare define or require names
        // match.
        if (methodExpression.getQualifier() == null) {
          boolean isDefine = "define".equals(methodExpression.getReferenceName());

          if (isDefine || !onlyDefine && "require".equals(methodExpression.getReferenceName())) {
            // A define qualifies for every accepted shape; a require only with a dependency array
            // and no sugared parameter, so require([...], fn) qualifies while require(fn) and
            // require('id', fn) do not.
            if (isDefine || checker.getArray() != null && checker.getRequireParameter() == null) {
              return new AmdLoaderCall(possibleCall, checker.getCallbackExpression(), isDefine, checker.getArray(),
                                       checker.getRequireParameter());
            }
          }
        }
      }
    }

    return goUp.get();
  }

  /**
   * Always searches with onlyDefine false, so require callbacks are cached too; a null result is
   * cached as well, and the value is recomputed after any change to the containing file.
   */
  public static AmdLoaderCallOnPointers getCachedWrappingAmdDefinition(@NotNull final PsiElement element) {
    CachedValueProvider<AmdLoaderCallOnPointers> provider = new CachedValueProvider<AmdLoaderCallOnPointers>() {
      @Nullable
      @Override
      public Result<AmdLoaderCallOnPointers> compute() {
        AmdLoaderCall call = findWrappingDefineOrRequireCallback(element, false);
        // Pointers are stored rather than PSI so the cached value can outlive a reparse; callers
        // get live elements through toCall.
        return new Result<AmdLoaderCallOnPointers>(call == null ? null : call.wrapInPointers(), element.getContainingFile());
      }
    };

    return CachedValuesManager.getManager(element.getProject()).getCachedValue(element, IS_INSIDE_AMD_DEFINE, provider, false);
  }

  /**
   * Lets a cached result rebuild an AmdLoaderCall on demand from smart pointers.
   */
  public interface AmdLoaderCallOnPointers {
    AmdLoaderCall toCall();
  }

  /**
   * Describes one recognized define or require call: the call, its callback, whether it defines a
   * module, the optional dependency array and the optional sugared require parameter.
   */
  public static class AmdLoaderCall {
    private final JSCallExpression myCallExpression;
    private final JSFunctionExpression myCallBackExpression;
    private final boolean myDefinesModule;
    @Nullable
    private final JSArrayLiteralExpression myModulesArray;
    @Nullable
    private final JSParameter myRequireSugaredParameter;

    public AmdLoaderCall(JSCallExpression expression,
                          JSFunctionExpression backExpression,
                          boolean definesModule,
                          @Nullable final JSArrayLiteralExpression modulesArray,
                          @Nullable final JSParameter requireSugaredParameter) {
      myCallExpression = expression;
      myCallBackExpression = backExpression;
      myDefinesModule = definesModule;
      myModulesArray = modulesArray;
      myRequireSugaredParameter = requireSugaredParameter;
    }

    /**
     * After rebuilding from pointers either element may be null when it could not be restored.
     */
    public boolean isValid() {
      return myCallExpression != null && myCallBackExpression != null;
    }

    public JSCallExpression getCallExpression() {
      return myCallExpression;
    }

    public JSFunctionExpression getCallBackExpression() {
      return myCallBackExpression;
    }

    public boolean isDefinesModule() {
      return myDefinesModule;
    }

    @Nullable
    public JSArrayLiteralExpression getModulesArray() {
      return myModulesArray;
    }

    public JSParameter getRequireSugaredParameter() {
      return myRequireSugaredParameter;
    }

    public AmdLoaderCallOnPointers wrapInPointers() {
      // Needs a non-null call expression for the project; optional parts get no pointer when
      // absent.
      final SmartPointerManager instance = SmartPointerManager.getInstance(myCallExpression.getProject());
      return new PointerVersion(instance.createSmartPsiElementPointer(myCallExpression),
                                instance.createSmartPsiElementPointer(myCallBackExpression),
                                myDefinesModule,
                                myModulesArray == null ? null : instance.createSmartPsiElementPointer(myModulesArray),
                                myRequireSugaredParameter == null ? null : instance.createSmartPsiElementPointer(myRequireSugaredParameter)
      );
    }

    private static class PointerVersion implements AmdLoaderCallOnPointers {
      @NotNull
      private final SmartPsiElementPointer<JSCallExpression> myCallPointer;
      @NotNull
      private final SmartPsiElementPointer<JSFunctionExpression> myCallbackPointer;
      private final boolean myDefinesModule;
      @Nullable
      private final SmartPsiElementPointer<JSArrayLiteralExpression> myArrayPointer;
      @Nullable
      private final SmartPsiElementPointer<JSParameter> myRequireSugaredPointer;

      private PointerVersion(@NotNull SmartPsiElementPointer<JSCallExpression> pointer,
                             @NotNull SmartPsiElementPointer<JSFunctionExpression> callbackPointer,
                             boolean module,
                             @Nullable SmartPsiElementPointer<JSArrayLiteralExpression> arrayPointer,
                             @Nullable SmartPsiElementPointer<JSParameter> sugaredPointer) {
        myCallPointer = pointer;
        myCallbackPointer = callbackPointer;
        myDefinesModule = module;
        myArrayPointer = arrayPointer;
        myRequireSugaredPointer = sugaredPointer;
      }

      @Override
      public AmdLoaderCall toCall() {
        // Each call builds a new AmdLoaderCall; elements whose pointers no longer resolve come
        // back null, so callers should check isValid.
        return new AmdLoaderCall(myCallPointer.getElement(), myCallbackPointer.getElement(), myDefinesModule,
                                 myArrayPointer == null ? null : myArrayPointer.getElement(),
                                 myRequireSugaredPointer == null ? null : myRequireSugaredPointer.getElement());
      }
    }
  }

  /**
   * Validates the argument shapes (fn), (id, fn), (array, fn) and (id, array, fn), where id is a
   * quoted literal, and records the pieces found; any other count leaves it incorrect.
   */
  private static class AmdLoaderCallParametersChecker {
    private boolean myIsCorrect;

    private JSArrayLiteralExpression myArray;
    private JSParameter myRequireParameter;
    private JSFunctionExpression myCallbackExpression;

    public AmdLoaderCallParametersChecker(JSExpression[] arguments) {
      final Processor<JSExpression> callBackChecker = new Processor<JSExpression>() {
        @Override
        public boolean process(JSExpression expression) {
          // Records the callback, or null on failure, and takes its first parameter as the
          // possible sugared require parameter.
          myCallbackExpression = ObjectUtils.tryCast(expression, JSFunctionExpression.class);
          if (myCallbackExpression == null) return false;
          JSParameter[] parameters = myCallbackExpression.getParameterVariables();
          if (parameters.length > 0) {
            myRequireParameter = parameters[0];
          }
          return true;
        }
      };
      final Processor<JSExpression> moduleIdProcessor = new Processor<JSExpression>() {
        @Override
        public boolean process(JSExpression expression) {
          JSLiteralExpression moduleId = ObjectUtils.tryCast(expression, JSLiteralExpression.class);
          if (moduleId == null) return false;
          // Only a quoted literal counts as a module id; other literal kinds are rejected.
          return moduleId.isQuotedLiteral();
        }
      };
      final Processor<JSExpression> modulesArrayProcessor = new Processor<JSExpression>() {
        @Override
        public boolean process(JSExpression expression) {
          myArray = ObjectUtils.tryCast(expression, JSArrayLiteralExpression.class);
          // Relies on myCallbackExpression being set, which holds because the constructor always
          // checks the callback before the array.
          return myArray != null && checkNumberOfParameters();
        }

        private boolean checkNumberOfParameters() {
          // Passes when the callback has no attribute list or the array has at least as many
          // entries as that list has attributes.
          return myCallbackExpression.getAttributeList() == null ||
                 myArray.getExpressions().length >= myCallbackExpression.getAttributeList().getAttributes().length;
        }
      };

      if (arguments.length == 1) {
        callBackChecker.process(arguments[0]);
        myIsCorrect = myCallbackExpression != null;
      }
      else if (arguments.length == 2) {
        if (!callBackChecker.process(arguments[1])) return;
        if (arguments[0] instanceof JSLiteralExpression) {
          // An unquoted literal id leaves the shape incorrect.
          if (moduleIdProcessor.process(arguments[0])) myIsCorrect = true;
        } else if (arguments[0] instanceof JSArrayLiteralExpression) {
          // With a dependency array the callback parameter is not a sugared require parameter, so
          // it is cleared.
          myRequireParameter = null;
          myIsCorrect = modulesArrayProcessor.process(arguments[0]);
        }
      }
      else if (arguments.length == 3) {
        // Checked last argument first so the callback is known before the array check needs it.
        if (!callBackChecker.process(arguments[2])) return;
        if (!modulesArrayProcessor.process(arguments[1])) return;
        if (!moduleIdProcessor.process(arguments[0])) return;
        myIsCorrect = myCallbackExpression != null;
        myRequireParameter = null;
      }
    }

    public boolean isCorrect() {
      return myIsCorrect;
    }

    public JSArrayLiteralExpression getArray() {
      return myArray;
    }

    public JSParameter getRequireParameter() {
      return myRequireParameter;
    }

    public JSFunctionExpression getCallbackExpression() {
      return myCallbackExpression;
    }
  }
}
