/*
 * Serves the backend side of the remote inline-completion API by finding the editor, its alive
 * session and its BackendInlineCompletionHandler, then passing the call to that handler. Work that
 * touches editors or the handler runs on Dispatchers.EDT. logAndIgnoreExceptions wraps every entry
 * point, so a thrown exception is logged and turned into a default (null, Unit or an empty
 * RpcFlow) instead of reaching the caller. The companion unpacks a string table in its init block,
 * and decryptString builds trace text from it, but only when trace logging is on.
 */
package com.intellij.codeInsight.inline.completion.backend.split

import com.intellij.codeInsight.inline.completion.logs.InlineCompletionUsageTracker
import com.intellij.codeInsight.inline.completion.session.InlineCompletionSession
import com.intellij.codeInsight.inline.completion.session.InlineCompletionSessionId
import com.intellij.codeInsight.inline.completion.split.BackendInlineCompletionRemoteApi
import com.intellij.codeInsight.inline.completion.split.InlineCompletionBackendEvent
import com.intellij.codeInsight.inline.completion.split.InlineCompletionTooltipAction
import com.intellij.codeInsight.inline.completion.split.getAliveSessionWithIdOrNull
import com.intellij.codeInsight.inline.completion.split.rpc.InlineCompletionRequestRpc
import com.intellij.codeInsight.inline.completion.split.rpc.SignedInlineCompletionSuggestionRpc
import com.intellij.codeInsight.inline.completion.split.rpc.fromRpc
import com.intellij.codeInsight.inline.completion.split.rpc.toRpc
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.impl.SimpleDataContext
import com.intellij.openapi.application.EDT
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.impl.EditorId
import com.intellij.openapi.editor.impl.findEditorOrNull
import com.jetbrains.rdserver.requests.awaitPatchEngine

import fleet.rpc.core.RpcFlow
import fleet.rpc.core.toRpc

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.withContext

import org.jetbrains.concurrency.errorIfNotMessage

/**
 * Has no fields of its own; the string tables and the logger it reads are companion state shared
 * by all instances.
 */
internal class BackendInlineCompletionRemoteApiImpl : BackendInlineCompletionRemoteApi {

  override suspend fun getBackendSuggestion(
    requestRpc: InlineCompletionRequestRpc,
    expectedEditorVersion: Int
  ): SignedInlineCompletionSuggestionRpc? = logAndIgnoreExceptions(null) {
    // Waits on awaitPatchEngine before the request is converted, so fromRpc and the editor lookup
    // run only after that suspension returns.
    awaitPatchEngine()
    // A null from fromRpc means the request could not be turned into a local request, so the call
    // answers null after an optional trace.
    val request = requestRpc.fromRpc() ?: run {
      if (LOG.isTraceEnabled) {
        // Only the low 32 bits of this constant reach decryptString, through toInt(); each method
        // uses its own constant.
        val key = 69369083416108L
        // The two table strings wrap requestRpc, and the concatenation is built only inside the
        // isTraceEnabled check.
        LOG.trace(decryptString(-1066647660 - -19706, -1066647660 - -(-19974).toChar().code, key.toInt()) + requestRpc +
                  decryptString(-1066647660 - -19707, -1066647660 - -(-19562).toChar().code, key.toInt()))
      }
      return@logAndIgnoreExceptions null
    }
    val sessionId = requestRpc.sessionId
    val handler = BackendInlineCompletionHandler.getOrNullLogging(request.editor) ?: return@logAndIgnoreExceptions null
    // The flow is obtained on the EDT; a null flow means the handler has no suggestion for this
    // request, session and expected editor version.
    val signedSuggestionChannel = withContext(Dispatchers.EDT) {
      handler.getSignedSuggestionFlow(request, expectedEditorVersion, sessionId)
    } ?: return@logAndIgnoreExceptions null
    // firstOrNull suspends until the first signed suggestion arrives and ignores any later ones; a
    // flow that completes empty gives null.
    val suggestion = signedSuggestionChannel.firstOrNull() ?: return@logAndIgnoreExceptions null
    // The suggestion is converted against the same editor the request resolved to.
    suggestion.toRpc(request.editor)
  }

