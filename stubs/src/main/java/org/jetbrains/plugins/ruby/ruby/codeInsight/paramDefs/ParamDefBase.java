// Stand-in for the host: the Ruby engine's base of a parameter definition (completion and checks of call arguments).
package org.jetbrains.plugins.ruby.ruby.codeInsight.paramDefs;

import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.codeInsight.lookup.LookupElementBuilder;
import com.intellij.util.Consumer;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.plugins.ruby.rails.inspections.paramdefs.InspectionResult;
import org.jetbrains.plugins.ruby.rails.model.RailsApp;

import javax.swing.Icon;

/**
 * railsApp asks the argument's project for its RailsApp service; createTypedLookupItem ignores the
 * context and item type, building a plain lookup element.
 */
public abstract class ParamDefBase {
  public abstract @Nullable InspectionResult inspectReference(@NotNull RubyCallArgumentContext context);

  public abstract void processAllVariants(@NotNull RubyCallArgumentContext context, @NotNull Consumer<? super LookupElement> consumer);

  protected static @Nullable RailsApp railsApp(@NotNull RubyCallArgumentContext context) {
    return RailsApp.fromPsiElement(context.getArgumentElement());
  }

  protected static @NotNull LookupElement createTypedLookupItem(@NotNull RubyCallArgumentContext context, @NotNull String name,
                                                                @Nullable String typeText, @NotNull LookupItemType type,
                                                                @Nullable Icon icon) {
    return LookupElementBuilder.create(name).withTypeText(typeText).withIcon(icon);
  }
}
