/*
 * Turns the JSON text printed by Stylelint into a list of JSLinterError for the editor. parse
 * walks the outer array with a streaming reader, enters the first result object and collects only
 * its "warnings" entries. It hands each entry, read as a map, to parseItem, which builds one error
 * from its line, column, text and severity.
 */
package com.intellij.lang.css.linter.stylelint;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.intellij.lang.annotation.HighlightSeverity;
import com.intellij.lang.javascript.linter.JSLinterError;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.webcore.util.JsonUtil;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

public class StylelintResultParser {
  private static final Logger LOG = Logger.getInstance(StylelintResultParser.class);
  private static final String LINE = "line";
  private static final String COLUMN = "column";
  private static final String TEXT = "text";
  private static final String SEVERITY = "severity";
  private static final String WARNING = "warning";
  private static final String WARNINGS = "warnings";
  private static final String ERROR_MESSAGE = "Stylelint result parsing error";

  @Nullable
  public List<JSLinterError> parse(String stdout) throws Exception {
    // Blank or whitespace-only output yields null rather than an empty list, so callers can tell
    // "no output" apart from "no warnings".
    if (StringUtil.isEmptyOrSpaces(stdout)) return null;

    final List<JSLinterError> errorList = new ArrayList<>();

    final JsonReader reader = new JsonReader(new StringReader(stdout));
    try {
      reader.beginArray();
      // A bare "[]" returns the empty list here, because beginObject would fail on END_ARRAY.
      if (reader.peek() == JsonToken.END_ARRAY) {
        reader.endArray();
        return errorList;
      }

      reader.beginObject();

      while (reader.hasNext()) {
        final String name = reader.nextName();
        if (WARNINGS.equals(name)) {
          reader.beginArray();

          while (reader.hasNext()) {
            final JSLinterError parsedError = parseItem(JsonUtil.nextMap(reader));
            errorList.add(parsedError);
          }

          reader.endArray();
        }
        else {
          // Any key other than "warnings" is skipped together with its whole value, however deeply
          // nested.
          reader.skipValue();
        }
      }

      reader.endObject();
      reader.endArray();
    }
    catch (IOException e) {
      LOG.warn(ERROR_MESSAGE);
      throw new Exception(ERROR_MESSAGE, e);
    }
    catch (Exception e) {
      LOG.warn(ERROR_MESSAGE);
      throw new Exception(ERROR_MESSAGE, e);
    }
    finally {
      // Runs on the normal path, the early return for an empty array and both failure paths.
      reader.close();
    }
    return errorList;
  }

  private static JSLinterError parseItem(Map<String, Object> map) {
    // The cast requires JSON numbers to arrive in the map as Double, and intValue truncates them,
    // so 12.0 becomes 12.
    final int line = ((Double)map.get(LINE)).intValue();
    final int column = ((Double)map.get(COLUMN)).intValue();
    final String text = (String)map.get(TEXT);

    final String severity = (String)map.get(SEVERITY);
    // Only the exact string "warning" maps to WARNING. Any other value, such as "error", or a
    // missing key gives a null severity.
    final HighlightSeverity highlightSeverity = WARNING.equals(severity) ? HighlightSeverity.WARNING : null;

    return new JSLinterError(line, column, text, null, highlightSeverity);
  }
}
