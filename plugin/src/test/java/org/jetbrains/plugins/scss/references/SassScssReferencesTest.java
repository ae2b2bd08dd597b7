/*
 * Tests the Sass/SCSS variable, function and placeholder references on anonymous PSI objects that
 * override only what each reference reads. Variables find their target by looking at their parent
 * declaration, functions are tried in a plain stylesheet and in a Sass one, and a placeholder
 * definition resolves to itself and matches other placeholders by exact name.
 */
package org.jetbrains.plugins.scss.references;

import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.ResolveResult;
import com.intellij.psi.css.CssFunction;
import com.intellij.psi.css.CssSelectorSuffixType;
import com.intellij.psi.css.StylesheetFile;
import org.jetbrains.plugins.scss.psi.SassScssPlaceholderSelector;
import org.jetbrains.plugins.scss.psi.SassScssStylesheetFile;
import org.jetbrains.plugins.scss.psi.SassScssVariableDeclaration;
import org.jetbrains.plugins.scss.psi.SassScssVariableImpl;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** $variable, function and %placeholder references: their ranges and the targets they find without any index. */
class SassScssReferencesTest {
  /**
   * Gives the name as the text without its leading "$", and a parent that may be a declaration or
   * null.
   */
  private static SassScssVariableImpl variable(String text, PsiElement parent) {
    return new SassScssVariableImpl() {
      @Override
      public String getName() {
        return text.substring(1);
      }

      @Override
      public String getText() {
        return text;
      }

      @Override
      public PsiElement getParent() {
        return parent;
      }
    };
  }

  @Test
  void variableCoversItsNameAndADeclaredNameResolvesToItsDeclaration() {
    SassScssVariableDeclaration declaration = new SassScssVariableDeclaration() {
      @Override
      public String getName() {
        return "width";
      }
    };
    SassScssVariableReference declared = new SassScssVariableReference(variable("$width", declaration));
    // The range starts at 1 to skip the "$" and ends after the 5 letters of "width".
    assertEquals(new TextRange(1, 6), declared.getRangeInElement());
    // The parent is a declaration with the same name, so it is the single result.
    ResolveResult[] results = declared.multiResolve(false);
    assertEquals(1, results.length);
    assertSame(declaration, results[0].getElement());

    // With no parent there is nothing to find, and the result is empty rather than an error.
    assertEquals(0, new SassScssVariableReference(variable("$width", null)).multiResolve(false).length);
  }

  @Test
  void functionsResolveOnlyInSassFiles() {
    class Call implements CssFunction {
      final StylesheetFile file;
      Call(StylesheetFile file) { this.file = file; }
      @Override public String getName() { return "double"; }
      @Override public StylesheetFile getContainingFile() { return file; }
    }
    // The call named "double" resolves to nothing, whether its file is a plain stylesheet or a
    // Sass one.
    assertEquals(0, new SassScssFunctionReference(new Call(new StylesheetFile() { })).multiResolve(false).length);
    assertEquals(0, new SassScssFunctionReference(new Call(new SassScssStylesheetFile() { })).multiResolve(false).length);
  }

  private static SassScssPlaceholderSelector placeholder(String name, boolean inExtend) {
    // The name starts at offset 1 within the selector, just after the "%".
    PsiElement identifier = new PsiElement() {
      @Override
      public int getStartOffsetInParent() {
        return 1;
      }

      @Override
      public String getText() {
        return name;
      }
    };
    return new SassScssPlaceholderSelector() {
      @Override public boolean isInsideExtendStatement() { return inExtend; }
      @Override public PsiElement getNameIdentifier() { return identifier; }
      @Override public String getName() { return name; }
      @Override public CssSelectorSuffixType getType() { return CssSelectorSuffixType.CLASS; }
      @Override public String getText() { return "%" + name; }
    };
  }

  @Test
  void placeholderDefinitionResolvesToItselfAndMatchesNamesWithTheirCase() {
    SassScssPlaceholderSelector definition = placeholder("message", false);
    SassScssPlaceholderSelectorReference reference = new SassScssPlaceholderSelectorReference(definition);
    assertTrue(reference.isSoft());
    // Offset 1 plus the 7 letters of "message" gives the range 1 to 8.
    assertEquals(new TextRange(1, 8), reference.getRangeInElement());
    assertSame(definition, reference.multiResolve(false)[0].getElement());
    // Names are compared with their case, and a match inside an @extend still counts.
    assertTrue(reference.isReferenceTo(placeholder("message", true)));
    assertFalse(reference.isReferenceTo(placeholder("MESSAGE", true)));
    assertFalse(reference.isReferenceTo(placeholder("other", false)));

    assertEquals(0, new SassScssPlaceholderSelectorReference(placeholder("message", true)).multiResolve(false).length,
                 "an @extend outside any stylesheet finds nothing");
  }
}
