// Stand-in for the host platform's headless inspection data: the key of a problem's fingerprint.
package com.intellij.codeInspection.ex

import com.intellij.openapi.util.Key

val FINGERPRINT_DATA: Key<String> = Key.create("FINGERPRINT_DATA")
