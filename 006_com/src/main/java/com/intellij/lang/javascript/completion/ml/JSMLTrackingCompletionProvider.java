/*
 * Wraps another completion provider so that, while it adds variants, code on the same thread can
 * tell which kind of JavaScript provider is running. addCompletions stores the wrapper's Kind in
 * the JS_PROVIDER thread-local, calls the delegate, and then clears the slot. Kind links each
 * known provider class to a constant, and ofProvider maps a provider instance back to its Kind.
 */
package com.intellij.lang.javascript.completion.ml;

import com.intellij.codeInsight.completion.CompletionParameters;
import com.intellij.codeInsight.completion.CompletionProvider;
import com.intellij.codeInsight.completion.CompletionResultSet;
import com.intellij.lang.ecmascript6.completion.ES6ClassMemberCompletionProvider;
import com.intellij.lang.ecmascript6.completion.ES6ImportExportDefaultCompletionProvider;
import com.intellij.lang.ecmascript6.completion.ES6ImportExportSpecifierCompletionProvider;
import com.intellij.lang.ecmascript6.completion.ES6PropertyCompletionProvider;
import com.intellij.lang.javascript.completion.JSAwaitCompletionProvider;
import com.intellij.lang.javascript.completion.JSDestructuringPropertyCompletionProvider;
import com.intellij.lang.javascript.completion.JSDocTagsCompletionProvider;
import com.intellij.lang.javascript.completion.JSKeywordsCompletionProvider;
import com.intellij.lang.javascript.completion.JSOptChainCompletionProvider;
import com.intellij.lang.javascript.completion.JSParameterCompletionProvider;
import com.intellij.lang.javascript.completion.JSQualifiedElementNameCompletionProvider;
import com.intellij.lang.javascript.completion.JSReferenceCompletionProvider;
import com.intellij.openapi.util.Key;
import com.intellij.util.ProcessingContext;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSMLTrackingCompletionProvider extends CompletionProvider<CompletionParameters> {
  public static final Key<JSMLTrackingCompletionProvider.Kind> JS_PROVIDER_KEY = Key.create("js.completion.provider.kind");
  /**
   * Holds the Kind of the provider now adding completions on this thread; it is set only while a
   * wrapped delegate call runs and is empty otherwise.
   */
  public static final ThreadLocal<JSMLTrackingCompletionProvider.Kind> JS_PROVIDER = new ThreadLocal<>();

  @NotNull
  private final Kind myKind;
  @NotNull
  private final CompletionProvider<? super CompletionParameters> myDelegate;

  public JSMLTrackingCompletionProvider(@NotNull Kind kind, @NotNull CompletionProvider<? super CompletionParameters> delegate) {
    myKind = kind;
    myDelegate = delegate;
  }

  @Override
  protected void addCompletions(@NotNull final CompletionParameters parameters,
                                @NotNull final ProcessingContext context,
                                @NotNull final CompletionResultSet result) {
    try {
      JS_PROVIDER.set(myKind);
      // The delegate runs through addCompletionVariants on the same thread, so anything it reaches
      // that reads JS_PROVIDER sees myKind.
      myDelegate.addCompletionVariants(parameters, context, result);
    }
    finally {
      // Clearing happens in finally, so the slot is emptied even if the delegate throws; otherwise
      // a later completion on a reused thread would see this kind.
      JS_PROVIDER.remove();
    }
  }

  /**
   * This map lives in the outer class because enum constants are built before the enum's own
   * static fields. A map declared inside Kind would still be null when its constructors run.
   */
  private static final Map<Class<? extends CompletionProvider<CompletionParameters>>, Kind> CLASS_TO_KIND = new HashMap<>();

  public enum Kind {
    IMPORT_EXPORT_SPECIFIER(ES6ImportExportSpecifierCompletionProvider.class),
    IMPORT_EXPORT_DEFAULT(ES6ImportExportDefaultCompletionProvider.class),
    CLASS_MEMBER(ES6ClassMemberCompletionProvider.class),
    PROPERTY(ES6PropertyCompletionProvider.class),
    PARAMETER(JSParameterCompletionProvider.class),
    DOC_TAGS(JSDocTagsCompletionProvider.class),
    KEYWORDS(JSKeywordsCompletionProvider.class),
    REFERENCE(JSReferenceCompletionProvider.class),
    AWAIT(JSAwaitCompletionProvider.class),
    OPT_CHAIN(JSOptChainCompletionProvider.class),
    QUALIFIED_ELEMENT_NAME(JSQualifiedElementNameCompletionProvider.class),
    DESTRUCTURING_PROPERTY(JSDestructuringPropertyCompletionProvider.class);

    Kind(@NotNull Class<? extends CompletionProvider<CompletionParameters>> providerClass) {
      // Each constant registers its provider class here as it is created. All twelve classes
      // differ, so no entry overwrites another.
      CLASS_TO_KIND.put(providerClass, this);
    }

    @Nullable
    public static Kind ofProvider(@NotNull CompletionProvider<CompletionParameters> provider) {
      // The lookup uses the exact runtime class, so a subclass of a listed provider, or any
      // unlisted provider, yields null.
      return CLASS_TO_KIND.get(provider.getClass());
    }
  }
}
