/*
 * Declares the logger for the model implementation package.
 */
package com.intellij.packageChecker.model.impl

import com.intellij.openapi.diagnostic.Logger

internal val logger = Logger.getInstance("#com.intellij.packageChecker.model.impl")
