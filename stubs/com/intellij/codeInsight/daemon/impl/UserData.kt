// Stand-in for the host platform's helper that attaches user data to a problem descriptor.
package com.intellij.codeInsight.daemon.impl

import com.intellij.codeInspection.ModuleProblemDescriptor

fun withUserDataCommon(descriptor: ModuleProblemDescriptor, block: ModuleProblemDescriptor.() -> Unit): ModuleProblemDescriptor =
  descriptor.apply(block)
