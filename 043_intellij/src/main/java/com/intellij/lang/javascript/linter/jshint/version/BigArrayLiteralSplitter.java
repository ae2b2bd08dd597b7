/*
 * Rewrites a text file so each bracketed list of more than 1000 comma-separated integers becomes a
 * JavaScript function expression that rebuilds the same array from one string. main loads the file
 * named by the first argument, and transform scans it for '[' and has parseInts read up to the
 * next ']'. The anonymous processor builds the replacement text, and the result is written to the
 * input path plus ".out".
 */
package com.intellij.lang.javascript.linter.jshint.version;

import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.Function;
import org.jetbrains.annotations.Nullable;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class BigArrayLiteralSplitter {
    private static final int MAX_ARRAY_LITERAL_SIZE = 1000;

    // Replaces every array literal holding more than MAX_ARRAY_LITERAL_SIZE integers with the processor's output.
    private static String transform(String text, Function<List<Integer>, String> processor) {
        final StringBuilder out = new StringBuilder();

        int i = 0;
        while (i < text.length()) {
            final char ch = text.charAt(i);
            if (ch == '[') {
                final int startBracketInd = i;
                // Only the first ']' counts, so with nested brackets the outer slice contains '['
                // and fails to parse; the scan then moves on one character and can still reach the
                // inner list.
                final int endBracketInd = text.indexOf(']', startBracketInd);
                if (endBracketInd != -1) {
                    final String sub = text.substring(startBracketInd + 1, endBracketInd);
                    final List<Integer> ints = parseInts(sub);
                    // A null or short list falls through, copying only the '[' so its contents are
                    // rescanned.
                    if (ints != null && ints.size() > MAX_ARRAY_LITERAL_SIZE) {
                        final String result = processor.fun(ints);
                        out.append(result);
                        i = endBracketInd + 1;
                        continue;
                    }
                }
            }
            out.append(ch);
            i++;
        }

        return out.toString();
    }

    @Nullable
    private static List<Integer> parseInts(final String sub) {
        final Pattern pattern = Pattern.compile("\\s*,\\s*");
        final String[] parts = pattern.split(sub);
        final List<Integer> ints = new ArrayList<Integer>();

        // Any piece that is not a plain int, such as the empty piece from "[]" or a value beyond
        // int range, makes the whole list null; a trailing comma passes because split drops
        // trailing empty strings.
        for (String piece : parts) {
            try {
                final int x = Integer.parseInt(piece.trim());
                ints.add(x);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        return ints;
    }

    public static void main(String[] args) throws IOException {
        final String path = args[0];
        String text = FileUtil.loadFile(new File(path), "utf8");

        final String out = transform(text, new Function<List<Integer>, String>() {
            @Override
            public String fun(List<Integer> integers) {
                final List<String> lines = new ArrayList<String>();
                lines.add("(function () {");
                // For 1001 integers this emits new Array(1001) and a 1001-entry string that is
                // parsed back in base 10; the expression has no semicolon, so it fits where the
                // literal stood.
                lines.add("  var a = new Array(" + integers.size() + ");");
                lines.add("  var str = '" + StringUtil.join(integers, ",") + "';");
                lines.add("  var aStr = str.split(',');");
                lines.add("  var len = aStr.length;");
                lines.add("  for (var i = 0; i < len; i++) {");
                lines.add("    a[i] = parseInt(aStr[i], 10);");
                lines.add("  }");
                lines.add("  return a;");
                lines.add("})()");
                return StringUtil.join(lines, "\n");
            }
        });

        File outFile = new File(path + ".out");
        FileUtil.writeToFile(outFile, out);
    }
}
