/*
 * Turns an HTML page of JSCS rule docs (path in the first argument) into XML option entries and
 * prints them to standard output. Each line holding a complete h3 heading whose text names a known
 * JscsOption starts a new option element. Every later line, up to the next such heading, is copied
 * as-is into that option's CDATA description.
 */
package com.intellij.lang.javascript.linter.jscs.config;

import com.intellij.openapi.util.io.FileUtil;

import java.io.File;
import java.io.IOException;

public class JscsDocGenerator {

  public static void main(String[] args) throws IOException {
    File file = new File(args[0]);
    String content = FileUtil.loadFile(file);
    String[] lines = content.split("\n");
    StringBuilder sb = new StringBuilder();
    int cnt = 0;
    boolean insideOption = false;
    for (String line : lines) {
      if (line.contains("<h3") && line.contains("</h3>")) {
        int idx1 = line.indexOf(">");
        if (idx1 > 0) {
          int idx2 = line.indexOf("<", idx1 + 1);
          if (idx2 > 0) {
            // Takes the heading text between the first '>' and the next '<', e.g. "<h3
            // id=x>disallowTabs</h3>" yields "disallowTabs". Headings that don't match an option
            // are kept as description text of the current option.
            JscsOption option = JscsOption.safeValueOf(line.substring(idx1 + 1, idx2));
            if (option != null) {
              // Each new option closes the previous one's description first. The flag only stops
              // that from happening before the very first option.
              if (insideOption) {
                sb.append("]]></description></option>");
              } else {
                insideOption = true;
              }
              sb.append("<option key=\"").append(option.name()).append("\">\n<description><![CDATA[");
            } else if (insideOption) {
              sb.append(line).append("\n");
            }
          } else if (insideOption) {
            sb.append(line).append("\n");
          }
        } else if (insideOption) {
          sb.append(line).append("\n");
        }
      } else if (insideOption) {
        sb.append(line).append("\n");
      }
    }
    sb.append("]]></description></option>");
    System.out.println(sb.toString());
  }
}
