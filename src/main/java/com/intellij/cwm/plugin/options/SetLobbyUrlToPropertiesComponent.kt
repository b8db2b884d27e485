/*
 * Emits the manual lobby URL, or the default one when the manual URL is null, wrapped as a public
 * server configuration into myCurrentConfig.
 */
package com.intellij.cwm.plugin.options

suspend fun CodeWithMeSystemSettings.setLobbyUrlToPropertiesComponent() {
  val url = codeWithMeManualConfiguration ?: codeWithMeDefaultConfiguration
  myCurrentConfig.emit(LobbyServerConfiguration.Public(url))
}
