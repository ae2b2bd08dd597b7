// Stand-in for the host: runs queries over the web symbols known at a place.
package com.intellij.webSymbols.query

interface WebSymbolsQueryExecutor
