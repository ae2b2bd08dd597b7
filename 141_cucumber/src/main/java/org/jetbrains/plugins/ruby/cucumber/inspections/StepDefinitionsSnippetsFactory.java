/*
 * Produces the text of a new Ruby step definition for a Gherkin step. makeSnippet maps the step
 * keyword to its English base form and collects the step name and any docstring or table argument.
 * It then hands these to the snippet provider. If the provider throws, a minimal pending
 * definition built here is returned instead. getInstance fetches the instance registered with the
 * IDE's service manager.
 */
package org.jetbrains.plugins.ruby.cucumber.inspections;

import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.util.text.StringUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.plugins.cucumber.psi.GherkinKeywordProvider;
import org.jetbrains.plugins.cucumber.psi.GherkinPystring;
import org.jetbrains.plugins.cucumber.psi.GherkinStep;
import org.jetbrains.plugins.cucumber.psi.GherkinTable;
import org.jetbrains.plugins.cucumber.psi.GherkinTableCell;
import org.jetbrains.plugins.cucumber.psi.GherkinTableRow;
import org.jetbrains.plugins.cucumber.psi.i18n.JsonGherkinKeywordProvider;

public class StepDefinitionsSnippetsFactory {
  /**
   * Each factory owns one provider, which does all snippet formatting except the fallback below.
   */
  private final StepDefinitionsSnippetProvider myProvider = new CucumberOriginalStepDefinitionsSnippetProvider();

  private static final Logger LOG = Logger.getInstance(StepDefinitionsSnippetsFactory.class.getName());

  // table cell names delimiter
  private static final String TO_STRING_CELL_DELIMITER = ", ";
  // 'table.hashes.keys' prefix
  private static final String TABLE_TO_STRING_PREFIX = "table.hashes.keys # => [";

  public static StepDefinitionsSnippetsFactory getInstance() {
    return ServiceManager.getService(StepDefinitionsSnippetsFactory.class);
  }

  public String makeSnippet(@NotNull GherkinStep step) {

    // get step name, pystring/table data
    final GherkinKeywordProvider keywordProvider = JsonGherkinKeywordProvider.getKeywordProvider();
    // The keyword is translated to its English base keyword, with "When" used when the provider
    // returns no base form.
    final String baseKeyword = keywordProvider.getBaseKeyword("en", step.getKeyword().getText());
    final String keyword = baseKeyword == null ? "When" : baseKeyword;
    final String stepName = step.getStepName();
    // Null when the step has neither a docstring nor a table.
    final MultilineArgClassStub multilineArgClass = getMultiLineArgClass(step);

    // Try to make snippet by snippet provider
    try {
      // Throwable is caught, so errors as well as exceptions from the provider fall back to the
      // plain definition after being logged.
      return myProvider.makeSnippet(keyword, stepName, multilineArgClass);
    } catch (Throwable e) {
      // If smth went wrong - products stupid dummy step definition
      LOG.warn(
          "Snippet provider wasn't able to process keyword=["+keyword+
            "], stepName=["+stepName+"], multilineArg=["+ multilineArgClass+"]. "+
            "Exception message: "+e.getMessage()+"("+e.getClass().getName()+")." + 
            "Default dummy implementation will be used",
          e
      );
      return generateStupidDefinition(keyword, stepName);
    }
  }

  @Nullable
  private static MultilineArgClassStub getMultiLineArgClass(@NotNull final GherkinStep step) {
    final GherkinPystring pystring = step.getPystring();
    // A docstring takes precedence: if it is present, the table is never examined.
    if (pystring != null) {
      return new MultilineArgClassStub(MultilineArgClassStub.Type.TEXT, pystring.getText());
    }

    final GherkinTable table = step.getTable();
    if (table != null) {
      final GherkinTableRow headerRowElement = table.getHeaderRow();
      // For header cells 'name' and 'age' this builds "table.hashes.keys # => [:name, :age]".
      // Cells whose names are null or empty are skipped.
      final StringBuilder sb = new StringBuilder(TABLE_TO_STRING_PREFIX);
      if (headerRowElement != null && headerRowElement.getPsiCells().size() > 0) {
        boolean smthAdded = false;
        for (GherkinTableCell cell : headerRowElement.getPsiCells()) {
          final String cellName = cell.getName();
          if (cellName != null && cellName.length() > 0) {
            smthAdded = true;
            sb.append(':').append(cellName).append(TO_STRING_CELL_DELIMITER);
          }
        }
        if (smthAdded) {
          // Removes the ", " left after the last cell. This runs only when something was appended;
          // otherwise it would cut " [" off the prefix.
          sb.delete(sb.length() - TO_STRING_CELL_DELIMITER.length(), sb.length());
        }
      }
      // With no header row, or no named cells, the result is "table.hashes.keys # => []".
      sb.append("]");
      return new MultilineArgClassStub(MultilineArgClassStub.Type.TABLE, sb.toString());
    }

    return null;
  }

  private static String generateStupidDefinition(@NotNull final String keyword, @NotNull final String stepName) {
    final String regexpText = "/^" + StringUtil.escapeToRegexp(stepName) + "$/";
    return keyword + "(" + regexpText + ") do\n  pending\nend\n";
  }
}
