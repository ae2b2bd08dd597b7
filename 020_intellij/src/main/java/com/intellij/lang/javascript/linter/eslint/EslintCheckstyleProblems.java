package com.intellij.lang.javascript.linter.eslint;

import com.intellij.lang.annotation.HighlightSeverity;
import com.intellij.lang.javascript.linter.JSLinterError;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.containers.ComparatorUtil;
import com.intellij.util.containers.ContainerUtil;

import java.io.IOException;
import java.io.StringReader;
import java.util.Collections;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class EslintCheckstyleProblems {
  private static final Logger LOG = Logger.getInstance(EslintCheckstyleProblems.class);

  @Nullable private final String myFailMessage;
  @NotNull private final List<JSLinterError> myErrors;

  public EslintCheckstyleProblems(@Nullable String failMessage, @NotNull List<JSLinterError> errors) {
    // A result may carry a message or errors, never both. A null message with an empty list is
    // allowed and means a clean run. The check runs only when assertions are enabled.
    assert failMessage == null || errors.isEmpty() : "both failMessage and errors are non-empty";
    myFailMessage = failMessage;
    myErrors = errors;
  }

  @Nullable
  public String getFailMessage() {
    return myFailMessage;
  }

  @NotNull
  public List<JSLinterError> getErrors() {
    return myErrors;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    EslintCheckstyleProblems problems = (EslintCheckstyleProblems)o;

    // equalsNullable makes two null messages equal; the error lists are compared element by
    // element through List.equals.
    return ComparatorUtil.equalsNullable(myFailMessage, problems.myFailMessage) && myErrors.equals(problems.myErrors);
  }

  @Override
  public int hashCode() {
    // A null message contributes 0, which keeps hashCode consistent with equals treating two nulls
    // as equal.
    int result = myFailMessage != null ? myFailMessage.hashCode() : 0;
    result = 31 * result + myErrors.hashCode();
    return result;
  }

  @Override
  public String toString() {
    return "{" +
           "failMessage='" + myFailMessage + '\'' +
           ", errors=" + myErrors +
           '}';
  }

  /**
   * oneBasedColumn says whether the column attributes in the XML already start at 1; parsing
   * problems come back as a failure result rather than as an exception.
   */
  @NotNull
  public static EslintCheckstyleProblems parse(@NotNull String xml, boolean oneBasedColumn) {
    // The declaration or root element must come first for the parser to accept the document, so
    // leading console text is dropped.
    xml = extractXml(xml);

    SAXParserFactory spf = SAXParserFactory.newInstance();
    // Without namespace awareness the handler receives the plain element name in qName, which is
    // what it compares against "error".
    spf.setNamespaceAware(false);
    spf.setValidating(false);
    spf.setXIncludeAware(false);

    final SAXParser saxParser;
    try {
      // external entities and DTDs are never needed for checkstyle output
      spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
      spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      // setFeature can throw for an unsupported feature; that lands in the catch below and yields
      // a failure result instead of propagating.
      spf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      saxParser = spf.newSAXParser();
    }
    catch (Exception e) {
      LOG.warn("Cannot create SAX parser", e);
      EslintCheckstyleProblems problems = fail("Cannot create SAX parser: " + e.getMessage());
      if (problems == null) {
        throw new IllegalStateException("@NotNull method com/intellij/lang/javascript/linter/eslint/EslintCheckstyleProblems.parse must not return null");
      }
      return problems;
    }

    final EslintCheckstyleProblems problems;
    try {
      XMLReader xmlReader = saxParser.getXMLReader();
      // A fresh handler per call keeps errors from separate parses apart; its list is handed to
      // the result as is.
      final EslintContentHandler handler = new EslintContentHandler(oneBasedColumn);
      xmlReader.setContentHandler(handler);

      xmlReader.parse(new InputSource(new StringReader(xml)));
      problems = new EslintCheckstyleProblems(null, handler.myErrors);
    }
    catch (SAXException e) {
      // A NumberFormatException from the handler arrives here wrapped in a SAXException. So one
      // non-numeric line or column fails the whole parse, and no valid entries are kept. The full
      // XML is logged but kept out of the returned message.
      LOG.warn("Cannot parse checkstyle XML: " + xml, e);
      EslintCheckstyleProblems failure = fail("Cannot parse checkstyle XML");
      if (failure == null) {
        throw new IllegalStateException(
          "@NotNull method com/intellij/lang/javascript/linter/eslint/EslintCheckstyleProblems.parse must not return null");
      }
      return failure;
    }
    catch (IOException e) {
      LOG.warn("Cannot parse checkstyle XML: " + xml, e);
      // Unlike the SAX case, this failure message includes the whole XML text.
      EslintCheckstyleProblems failure = fail("Cannot parse checkstyle XML: " + xml);
      if (failure == null) {
        throw new IllegalStateException(
          "@NotNull method com/intellij/lang/javascript/linter/eslint/EslintCheckstyleProblems.parse must not return null");
      }
      return failure;
    }

    if (problems == null) {
      throw new IllegalStateException("@NotNull method com/intellij/lang/javascript/linter/eslint/EslintCheckstyleProblems.parse must not return null");
    }
    return problems;
  }

  @NotNull
  private static String extractXml(@NotNull String output) {
    // The XML declaration is searched for first, then the root element. For example, "Oops\n<?xml
    // version=..." becomes the substring starting at "<?xml".
    int startInd = output.indexOf("<?xml ");
    if (startInd == -1) {
      startInd = output.indexOf("<checkstyle");
    }
    if (startInd == -1) {
      if (output == null) {
        throw new IllegalStateException("@NotNull method com/intellij/lang/javascript/linter/eslint/EslintCheckstyleProblems.extractXml must not return null");
      }
      // With neither marker present, the text is passed on whole, and the parser decides whether
      // it is acceptable.
      return output;
    }
    String s = output.substring(startInd);
    if (s == null) {
      throw new IllegalStateException("@NotNull method com/intellij/lang/javascript/linter/eslint/EslintCheckstyleProblems.extractXml must not return null");
    }
    return s;
  }

  private static EslintCheckstyleProblems fail(@NotNull String failMessage) {
    // An empty list keeps the constructor's assertion satisfied when a message is set.
    return new EslintCheckstyleProblems(failMessage, Collections.<JSLinterError>emptyList());
  }

  /**
   * Collects one JSLinterError per error element in document order; the enclosing file elements
   * and their names are not recorded.
   */
  private static class EslintContentHandler extends DefaultHandler {
    /**
     * A literal "undefined" in an attribute is handled the same as a missing attribute.
     */
    private static final String UNDEFINED = "undefined";

    private final List<JSLinterError> myErrors = ContainerUtil.newArrayList();
    private final boolean myOneBasedColumn;

    public EslintContentHandler(boolean oneBasedColumn) {
      myOneBasedColumn = oneBasedColumn;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
      if (!"error".equals(qName)) {
        return;
      }

      final String lineStr = attributes.getValue("line");
      final String columnStr = attributes.getValue("column");
      final String severityStr = attributes.getValue("severity");
      final String message = attributes.getValue("message");

      // Entries without a usable line are dropped. Those whose message starts with "File ignored"
      // are dropped silently, and all others are logged.
      if (StringUtil.isEmpty(lineStr) || UNDEFINED.equals(lineStr)) {
        if (!message.startsWith("File ignored")) {
          LOG.warn("Unexpected ESLint error: " + "{line:" + lineStr + ", column: " + columnStr + ", severity: " + severityStr + ", message: " + message + "}");
        }
        return;
      }

      try {
        int line = Integer.parseInt(lineStr);
        final int column;
        if (StringUtil.isEmpty(columnStr) || UNDEFINED.equals(columnStr)) {
          // A missing column is stored as 0.
          column = 0;
        }
        else {
          int c = Integer.parseInt(columnStr);
          // Columns are stored one-based. With zero-based input, column="4" becomes 5; with
          // one-based input it stays 4.
          column = myOneBasedColumn ? c : c + 1;
        }
        final HighlightSeverity severity;
        if ("error".equals(severityStr)) {
          severity = HighlightSeverity.ERROR;
        }
        else if ("warning".equals(severityStr)) {
          severity = HighlightSeverity.WARNING;
        }
        else {
          // Any severity other than "error" or "warning", such as "info", is passed to
          // JSLinterError as null.
          severity = null;
        }
        myErrors.add(new JSLinterError(line, column, message, null, severity));
      }
      catch (NumberFormatException e) {
        // Wrapping the exception routes it to parse's SAXException handler, which aborts the
        // parse.
        throw new SAXException(e);
      }
    }
  }
}
