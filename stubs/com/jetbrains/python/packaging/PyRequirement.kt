// Stand-in for the host's Python support: requirements as written in requirements.txt or setup.py,
// their version specifiers, and a plain PEP 508/440 line parser and version comparison.
package com.jetbrains.python.packaging

/** A declared requirement: [name] as written, its version clauses, and [installOptions] = the literal as written. */
class PyRequirement(
  val name: String,
  val versionSpecs: List<PyRequirementVersionSpec>,
  val installOptions: List<String>,
  val extras: String = "",
) {
  override fun toString() = installOptions.firstOrNull() ?: name
}

enum class PyRequirementRelation(val presentableText: String) {
  LT("<"), LTE("<="), GT(">"), GTE(">="), EQ("=="), NE("!="), COMPATIBLE("~="), STR_EQ("===");

  companion object {
    fun fromText(text: String): PyRequirementRelation? = entries.firstOrNull { it.presentableText == text }
  }
}

/** One clause such as `>=2.0` of a requirement. */
class PyRequirementVersionSpec(val relation: PyRequirementRelation, val version: String) {
  /** Whether [candidate] satisfies this clause (PEP 440 comparison, `==x.*` prefix matching). */
  fun matches(candidate: String): Boolean = when (relation) {
    PyRequirementRelation.STR_EQ -> candidate.trim().equals(version.trim(), ignoreCase = true)
    PyRequirementRelation.EQ -> PyVersions.equalTo(candidate, version)
    PyRequirementRelation.NE -> !PyVersions.equalTo(candidate, version)
    PyRequirementRelation.LT -> PyVersions.compare(candidate, version) < 0
    PyRequirementRelation.LTE -> PyVersions.compare(candidate, version) <= 0
    PyRequirementRelation.GT -> PyVersions.compare(candidate, version) > 0
    PyRequirementRelation.GTE -> PyVersions.compare(candidate, version) >= 0
    PyRequirementRelation.COMPATIBLE -> {
      // ~=X.Y.Z means >=X.Y.Z together with ==X.Y.*
      val release = PyVersions.release(version)
      val prefix = if (release.size > 1) release.dropLast(1).joinToString(".") + ".*" else "${release.firstOrNull() ?: 0}.*"
      PyVersions.compare(candidate, version) >= 0 && PyVersions.equalTo(candidate, prefix)
    }
  }

  override fun toString() = relation.presentableText + version
}

/** PEP 503 normalised project name: lower case, runs of `-`, `_`, `.` as one `-`. */
fun normalizePackageName(name: String): String = name.trim().lowercase().replace(Regex("[-_.]+"), "-")

/** Version comparison after PEP 440; strings it does not recognise are compared part by part. */
object PyVersions {
  private val PEP440 = Regex(
    """^v?(?:(\d+)!)?(\d+(?:\.\d+)*)""" +
      """(?:[-_.]?(a|alpha|b|beta|c|rc|pre|preview)[-_.]?(\d*))?""" +
      """(?:-(\d+)|[-_.]?(post|rev|r)[-_.]?(\d*))?""" +
      """(?:[-_.]?(dev)[-_.]?(\d*))?""" +
      """(?:\+([a-z0-9._-]*))?$"""
  )

  private class Parsed(val epoch: Long, val release: List<Long>, val pre: Pair<Int, Long>?, val post: Long?, val dev: Long?, val local: String?)

  private fun number(s: String): Long = s.toBigIntegerOrNull()?.min(Long.MAX_VALUE.toBigInteger())?.toLong() ?: 0

  private fun parse(version: String): Parsed? {
    val g = PEP440.matchEntire(version.trim().lowercase())?.groupValues ?: return null
    val pre = g[3].takeIf { it.isNotEmpty() }?.let {
      val rank = when (it) { "a", "alpha" -> 0; "b", "beta" -> 1; else -> 2 }
      rank to number(g[4])
    }
    val post = when {
      g[5].isNotEmpty() -> number(g[5])
      g[6].isNotEmpty() -> number(g[7])
      else -> null
    }
    val dev = if (g[8].isNotEmpty()) number(g[9]) else null
    return Parsed(number(g[1]), g[2].split('.').map(::number), pre, post, dev, g[10].ifEmpty { null })
  }

