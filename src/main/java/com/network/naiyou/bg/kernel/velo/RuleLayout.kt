/*
 * Holds user edits over managed rules: custom rules, display order, line overrides and removed
 * ids, each change returning a new copy.
 */
package com.network.naiyou.bg.kernel.velo

data class RuleLayout(
  val custom: List<SavedRule> = emptyList(),
  val order: List<String> = emptyList(),
  val overrides: Map<String, String> = emptyMap(),
  val removed: Set<String> = emptySet(),
) {
  /**
   * Custom rules are edited in place, while built-in ones gain an override and are no longer
   * marked removed.
   */
  fun update(rule: ManagedRule, line: String) =
    if (rule.custom) copy(custom = custom.map { if (it.id == rule.id) it.copy(line = line) else it })
    else copy(overrides = overrides + (rule.id to line), removed = removed - rule.id)

  fun delete(rule: ManagedRule) =
    if (rule.custom) copy(custom = custom.filterNot { it.id == rule.id }, order = order - rule.id)
    else copy(order = order - rule.id, overrides = overrides - rule.id, removed = removed + rule.id)

  // Entries not in visible keep their slots; slots of visible entries are refilled in the new order.
  fun reordered(visible: List<String>): RuleLayout {
    val movable = visible.toHashSet()
    val values = visible.iterator()
    // With order [a,b,c,d] and visible [c,a,e], the slots give [c,b,a,d], then the leftover e is
    // appended to make [c,b,a,d,e]; distinct drops repeats.
    return copy(order = (order.map { if (it in movable) values.takeIf { i -> i.hasNext() }?.next() ?: it else it } + values.asSequence()).distinct())
  }

  companion object {
    /**
     * Ids count only the kept lines, after blank and #-prefixed ones are skipped.
     */
    fun fromLegacy(text: String) = RuleLayout(custom = text.lineSequence().map(String::trim)
      .filter(String::isNotEmpty).filterNot { it.startsWith("#") }
      .mapIndexed { index, line -> SavedRule("legacy:$index", line) }.toList())
  }
}
