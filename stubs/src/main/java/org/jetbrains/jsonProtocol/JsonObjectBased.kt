// Stand-in for the host: protocol data kept as a raw JSON object.
package org.jetbrains.jsonProtocol

interface JsonObjectBased