  /** Release numbers of [version] (`1.4.5` → [1, 4, 5]); unparsable parts count as 0. */
  fun release(version: String): List<Long> =
    parse(version)?.release ?: version.trim().split('.').map { p -> p.takeWhile { it.isDigit() }.toLongOrNull() ?: 0 }

  private fun cmpRelease(a: List<Long>, b: List<Long>): Int {
    for (i in 0 until maxOf(a.size, b.size)) {
      val c = (a.getOrNull(i) ?: 0).compareTo(b.getOrNull(i) ?: 0)
      if (c != 0) return c
    }
    return 0
  }

  /** Negative, zero or positive as [a] is older than, equal to or newer than [b]. */
  fun compare(a: String, b: String): Int {
    val pa = parse(a)
    val pb = parse(b)
    if (pa == null || pb == null) return comparePlain(a, b)
    pa.epoch.compareTo(pb.epoch).let { if (it != 0) return it }
    cmpRelease(pa.release, pb.release).let { if (it != 0) return it }
    // A bare dev release sorts before pre-releases; a final release after them.
    fun preKey(p: Parsed): Pair<Int, Long> = p.pre ?: if (p.dev != null && p.post == null) -1 to 0L else 3 to 0L
    val ka = preKey(pa); val kb = preKey(pb)
    ka.first.compareTo(kb.first).let { if (it != 0) return it }
    ka.second.compareTo(kb.second).let { if (it != 0) return it }
    (pa.post ?: -1).compareTo(pb.post ?: -1).let { if (it != 0) return it }
    (pa.dev ?: Long.MAX_VALUE).compareTo(pb.dev ?: Long.MAX_VALUE).let { if (it != 0) return it }
    return (pa.local ?: "").compareTo(pb.local ?: "")
  }

  /** `==` of PEP 440: [spec] may end in `.*` (prefix match); a local part is ignored unless [spec] has one. */
  fun equalTo(candidate: String, spec: String): Boolean {
    val s = spec.trim()
    if (s.endsWith(".*")) {
      val prefix = release(s.removeSuffix(".*"))
      val cand = release(candidate)
      return prefix.indices.all { (cand.getOrNull(it) ?: 0) == prefix[it] }
    }
    val specHasLocal = s.contains('+')
    val c = if (specHasLocal) candidate else candidate.substringBefore('+')
    return compare(c, s) == 0
  }

  /** Part by part: numeric parts numerically, others as text, missing parts as 0. */
  private fun comparePlain(a: String, b: String): Int {
    val pa = a.trim().lowercase().split(Regex("[^a-z0-9]+|(?<=\\d)(?=[a-z])|(?<=[a-z])(?=\\d)")).filter { it.isNotEmpty() }
    val pb = b.trim().lowercase().split(Regex("[^a-z0-9]+|(?<=\\d)(?=[a-z])|(?<=[a-z])(?=\\d)")).filter { it.isNotEmpty() }
    return host.compareVersionParts(pa, pb)
  }
}

/**
 * Offsets of the parts of one requirement line, relative to the line's start: the name, the extras,
 * each version clause (operator and version), the end of the literal (before a marker or comment),
 * and the start of a trailing comment.
 */
class RequirementLineParts(
  val line: String,
  val literalStart: Int,
  val literalEnd: Int,
  val nameStart: Int,
  val nameEnd: Int,
  val extras: String,
  val clauses: List<Clause>,
  val commentStart: Int?,
) {
  class Clause(val start: Int, val end: Int, val opStart: Int, val opEnd: Int, val versionStart: Int, val versionEnd: Int)

  val name: String get() = line.substring(nameStart, nameEnd)
  val literal: String get() = line.substring(literalStart, literalEnd)
  val specsStart: Int? get() = clauses.firstOrNull()?.start
  val specsEnd: Int? get() = clauses.lastOrNull()?.end

  fun toRequirement(): PyRequirement = PyRequirement(
    name,
    clauses.mapNotNull { c ->
      PyRequirementRelation.fromText(line.substring(c.opStart, c.opEnd))?.let { PyRequirementVersionSpec(it, line.substring(c.versionStart, c.versionEnd)) }
    },
    listOf(literal),
    extras,
  )
}

