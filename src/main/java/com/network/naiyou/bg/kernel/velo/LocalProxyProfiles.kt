/*
 * Stores local profiles as a JSON array, plus a separate API front string, in VeloSettings.store.
 * Every helper reads the current stored list, so changes are seen only after save.
 */
package com.network.naiyou.bg.kernel.velo

import com.google.gson.Gson

import kotlin.collections.LinkedHashSet

/** Locally stored proxy profiles and the API front setting. */
object LocalProxyProfiles {
  private const val KEY = "VELO_LOCAL_PROFILES"
  private val gson = Gson()

  /**
   * A missing key gives an empty list rather than null.
   */
  fun all(): List<LocalProfile> = VeloSettings.store.decodeString(KEY)?.let {
    gson.fromJson(it, Array<LocalProfile>::class.java).toList()
  } ?: emptyList()

  fun save(profiles: List<LocalProfile>): Boolean = VeloSettings.store.encode(KEY, gson.toJson(profiles))

  var apiFront: String?
    get() = VeloSettings.store.decodeString("VELO_API_FRONT")
    set(value) {
      if (value == null) VeloSettings.store.removeValueForKey("VELO_API_FRONT")
      else VeloSettings.store.encode("VELO_API_FRONT", value)
    }

  fun eligibleApiFront(profile: LocalProfile): Boolean =
    profile.type != "chain" && profile.front == null && profile.error() == null

  /** True when following front references from the profile reaches a profile already visited. */
  fun localCycle(profile: LocalProfile, profiles: List<LocalProfile>): Boolean {
    // The edited profile replaces any stored one with the same id, so unsaved edits are checked.
    val draft = profiles.associateBy { it.id } + (profile.id to profile)
    val seen = LinkedHashSet<String>()
    var current: String? = profile.id
    while (current != null && draft.containsKey(current)) {
      // A front id that is not in the draft ends the walk without reporting a cycle.
      if (!seen.add(current)) return true
      current = draft[current]?.front
    }
    return false
  }

  /**
   * Only ids starting with "local:" are looked up, and each call reloads and parses the whole
   * stored list.
   */
  fun name(id: String?): String? =
    if (id?.startsWith("local:") == true) all().firstOrNull { it.id == id }?.name else null

  /**
   * A non-blank panelId is preferred; otherwise the reference falls back to the guid.
   */
  fun subscriptionRef(guid: String, panelId: String?): String =
    if (panelId != null && !panelId.isNullOrBlank()) "subscription-id:$panelId"
    else "subscription-name:$guid"
}
