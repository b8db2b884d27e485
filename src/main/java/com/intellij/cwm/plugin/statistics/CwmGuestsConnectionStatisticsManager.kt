/*
 * Reports guest connect and disconnect events for one client project session to a usage-statistics
 * collector and, through the shared session's client, to a lobby service. onGuestConnected stores
 * the session id, wire, transport info, session client and a start value in fields, then reports
 * on an IO coroutine. onGuestDisconnected reads those fields to work out the duration and the
 * disconnect reason, then reports in a background child coroutine. It therefore needs
 * onGuestConnected to have run first for the same session, or wire!! throws. Each report helper
 * catches its own failures and logs them as warnings.
 */
package com.intellij.cwm.plugin.statistics

import com.intellij.codeWithMe.ClientId
import com.intellij.cwm.plugin.common.session.ClientMonikers
import com.intellij.cwm.plugin.common.session.SessionClient
import com.intellij.cwm.plugin.following.FollowMeManager
import com.intellij.cwm.plugin.host.ConnectionService
import com.intellij.cwm.plugin.permissions.CwmSharedPermissionManager
import com.intellij.cwm.plugin.permissions.toStatisticsData
import com.intellij.cwm.plugin.session.SessionManager
import com.intellij.cwm.plugin.session.SharedSessionState
import com.intellij.cwm.plugin.session.runRequest
import com.intellij.ide.plugins.PluginManagerCore
import com.intellij.openapi.client.ClientKind
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.rd.util.launchChildBackground
import com.jetbrains.codeWithMe.F.Fw
import com.jetbrains.codeWithMe.F.Fx
import com.jetbrains.codeWithMe.model.RdUserModel
import com.jetbrains.codeWithMe.model.u
import com.jetbrains.rd.platform.codeWithMe.V.F.U
import com.jetbrains.rd.platform.codeWithMe.V.V.m.T
import com.jetbrains.rd.platform.codeWithMe.V.V.y
import com.jetbrains.rd.platform.codeWithMe.V.s
import com.jetbrains.rd.platform.codeWithMe.V.x
import com.jetbrains.rd.platform.codeWithMe.statistics.CodeWithMeLifecycleUsagesCollector
import com.jetbrains.rd.platform.util.idea.LifetimedService
import com.jetbrains.rdserver.V.g
import com.jetbrains.rdserver.unattendedHost.UnattendedHostManager
import java.lang.reflect.InvocationTargetException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * There is one instance per client project session. projectSession supplies the project and
 * clientId for every lookup, and coroutineScope owns the coroutines that both event handlers
 * launch.
 */