/** A plain reader of requirement lines (pip's requirements format and PEP 508 strings). */
object PyRequirementParser {
  private val NAME = Regex("[A-Za-z0-9](?:[A-Za-z0-9._-]*[A-Za-z0-9])?")
  private val OPERATOR = Regex("===|==|!=|<=|>=|~=|<|>")
  private val ARCHIVE = Regex("(?i).*\\.(whl|zip|tar\\.gz|tgz|tar\\.bz2|egg)$")

  /** Start of a comment: `#` at the line's start or after whitespace, outside the literal. */
  fun commentStart(line: String): Int? {
    for (i in line.indices) if (line[i] == '#' && (i == 0 || line[i - 1].isWhitespace())) return i
    return null
  }

  /** The parts of a requirement [line], or null for blank, comment, option (`-r`, `-e`, `--index-url`) and URL/path lines. */
  fun parseLineParts(line: String): RequirementLineParts? {
    val commentStart = commentStart(line)
    val content = if (commentStart != null) line.substring(0, commentStart) else line
    var i = content.indexOfFirst { !it.isWhitespace() }
    if (i < 0 || content[i] == '-') return null
    val nameMatch = NAME.matchAt(content, i) ?: return null
    val nameStart = i
    val nameEnd = nameMatch.range.last + 1
    if (ARCHIVE.matches(nameMatch.value)) return null
    i = nameEnd
    // What may follow a name: blanks, extras, a version clause, a marker, a URL, or the end.
    if (i < content.length && content[i] !in " \t[(<>=!~;@") return null
    fun skipWs() { while (i < content.length && content[i].isWhitespace()) i++ }
    skipWs()
    var extras = ""
    if (i < content.length && content[i] == '[') {
      val close = content.indexOf(']', i)
      if (close < 0) return null
      extras = content.substring(i + 1, close).trim()
      i = close + 1
      skipWs()
    }
    val markerAt = content.indexOf(';', i).let { if (it < 0) content.length else it }
    val clauses = mutableListOf<RequirementLineParts.Clause>()
    if (i < markerAt && content[i] == '@') {
      // name @ URL: no version clauses; the URL ends at whitespace before a marker.
      i = markerAt
    } else {
      var parenthesised = false
      if (i < markerAt && content[i] == '(') { parenthesised = true; i++; skipWs() }
      while (i < markerAt) {
        val op = OPERATOR.matchAt(content, i) ?: break
        val clauseStart = i
        i = op.range.last + 1
        skipWs()
        val versionStart = i
        while (i < markerAt && !content[i].isWhitespace() && content[i] != ',' && content[i] != ')') i++
        if (i == versionStart) break
        clauses += RequirementLineParts.Clause(clauseStart, i, op.range.first, op.range.last + 1, versionStart, i)
        skipWs()
        if (i < markerAt && content[i] == ',') { i++; skipWs() } else break
      }
      if (parenthesised && i < markerAt && content[i] == ')') i++
    }
    val literalEnd = content.substring(0, markerAt).trimEnd().length
    return RequirementLineParts(line, nameStart, literalEnd, nameStart, nameEnd, extras, clauses, commentStart)
  }

  /** One requirement from [line], or null when the line holds none. */
  fun parseLine(line: String): PyRequirement? = parseLineParts(line)?.toRequirement()

  /** The requirements of a requirements.txt text, in order; other lines are skipped. */
  fun parseText(text: String): List<PyRequirement> = text.lines().mapNotNull { parseLine(it.trimEnd('\r')) }
}
