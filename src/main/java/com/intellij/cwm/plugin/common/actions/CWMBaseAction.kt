package com.intellij.cwm.plugin.common.actions

/** Marks the collaboration actions. */
interface CWMBaseAction