class CwmGuestsConnectionStatisticsManager(
  private val projectSession: ClientProjectSession,
  private val coroutineScope: CoroutineScope
) : LifetimedService() {

  /**
   * This field is null until the first connect. It is read again on disconnect to choose the
   * reason and to find credentials.
   */
  private var wire: x? = null
  /**
   * It is captured at connect from wire. The connect FUS report asserts it is non-null, and the
   * disconnect lobby report skips with an error when it is null.
   */
  var lastTransportInfo: T? = null
  /**
   * It is copied at connect so the disconnect path can use it later. If it is still null at
   * disconnect, onGuestDisconnected logs an error and reports nothing.
   */
  private var sessionId: String? = null

  /**
   * This is null when the session state is not a SharedSessionState or has no connection. In that
   * case both lobby reports log an error outside source runs and send no request.
   */
  private var sessionClient: SessionClient? = null
  /**
   * It is set through invokeResolvedLong and overwritten on each connect. onGuestDisconnected
   * subtracts it to get the connection duration.
   */
  private var guestConnectedTimestamp: Long = invokeResolvedLong(-1273403606258248718L, 108604963811226L)

  fun onGuestConnected() {
    val connectionManager = ConnectionService.getInstance(projectSession.project).getConnectionManager()
    // The cast to g runs outside any runCatching, so a connection manager of another type makes
    // the whole call throw.
    val clientConnection = (connectionManager as g).F().F(projectSession.clientId)

    val session = SessionManager.getInstance(projectSession.project)
    sessionId = session.getSessionId()

    wire = clientConnection.F().F()
    lastTransportInfo = wire?.F()

    sessionClient = (session.getState() as? SharedSessionState)?.getConnection()?.getClient()
    // A missing session client is only logged, and only outside source runs. Connect handling goes
    // on, so the FUS report is still sent.
    if (sessionClient == null && !PluginManagerCore.isRunningFromSources()) {
      logger.error(decodeString(-1580238494, 1580257154, -1580251897))
    }

    guestConnectedTimestamp = invokeResolvedLong(-793541079743362723L, 90690553443637L)

    // The FUS report runs first, then the lobby report, then the session-level counter update. The
    // counter update is not wrapped in runCatching.
    coroutineScope.launch(Dispatchers.IO) {
      reportGuestConnectedFus()
      reportGuestConnectedLobby(connectionManager as g)

      projectSession.project.service<CwmSessionStatisticsManager>().guestConnected()
    }
  }

  fun onGuestDisconnected() {
    // Example: if the stored value is 1000 and this call yields 181000, the duration is 180000 ms,
    // which reportGuestDisconnectedFus turns into 3 minutes.
    val clientConnectionDurationInMillis = invokeResolvedLong(-2756307963493243874L, 57650967009398L) - guestConnectedTimestamp

    val connectionManager = ConnectionService.getInstance(projectSession.project).getConnectionManager()
    // wire!! throws if onGuestConnected never ran. The reason is one of two fixed strings, chosen
    // by whether the current value of wire.F() is an s.
    val disconnectReason = if (wire!!.F().value is s) decodeString(-379001838, 379010278, -379004810)
    else decodeString(-379001835, -379017858, -379004810)

    // The guest count and user are read synchronously, before the launch, so the report reflects
    // the moment of disconnect.
    val currentGuestsCount = projectSession.project.service<CwmSessionStatisticsManager>().getCurrentGuestsCount()
    val user = FollowMeManager.getInstance(projectSession.project).getUser(projectSession.clientId)
    val sessionId = this.sessionId
    // Returning here also skips guestDisconnected on the session statistics manager for this
    // guest.
    if (sessionId == null) {
      logger.error(decodeString(-379001836, -379009509, -379004810))
      return
    }

    // Here the lobby report goes first, the reverse of the connect order, followed by FUS and then
    // the session counter.
    coroutineScope.launchChildBackground {
      reportGuestDisconnectedLobby(connectionManager as g, clientConnectionDurationInMillis, disconnectReason)
      reportGuestDisconnectedFus(clientConnectionDurationInMillis, currentGuestsCount, user, sessionId)

      projectSession.project.service<CwmSessionStatisticsManager>().guestDisconnected()
    }
  }

  private suspend fun reportGuestDisconnectedLobby(
    connectionManager: g,
    clientConnectionDurationInMillis: Long,
    disconnectReason: String
  ) {
    // Because runCatching's lambda is inline, the return below leaves the whole function. Any
    // exception from the lookups or the request becomes a warning that carries its message.
    runCatching {
      val transportInfo = lastTransportInfo
      if (transportInfo == null) {
        logger.error(decodeString(-1035386062, 1035394066, -1035370669))
        return
      }

      // Credentials are optional. If wire is not a U, or the chain yields something other than Fx,
      // the moniker and subject are sent as null.
      val creds = (wire as? U)?.F()?.V() as? Fx
      val connectedClientMoniker = creds?.let { ClientMonikers.getMoniker(it) }
      val connectedUserSubject = creds?.H()

      val guestAnonymizedInstallId = connectionManager.F(transportInfo)

      onClientDisconnectedLobby(transportInfo.F(),
                                guestAnonymizedInstallId.F(),
                                clientConnectionDurationInMillis,
                                connectedClientMoniker,
                                disconnectReason,
                                connectedUserSubject)
    }.onFailure {
      logger.warn(decodeString(-1035386061, -1035390250, -1035370669) + it.message, it)
    }
  }

  private suspend fun reportGuestConnectedLobby(connectionManager: g) {
    runCatching {
      // This looks up the connection again instead of reading the wire field, so it uses whatever
      // is current when the coroutine runs.
      val clientConnection = connectionManager.F().F(projectSession.clientId)
      val wire = clientConnection.F().F()
      val transportInfo = wire.F()
      if (transportInfo == null) {
        logger.error(decodeString(1568073641, 1568062413, 1568070599))
        return
      }

      val creds = (wire as? U)?.F()?.V() as? Fx
      val connectedClientMoniker = creds?.let { ClientMonikers.getMoniker(it) }
      val connectedUserSubject = creds?.H()

      val guestAnonymizedInstallId = connectionManager.F(transportInfo)

      onClientConnectedLobby(transportInfo.F(),
                             guestAnonymizedInstallId.F(),
                             connectedClientMoniker,
                             connectedUserSubject)
    }.onFailure {
      logger.warn(decodeString(1568073642, 1568066687, 1568070599) + it.message, it)
    }
  }

  private fun reportGuestConnectedFus() {
    val session = projectSession
    runCatching {
      // Guest sessions are counted when this IO coroutine runs, not at the moment onGuestConnected
      // was called.
      val guests = ClientSessionsManager.getProjectSessions(session.project, ClientKind.GUEST).size
      val permissionModel = CwmSharedPermissionManager.getInstance(session.project).getClientPermissionModel(session)
      // The id is read fresh and asserted non-null. A null id, or a null lastTransportInfo below,
      // throws inside runCatching and ends as a warning.
      val sessionId = SessionManager.getInstance(session.project).getSessionId()!!

      CodeWithMeLifecycleUsagesCollector.CodeWithMeLifecycleLogger.onCwmGuestConnected(sessionId,
                                                                                        session.clientId,
                                                                                        guests,
                                                                                        permissionModel.toStatisticsData(),
                                                                                        lastTransportInfo!!.F(),
                                                                                        UnattendedHostManager.getInstance().isUnattendedMode())
    }.onFailure {
      logger.warn(decodeString(1764105604, -1764098996, 1764106735) + it.message, it)
    }
  }

  private fun reportGuestDisconnectedFus(
    clientConnectionDurationInMillis: Long,
    currentGuests: Int,
    user: RdUserModel,
    sessionId: String) {
    runCatching {

      // Integer division truncates to whole minutes: 179999 ms gives 2, and anything under 60000
      // ms gives 0. toInt narrows the Long only after dividing.
      val sessionDuration = (clientConnectionDurationInMillis / 1000 / 60).toInt()

      // The client id is rebuilt from the user's id value captured at disconnect, not taken from
      // projectSession.
      CodeWithMeLifecycleUsagesCollector.CodeWithMeLifecycleLogger.onCwmGuestDisconnected(sessionId, ClientId(user.userId.clientIdValue),
                                                                                           currentGuests, sessionDuration)
    }.onFailure {
      logger.warn(decodeString(341837484, -341844901, 341850822) + it.message, it)
    }
  }


  private suspend fun onClientConnectedLobby(transportType: y,
                                             clientAnonymizedInstallId: String,
                                             connectedClientMoniker: String?,
                                             connectedUserSubject: String?) {
    // The null check makes the !! below hold, unless sessionClient is reassigned between the check
    // and the request.
    if (sessionClient == null) {
      if (!PluginManagerCore.isRunningFromSources()) {
        logger.error(decodeString(-141336762, -141339921, -141335761))
      }
      return
    }
    // The request is passed through SessionManager.runRequest with the arguments 2.0 and 3; that
    // function decides what they control.
    SessionManager.runRequest(2.0, 3) {
      sessionClient!!.reportClientConnected(transportType.toCodeWithMeTransport(), clientAnonymizedInstallId, connectedClientMoniker, connectedUserSubject)
    }
  }

  private suspend fun onClientDisconnectedLobby(transportType: y,
                                                clientAnonymizedInstallId: String,
                                                clientConnectionDurationInMillis: Long,
                                                disconnectedClientMoniker: String?,
                                                disconnectReason: String,
                                                disconnectedUserSubject: String?) {
    if (sessionClient == null) {
      if (!PluginManagerCore.isRunningFromSources()) {
        logger.error(decodeString(1035984955, 1035989875, 1035983955))
      }
      return
    }

    SessionManager.runRequest(2.0, 3) {
      sessionClient!!.reportClientDisconnected(transportType.toCodeWithMeTransport(), clientConnectionDurationInMillis, disconnectReason, clientAnonymizedInstallId,
                                               disconnectedClientMoniker, disconnectedUserSubject)
    }
  }

  companion object {
    /**
     * Both arrays hold 17 entries. The table is built once when the class loads, and decodeString
     * reads it by slot and stores the results in stringCache.
     */
    private val stringTable: Array<String?> = unpackStrings()
    private val stringCache = arrayOfNulls<String>(17)
    private val logger = Logger.getInstance(CwmGuestsConnectionStatisticsManager::class.java)

    /**
     * Each y constant maps to the Fw constant of the same name. The when has no else branch, so
     * any new y constant must be mapped here before this compiles.
     */
    private fun y.toCodeWithMeTransport(): Fw {
      return when (this) {
        y.WsRelay -> Fw.WsRelay
        y.TurnRelayQuic -> Fw.TurnRelayQuic
        y.Peer2PeerQuic -> Fw.Peer2PeerQuic
        y.DirectTcp -> Fw.DirectTcp
        y.Unknown -> Fw.Unknown
      }
    }

    // Resolves a static method through u and invokes it without arguments of its own; the method yields a Long.
    private fun invokeResolvedLong(methodKey: Long, key: Long): Long {
      val args = u.d()
      val method = u.d(methodKey, key)
      try {
        return method.invoke(null, *args) as Long
      }
      catch (e: InvocationTargetException) {
        // Rethrowing the target exception lets callers see the exception the invoked method threw,
        // not the reflection wrapper.
        throw e.targetException
      }
    }

    // Reads the packed string segments: every chunk is preceded by a char holding its length,
    // except the first one of a segment, whose length is fixed.
    private fun unpackStrings(): Array<String?> {
      val strings = arrayOfNulls<String>(17)
      var count = 0
      for ((packed, firstLength, key) in listOf(Triple("", 14, 46), Triple("", 71, 10))) {
        var length = firstLength
        var start = 0
        while (true) {
          // After each chunk, start moves past it and past the next length char. The loop ends
          // once start reaches the end of the segment.
          strings[count++] = unpackChunk(packed.substring(start, start + length), key)
          start += length
          if (start >= packed.length) break
          length = packed[start].code
          start++
        }
      }
      return strings
    }

    private fun unpackChunk(chunk: String, key: Int): String {
      val chars = chunk.toCharArray()
      var i = 0
      do {
        // Each char is XORed with the segment key combined with a position key that repeats every
        // 7 chars. The do-while needs a non-empty chunk, or chars[0] throws.
        chars[i] = (chars[i].code xor (key xor chunkKey(i))).toChar()
        i++
      }
      while (i < chars.size)
      // intern returns the canonical instance, so equal decoded strings share one object.
      return String(chars).intern()
    }

    private fun chunkKey(position: Int): Int = when (position % 7) {
      0 -> 118; 1 -> 108; 2 -> 76; 3 -> 121; 4 -> 56; 5 -> 22
      else -> 58
    }

    // Decodes the table entry selected by index and key, caching the result.
    private fun decodeString(index: Int, seed: Int, key: Int): String {
      // slot is the low 16 bits of index xor key xor 0x3c67. It must fall within the 17 table
      // entries, or the array access throws.
      val slot = (index xor key xor 0x3c67) and 0xffff
      if (stringCache[slot] == null) {
        val chars = stringTable[slot]!!.toCharArray()
        // The low byte of the first char, passed through substitution, gives an offset that is
        // subtracted from both starting keys.
        val offset = substitution(chars[0].code and 0xff)
        val mixed = seed xor key
        // Even positions start from the low byte of seed xor key and odd positions from its second
        // byte, each minus the offset and wrapped into 0..255. For example, a low byte of 10 with
        // an offset of 20 gives 10 - 20 + 256 = 246.
        var even = (mixed and 0xff) - offset
        if (even < 0) even += 256
        var odd = ((mixed and 0xffff) ushr 8) - offset
        if (odd < 0) odd += 256
        for (i in chars.indices) {
          if (i % 2 == 0) {
            chars[i] = (chars[i].code xor even).toChar()
            // After each char, the key rotates right by 3 within 8 bits and mixes in the decoded
            // char. Every output char therefore depends on all earlier chars of the same parity.
            even = (((even ushr 3) or (even shl 5)) xor chars[i].code) and 0xff
          }
          else {
            chars[i] = (chars[i].code xor odd).toChar()
            odd = (((odd ushr 3) or (odd shl 5)) xor chars[i].code) and 0xff
          }
        }
        // Each slot is decoded once and then served from the cache. The check and the store are
        // not synchronised, so two concurrent first calls may both decode and store equal interned
        // strings.
        stringCache[slot] = String(chars).intern()
      }
      return stringCache[slot]!!
    }

    /**
     * This maps a byte value to another byte value; any input not listed, including 255, maps to
     * 252.
     */
    private fun substitution(value: Int): Int = when (value) {
      0 -> 8; 1 -> 254; 2 -> 111; 3 -> 135; 4 -> 110; 5 -> 64; 6 -> 184; 7 -> 251; 8 -> 25; 9 -> 84
      10 -> 71; 11 -> 200; 12 -> 115; 13 -> 197; 14 -> 76; 15 -> 125; 16 -> 13; 17 -> 148; 18 -> 249; 19 -> 6
      20 -> 227; 21 -> 40; 22 -> 27; 23 -> 103; 24 -> 29; 25 -> 209; 26 -> 122; 27 -> 212; 28 -> 156; 29 -> 82
      30 -> 181; 31 -> 240; 32 -> 176; 33 -> 145; 34 -> 183; 35 -> 28; 36 -> 45; 37 -> 53; 38 -> 229; 39 -> 241
      40 -> 57; 41 -> 89; 42 -> 195; 43 -> 164; 44 -> 160; 45 -> 87; 46 -> 142; 47 -> 16; 48 -> 199; 49 -> 54
      50 -> 24; 51 -> 20; 52 -> 19; 53 -> 242; 54 -> 68; 55 -> 213; 56 -> 245; 57 -> 83; 58 -> 219; 59 -> 170
      60 -> 159; 61 -> 163; 62 -> 9; 63 -> 36; 64 -> 101; 65 -> 234; 66 -> 7; 67 -> 2; 68 -> 143; 69 -> 217
      70 -> 94; 71 -> 50; 72 -> 182; 73 -> 244; 74 -> 47; 75 -> 174; 76 -> 247; 77 -> 144; 78 -> 118; 79 -> 104
      80 -> 190; 81 -> 5; 82 -> 26; 83 -> 128; 84 -> 63; 85 -> 129; 86 -> 225; 87 -> 255; 88 -> 66; 89 -> 223
      90 -> 186; 91 -> 34; 92 -> 194; 93 -> 215; 94 -> 191; 95 -> 96; 96 -> 18; 97 -> 218; 98 -> 222; 99 -> 155
      100 -> 139; 101 -> 73; 102 -> 1; 103 -> 175; 104 -> 22; 105 -> 39; 106 -> 198; 107 -> 232; 108 -> 14; 109 -> 146
      110 -> 220; 111 -> 133; 112 -> 79; 113 -> 31; 114 -> 21; 115 -> 108; 116 -> 99; 117 -> 188; 118 -> 214; 119 -> 60
      120 -> 171; 121 -> 185; 122 -> 69; 123 -> 95; 124 -> 117; 125 -> 237; 126 -> 210; 127 -> 65; 128 -> 85; 129 -> 10
      130 -> 177; 131 -> 30; 132 -> 116; 133 -> 61; 134 -> 158; 135 -> 62; 136 -> 124; 137 -> 35; 138 -> 166; 139 -> 59
      140 -> 206; 141 -> 4; 142 -> 233; 143 -> 33; 144 -> 221; 145 -> 32; 146 -> 23; 147 -> 207; 148 -> 201; 149 -> 12
      150 -> 239; 151 -> 138; 152 -> 136; 153 -> 238; 154 -> 0; 155 -> 55; 156 -> 130; 157 -> 44; 158 -> 231; 159 -> 56
      160 -> 236; 161 -> 106; 162 -> 250; 163 -> 51; 164 -> 90; 165 -> 67; 166 -> 3; 167 -> 113; 168 -> 134; 169 -> 154
      170 -> 162; 171 -> 121; 172 -> 78; 173 -> 88; 174 -> 123; 175 -> 93; 176 -> 72; 177 -> 141; 178 -> 98; 179 -> 70
      180 -> 178; 181 -> 216; 182 -> 126; 183 -> 196; 184 -> 161; 185 -> 246; 186 -> 48; 187 -> 114; 188 -> 243; 189 -> 131
      190 -> 80; 191 -> 112; 192 -> 203; 193 -> 230; 194 -> 105; 195 -> 43; 196 -> 153; 197 -> 102; 198 -> 109; 199 -> 169
      200 -> 173; 201 -> 211; 202 -> 37; 203 -> 168; 204 -> 192; 205 -> 152; 206 -> 100; 207 -> 15; 208 -> 81; 209 -> 41
      210 -> 204; 211 -> 157; 212 -> 179; 213 -> 167; 214 -> 187; 215 -> 42; 216 -> 46; 217 -> 235; 218 -> 151; 219 -> 52
      220 -> 11; 221 -> 150; 222 -> 137; 223 -> 224; 224 -> 228; 225 -> 202; 226 -> 180; 227 -> 92; 228 -> 253; 229 -> 165
      230 -> 147; 231 -> 172; 232 -> 189; 233 -> 120; 234 -> 119; 235 -> 205; 236 -> 107; 237 -> 91; 238 -> 97; 239 -> 49
      240 -> 75; 241 -> 17; 242 -> 208; 243 -> 140; 244 -> 248; 245 -> 38; 246 -> 77; 247 -> 132; 248 -> 193; 249 -> 226
      250 -> 149; 251 -> 86; 252 -> 74; 253 -> 58; 254 -> 127
      else -> 252
    }
  }
}
