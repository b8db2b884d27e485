// Stand-in for the host platform's settings stream provider (only passed through here).
package com.intellij.configurationStore

interface StreamProvider
