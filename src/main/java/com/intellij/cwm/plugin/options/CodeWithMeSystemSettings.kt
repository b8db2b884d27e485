package com.intellij.cwm.plugin.options

import com.intellij.ide.util.PropertiesComponent
import com.intellij.openapi.components.Service
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch

/** The lobby server a session goes through. */
sealed class LobbyServerConfiguration(val url: String) {
  class Public(url: String) : LobbyServerConfiguration(url)
}

/** The collaboration settings: the lobby URL the user typed, else the default; the current one is kept in the properties component. */
@Service
class CodeWithMeSystemSettings(scope: CoroutineScope) {
  var codeWithMeManualConfiguration: String? = null
  val codeWithMeDefaultConfiguration: String = System.getProperty("cwm.lobby.url", "https://lobby.localhost")
  val myCurrentConfig = MutableSharedFlow<LobbyServerConfiguration>()

  init {
    scope.launch(Dispatchers.Unconfined, CoroutineStart.UNDISPATCHED) {
      myCurrentConfig.collect { PropertiesComponent.getInstance().setValue(LOBBY_URL_KEY, it.url) }
    }
  }

  companion object {
    const val LOBBY_URL_KEY = "cwm.lobby.url"
  }
}