  /**
   * Ends an alive session with the given finish type; an unknown editor, session or handler makes
   * the call do nothing.
   */
  override suspend fun hideFromFrontend(
    editorId: EditorId,
    sessionId: InlineCompletionSessionId,
    finishType: InlineCompletionUsageTracker.ShownEvents.FinishType
  ): Unit = logAndIgnoreExceptions(Unit) {
    withContext(Dispatchers.EDT) {
      val editor = editorId.findEditorOrNullLogging() ?: return@withContext
      // Uses the plain lookup, so a session that is missing or no longer alive is skipped without
      // a trace message.
      val session = InlineCompletionSession.getAliveSessionWithIdOrNull(editor, sessionId) ?: return@withContext
      BackendInlineCompletionHandler.getOrNullLogging(editor)?.hardHide(session.context, finishType)
    }
  }

  /**
   * Runs a tooltip action on the backend, passing a data context built from the session's own
   * request.
   */
  override suspend fun invokeTooltipAction(editorId: EditorId,
                                           sessionId: InlineCompletionSessionId,
                                           action: InlineCompletionTooltipAction): Unit = logAndIgnoreExceptions(Unit) {
    withContext(Dispatchers.EDT) {
      val editor = editorId.findEditorOrNullLogging() ?: return@withContext
      // Uses the logging lookup, so a stale sessionId is traced together with the editor before
      // the call returns.
      val session = InlineCompletionSession.getAliveSessionWithIdOrNullLogging(editor, sessionId) ?: return@withContext
      val dataContext = constructDataContextForAction(session)
      BackendInlineCompletionHandler.getOrNullLogging(editor)?.invokeTooltipAction(session, action, dataContext)
    }
  }

  /**
   * Exposes the handler's backendEvents as an RpcFlow; when the editor or the handler is missing,
   * the caller gets an empty flow and nothing is traced.
   */
  override suspend fun getBackendEvents(editorId: EditorId): RpcFlow<InlineCompletionBackendEvent> = logAndIgnoreExceptions(RpcFlow.empty()) {
    withContext(Dispatchers.EDT) {
      val editor = editorId.findEditorOrNull() ?: return@withContext RpcFlow.empty()
      val handler = BackendInlineCompletionHandler.getOrNull(editor) ?: return@withContext RpcFlow.empty()
      handler.backendEvents.toRpc()
    }
  }

  /**
   * Fills three keys from session.request: the project taken from its file, its editor and its PSI
   * file.
   */
  private fun constructDataContextForAction(session: InlineCompletionSession): DataContext = SimpleDataContext.builder()
    .add(CommonDataKeys.PROJECT, session.request.file.project)
    .add(CommonDataKeys.EDITOR, session.request.editor)
    .add(CommonDataKeys.PSI_FILE, session.request.file)
    .build()

  /**
   * Wraps findEditorOrNull so that a failed lookup writes a trace line naming this EditorId.
   */
  internal fun EditorId.findEditorOrNullLogging(): Editor? {
    val key = 86798995176889L
    return findEditorOrNull() ?: run {
      if (LOG.isTraceEnabled) {
        LOG.trace(decryptString(-2001045690 - 30760, -2001045690 + -(-11829).toChar().code, key.toInt()) + this)
      }
      return null
    }
  }

  /**
   * Wraps getAliveSessionWithIdOrNull and traces both the session id and the editor when no alive
   * session matches.
   */
  internal fun InlineCompletionSession.Companion.getAliveSessionWithIdOrNullLogging(editor: Editor,
                                                                                   sessionId: InlineCompletionSessionId): InlineCompletionSession? {
    val key = 93500601007075L
    return getAliveSessionWithIdOrNull(editor, sessionId) ?: run {
      if (LOG.isTraceEnabled) {
        LOG.trace(decryptString(837013020 + 27435, 837013020 + (-20695).toChar().code, key.toInt()) + sessionId +
                  decryptString(837013020 + 27434, 837013020 + 31367, key.toInt()) + editor)
      }
      return null
    }
  }

  /**
   * Wraps getOrNull and traces the editor that has no handler attached.
   */
  internal fun BackendInlineCompletionHandler.Companion.getOrNullLogging(editor: Editor): BackendInlineCompletionHandler? {
    val key = 111159101307982L
    return getOrNull(editor) ?: run {
      if (LOG.isTraceEnabled) {
        LOG.trace(decryptString(-1052754240 - -(-16348).toChar().code, 1052754240 - 30464, key.toInt()) + editor)
      }
      return null
    }
  }

  /**
   * Because it is inline, the block can call suspend functions, and return@logAndIgnoreExceptions
   * in callers exits with a value. Any Throwable goes to errorIfNotMessage and is replaced by
   * defaultValue.
   */
  private inline fun <T> logAndIgnoreExceptions(defaultValue: T, block: () -> T): T {
    return try {
      block()
    }
    catch (e: Throwable) {
      LOG.errorIfNotMessage(e)
      defaultValue
    }
  }

