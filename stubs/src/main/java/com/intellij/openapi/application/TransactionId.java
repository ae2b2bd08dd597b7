// Stand-in for the host: a write-transaction context.
package com.intellij.openapi.application;


public interface TransactionId {
}
