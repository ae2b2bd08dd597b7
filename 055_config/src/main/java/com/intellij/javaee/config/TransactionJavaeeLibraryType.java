/*
 * Provides a downloadable library type for the Java EE transaction API. It uses the shared module
 * icon and a bundled versions XML, and the Transaction interface is its marker.
 */
package com.intellij.javaee.config;

import com.intellij.framework.library.DownloadableLibraryType;
import com.intellij.util.JavaeeIcons;

import java.net.URL;

public class TransactionJavaeeLibraryType extends DownloadableLibraryType {
  public TransactionJavaeeLibraryType() {
    // The descriptor is resolved as an absolute classpath resource through this class.
    super("TransactionJavaee", "TransactionJavaee", "transactionJavaee", JavaeeIcons.EJB_MODULE_SMALL,
          new URL[]{TransactionJavaeeLibraryType.class.getResource("/resources/versions/transaction_javaee.xml")});
  }

  @Override
  public String[] getDetectionClassNames() {
    // The returned array holds exactly one fully qualified name.
    return new String[]{"javax.transaction.Transaction"};
  }
}
