package com.intellij.lang.javascript.linter.eslint;

import com.intellij.lang.annotation.HighlightSeverity;
import com.intellij.lang.javascript.linter.JSLinterError;
import com.intellij.openapi.diagnostic.Logger;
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

  private final String myFailMessage;
  private final List<JSLinterError> myErrors;

  public EslintCheckstyleProblems(@Nullable String failMessage, @NotNull final List<JSLinterError> errors) {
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

  @NotNull
  public static EslintCheckstyleProblems parse(@NotNull final String xml) {

    SAXParserFactory spf = SAXParserFactory.newInstance();
    spf.setNamespaceAware(false);
    spf.setValidating(false);
    spf.setXIncludeAware(false);
    SAXParser saxParser;

    try {
      // external entities are never needed in linter output
      spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
      spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      saxParser = spf.newSAXParser();
    }
    catch (Exception e) {
      LOG.warn("Cannot create SAX parser", e);
      return fail("Cannot create SAX parser: " + e.getMessage());
    }

    try {
      final XMLReader xmlReader = saxParser.getXMLReader();
      final EslintContentHandler handler = new EslintContentHandler();
      xmlReader.setContentHandler(handler);

      xmlReader.parse(new InputSource(new StringReader(xml)));
      // The handler's own list is handed over without copying.
      return new EslintCheckstyleProblems(null, handler.myErrors);
    }
    catch (SAXException e) {
      LOG.warn("Cannot parse checkstyle XML: " + xml, e);
      return fail("Cannot parse checkstyle XML");
    }
    catch (IOException e) {
      LOG.warn("Cannot parse checkstyle XML: " + xml, e);
      return fail("Cannot parse checkstyle XML: " + xml);
    }
  }

  private static EslintCheckstyleProblems fail(@NotNull final String failMessage) {
    return new EslintCheckstyleProblems(failMessage, Collections.<JSLinterError>emptyList());
  }

  private static class EslintContentHandler extends DefaultHandler {

    private static final String UNDEFINED = "undefined";
    private final List<JSLinterError> myErrors = ContainerUtil.newArrayList();

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
      if ("error".equals(qName)) {
        try {
          final String lineStr = attributes.getValue("line");
          final String columnStr = attributes.getValue("column");
          final String severityStr = attributes.getValue("severity");
          final String message = attributes.getValue("message");
          // An entry with "undefined" line or column has no position, so it is skipped. It is
          // logged unless its message starts with "File ignored".
          if (UNDEFINED.equals(lineStr) || UNDEFINED.equals(columnStr)) {
            if (!message.startsWith("File ignored")) {
              LOG.warn("Unexpected error: {line:" + lineStr + ", column: " + columnStr + ", severity: " + severityStr + ", message: " + message + "}");
            }
            return;
          }
          final int line = Integer.parseInt(lineStr);
          final int column = Integer.parseInt(columnStr);
          // Any severity other than "error" or "warning" leaves this null.
          HighlightSeverity severity = null;
          if ("error".equals(severityStr)) {
            severity = HighlightSeverity.ERROR;
          } else if ("warning".equals(severityStr)) {
            severity = HighlightSeverity.WARNING;
          }
          // The reported column is shifted by one, so column "4" is stored as 5.
          myErrors.add(new JSLinterError(line, column + 1, message, null, severity));
        }
        catch (NumberFormatException e) {
          // Wrapping the exception here makes a non-numeric line or column abort the whole parse.
          // parse then returns a fail result instead of partial errors.
          throw new SAXException(e);
        }
      }
    }
  }
}