  companion object {
    /**
     * Holds ten slots filled by the init block; decryptString reads a slot only on the first
     * request for its index.
     */
    private val encryptedStrings: Array<String?>

    init {
      // Unpacks the length-prefixed segments of the two packed strings into the encrypted string table.
      val table = arrayOfNulls<String>(10)
      var count = 0
      var data = ""
      var dataLength = data.length
      // The first segment length comes from this literal's char code; every later length is read
      // from data at the current position.
      var segmentLength = '\u001c'.code
      var position = -1
      var salt = 107
      var lastPart = false
      while (dataLength > 0) {
        position++
        val chars = data.substring(position, position + segmentLength).toCharArray()
        var charIndex = 0
        do {
          // Each character is XORed with the salt combined with a mask; the mask repeats every
          // seven characters.
          val mask = when (charIndex % 7) {
            0 -> 95
            1 -> 55
            2 -> 74
            3 -> 85
            4 -> 28
            5 -> 76
            else -> 51
          }
          chars[charIndex] = (chars[charIndex].code xor (salt xor mask)).toChar()
          charIndex++
        } while (charIndex < chars.size)
        // Each decoded segment fills the next slot and is interned.
        table[count++] = String(chars).intern()
        position += segmentLength
        // While characters remain, the character at position gives the next segment's length.
        if (position < dataLength) {
          segmentLength = data[position].code
          continue
        }
        if (lastPart) {
          break
        }
        // After the first string is used up, the loop switches once to the second string, with its
        // own first length and salt 96; lastPart stops the loop after that string.
        data = ""
        dataLength = data.length
        segmentLength = ')'.code
        position = -1
        salt = 96
        lastPart = true
      }
      encryptedStrings = table
    }

    /**
     * Lazily filled cache with the same ten slots as encryptedStrings.
     */
    private val decryptedStrings = arrayOfNulls<String>(10)

    private val LOG = logger<BackendInlineCompletionRemoteApiImpl>()

    // Decrypts an entry of the string table on first use and caches the result.
    private fun decryptString(indexPart: Int, keyPart: Int, methodKey: Int): String {
      // The index keeps only the low 16 bits of the mixed value; for example, a result of 0x10003
      // selects slot 3.
      val index = (indexPart xor methodKey xor 0xffffc2a2.toInt()) and 0xffff
      if (decryptedStrings[index] == null) {
        // An index past the table or an empty slot leaves no characters to decode.
        val chars = encryptedStrings.getOrNull(index).orEmpty().toCharArray()
        // The low byte of the first character picks an offset from this table; a missing first
        // character counts as 0.
        val offset = when ((chars.firstOrNull()?.code ?: 0) and 0xff) {
          0 -> 100; 1 -> 73; 2 -> 209; 3 -> 160; 4 -> 35; 5 -> 127; 6 -> 98; 7 -> 72
          8 -> 38; 9 -> 154; 10 -> 224; 11 -> 85; 12 -> 109; 13 -> 9; 14 -> 149; 15 -> 90
          16 -> 219; 17 -> 88; 18 -> 80; 19 -> 91; 20 -> 19; 21 -> 86; 22 -> 132; 23 -> 195
          24 -> 11; 25 -> 43; 26 -> 254; 27 -> 231; 28 -> 161; 29 -> 125; 30 -> 232; 31 -> 214
          32 -> 16; 33 -> 18; 34 -> 187; 35 -> 240; 36 -> 31; 37 -> 8; 38 -> 233; 39 -> 252
          40 -> 244; 41 -> 42; 42 -> 92; 43 -> 141; 44 -> 70; 45 -> 203; 46 -> 168; 47 -> 52
          48 -> 30; 49 -> 178; 50 -> 118; 51 -> 155; 52 -> 115; 53 -> 14; 54 -> 101; 55 -> 164
          56 -> 218; 57 -> 108; 58 -> 25; 59 -> 199; 60 -> 81; 61 -> 76; 62 -> 105; 63 -> 135
          64 -> 150; 65 -> 62; 66 -> 137; 67 -> 113; 68 -> 39; 69 -> 110; 70 -> 96; 71 -> 75
          72 -> 41; 73 -> 5; 74 -> 152; 75 -> 201; 76 -> 229; 77 -> 145; 78 -> 158; 79 -> 163
          80 -> 253; 81 -> 121; 82 -> 170; 83 -> 87; 84 -> 133; 85 -> 138; 86 -> 34; 87 -> 123
          88 -> 151; 89 -> 236; 90 -> 60; 91 -> 172; 92 -> 173; 93 -> 208; 94 -> 1; 95 -> 221
          96 -> 226; 97 -> 186; 98 -> 129; 99 -> 2; 100 -> 50; 101 -> 120; 102 -> 32; 103 -> 47
          104 -> 185; 105 -> 51; 106 -> 198; 107 -> 27; 108 -> 56; 109 -> 167; 110 -> 197; 111 -> 99
          112 -> 230; 113 -> 45; 114 -> 10; 115 -> 247; 116 -> 58; 117 -> 210; 118 -> 139; 119 -> 106
          120 -> 196; 121 -> 182; 122 -> 250; 123 -> 54; 124 -> 180; 125 -> 112; 126 -> 183; 127 -> 146
          128 -> 102; 129 -> 12; 130 -> 77; 131 -> 6; 132 -> 234; 133 -> 242; 134 -> 17; 135 -> 213
          136 -> 211; 137 -> 37; 138 -> 93; 139 -> 111; 140 -> 225; 141 -> 191; 142 -> 4; 143 -> 142
          144 -> 249; 145 -> 94; 146 -> 136; 147 -> 84; 148 -> 59; 149 -> 114; 150 -> 207; 151 -> 156
          152 -> 49; 153 -> 65; 154 -> 117; 155 -> 116; 156 -> 205; 157 -> 28; 158 -> 48; 159 -> 223
          160 -> 153; 161 -> 131; 162 -> 157; 163 -> 124; 164 -> 36; 165 -> 21; 166 -> 0; 167 -> 79
          168 -> 192; 169 -> 74; 170 -> 190; 171 -> 53; 172 -> 148; 173 -> 220; 174 -> 130; 175 -> 78
          176 -> 29; 177 -> 235; 178 -> 33; 179 -> 243; 180 -> 134; 181 -> 126; 182 -> 7; 183 -> 189
          184 -> 22; 185 -> 194; 186 -> 255; 187 -> 69; 188 -> 63; 189 -> 193; 190 -> 26; 191 -> 176
          192 -> 95; 193 -> 103; 194 -> 181; 195 -> 239; 196 -> 171; 197 -> 248; 198 -> 104; 199 -> 128
          200 -> 184; 201 -> 206; 202 -> 71; 203 -> 13; 204 -> 24; 205 -> 119; 206 -> 15; 207 -> 46
          208 -> 238; 209 -> 67; 210 -> 89; 211 -> 200; 212 -> 82; 213 -> 159; 214 -> 179; 215 -> 64
          216 -> 57; 217 -> 222; 218 -> 251; 219 -> 165; 220 -> 55; 221 -> 83; 222 -> 122; 223 -> 40
          224 -> 237; 225 -> 174; 226 -> 23; 227 -> 175; 228 -> 212; 229 -> 68; 230 -> 144; 231 -> 166
          232 -> 44; 233 -> 215; 234 -> 202; 235 -> 177; 236 -> 3; 237 -> 228; 238 -> 188; 239 -> 204
          240 -> 61; 241 -> 143; 242 -> 246; 243 -> 66; 244 -> 140; 245 -> 227; 246 -> 162; 247 -> 107
          248 -> 217; 249 -> 20; 250 -> 216; 251 -> 169; 252 -> 245; 253 -> 241; 254 -> 147
          else -> 97
        }
        val mixedKey = keyPart xor methodKey
        // Subtracting the offset can go negative and is wrapped into 0..255; for example, a low
        // byte of 10 with offset 35 gives -25, which becomes 231.
        var evenKey = (mixedKey and 0xff) - offset
        if (evenKey < 0) {
          evenKey += 256
        }
        // The odd-position key comes from the second byte of the mixed key in the same way.
        var oddKey = ((mixedKey and 0xffff) ushr 8) - offset
        if (oddKey < 0) {
          oddKey += 256
        }
        // Even and odd positions use separate keys. After each character, its key is rotated right
        // by three bits within a byte (1 becomes 32) and XORed with the character just decoded, so
        // every output depends on the earlier characters of the same parity.
        for (charIndex in chars.indices) {
          if (charIndex % 2 == 0) {
            chars[charIndex] = (chars[charIndex].code xor evenKey).toChar()
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[charIndex].code) and 0xff
          }
          else {
            chars[charIndex] = (chars[charIndex].code xor oddKey).toChar()
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[charIndex].code) and 0xff
          }
        }
        // The decoded text is cached, so later calls with the same index skip the decoding.
        decryptedStrings[index] = String(chars).intern()
      }
      // The slot was filled either on an earlier call or just above.
      return decryptedStrings[index]!!
    }
  }
}
