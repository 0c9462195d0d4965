/*
 * Builds the grouped, sectioned list of template placeholders from an optional JSON settings
 * object. formCustomGroups buckets placeholders by group id, makes one group per top-level
 * settings key with its title, subtitle and order, adds default groups for types the settings
 * leave out, and sorts by order and then type ordinal. Each group's entries come from
 * formSectionPlaceholders, which sorts them with SectionOrderComparator, splits them into runs by
 * asset type, orders the runs with SectionKeyComparator and puts a "section" header placeholder
 * before each run. Both comparators read the same settings JSON as the group builder.
 */
package com.dorderio.app.model

import com.dorderio.core.base.getStringResource
import com.dorderio.core.util.optStringOrNull
import com.dorderio.core.util.toGroupId
import com.dorderio.core.util.toJsonKey
import com.dorderio.logos.R
import org.json.JSONObject

data class TemplatePlaceholderGroup(
    val type: TemplatePlaceholdersGroupType,
    val id: String,
    val order: Int,
    val title: String? = null,
    val subtitle: String? = null,
    var entries: List<TemplatePlaceholder> = emptyList()
) {
    companion object {
        /**
         * A getter, so each access builds new groups and fetches the strings again; the `!!`
         * throws if groupKey() returns null for one of these three types.
         */
        val defaultGroups: List<TemplatePlaceholderGroup>
            get() = listOf(
                TemplatePlaceholderGroup(TemplatePlaceholdersGroupType.TEXT, TemplatePlaceholdersGroupType.TEXT.groupKey()!!, 0, getStringResource(R.string.text)),
                TemplatePlaceholderGroup(TemplatePlaceholdersGroupType.MEDIA, TemplatePlaceholdersGroupType.MEDIA.groupKey()!!, 1, getStringResource(R.string.images)),
                TemplatePlaceholderGroup(TemplatePlaceholdersGroupType.STYLE, TemplatePlaceholdersGroupType.STYLE.groupKey()!!, 2, getStringResource(R.string.style))
            )

        /**
         * With null settings no custom groups are made, so the result is just the three default
         * groups in order 0, 1, 2.
         */
        fun formCustomGroups(groupsSettings: JSONObject?, placeholders: Sequence<TemplatePlaceholder>): List<TemplatePlaceholderGroup> {
            val defaultSubtitle = getStringResource(R.string.auto_populate_templates_with_your_own_content)

            // An explicit groupId wins; otherwise the placeholder lands in the group keyed by its
            // asset type's group key.
            val placeholdersPerGroup = placeholders.groupBy {
                it.info.groupId ?: TemplatePlaceholdersGroupType.forAssetType(it.info.type).groupKey()
            }

            val groups = groupsSettings?.keys()?.asSequence()?.map { key ->
                val type = TemplatePlaceholdersGroupType.forKey(key)
                val group = groupsSettings.optJSONObject(key)
                val sectionOrder = group?.optJSONObject("section_order")
                // Gives each asset type a label: the flat "<key>_label" field comes first, then
                // sections.<key>.label, else null so later fallbacks apply.
                val titles = TemplateAssetType.allTypes().associateWith {
                    var label = group?.optStringOrNull("${it.assetKey().toJsonKey()}_label")
                    if (label == null)
                        label = group?.optJSONObject("sections")?.optJSONObject(it.assetKey().toJsonKey())?.optStringOrNull("label")
                    label
                }
                // Tries the raw settings key first, then its toJsonKey().toGroupId() form, so
                // placeholders keyed in either form are found.
                val entries = placeholdersPerGroup[key] ?: placeholdersPerGroup[key.toJsonKey().toGroupId()] ?: emptyList()
                // optInt yields 0 when "order" is absent, and a missing group object also falls
                // back to 0.
                val order = group?.optInt("order") ?: 0
                var title = group?.optStringOrNull("label")
                // A media label that only repeats the raw group key is swapped for the localized
                // images string.
                if (type == TemplatePlaceholdersGroupType.MEDIA && title == TemplatePlaceholdersGroupType.MEDIA.groupKey())
                    title = getStringResource(R.string.images)
                var subtitle = group?.optStringOrNull("main_label") // Overrides the subtitle specified at the `sections` level below.
                if (subtitle == null)
                    subtitle = group?.optJSONObject("sections")?.optJSONObject("main")?.optStringOrNull("label") ?: defaultSubtitle
                TemplatePlaceholderGroup(type, key, order, title, subtitle, formSectionPlaceholders(entries, sectionOrder, titles, groupsSettings))
            }?.toMutableList() ?: mutableListOf()

            // Default groups fill in any group type that the settings don't define
            groups.addAll(defaultGroups.filter { group -> groups.none { it.type == group.type } })
            // Ties in order fall back to enum ordinal; for example, a custom group and the default
            // TEXT group both at order 0 are ordered by their types' ordinals.
            return groups.sortedWith(compareBy<TemplatePlaceholderGroup>({ it.order }, { it.type.ordinal })).toList()
        }

        fun formSectionPlaceholders(
            entries: List<TemplatePlaceholder>,
            sectionOrder: JSONObject? = null,
            sectionTitles: Map<TemplateAssetType, String?> = emptyMap(),
            groupsSettings: JSONObject? = null
        ): List<TemplatePlaceholder> {
            // groupBy keeps first-appearance order and sortedWith is stable, so each type's assets
            // stay in comparator order behind a header of order 0. The header title is taken from
            // sectionTitles, then the settings (by asset key or the first asset's groupId), then
            // the type's title resource.
            return entries.sortedWith(SectionOrderComparator(groupsSettings))
                .groupBy { it.info.type }
                .entries
                .sortedWith(SectionKeyComparator(sectionOrder))
                .map { (type, assets) ->
                    listOf(
                        TemplatePlaceholder(
                            PlaceholderInfo(
                                "section",
                                TemplateAssetType.SECTION,
                                sectionTitles[type] ?: groupsSettings?.let { settings ->
                                    (settings.optJSONObject(type.assetKey()) ?: settings.optJSONObject(assets.firstOrNull()?.info?.groupId))?.let { section ->
                                        section.optStringOrNull("${type.assetKey().toJsonKey()}_label")
                                            ?: section.optJSONObject("sections")?.optJSONObject(type.assetKey().toJsonKey())?.optStringOrNull("label")
                                    }
                                } ?: TemplateAssetType.titleResIds()[type]?.let(::getStringResource),
                                0
                            )
                        )
                    ).plus(assets)
                }
                .flatten()
        }
    }

    // Orders placeholders by their section's configured order first, then by their own order
    class SectionOrderComparator<T>(private val groupsSettings: JSONObject?) : Comparator<T> {

        /**
         * Callers must pass TemplatePlaceholder items, since both arguments are cast to it.
         */
        override fun compare(p0: T, p1: T): Int {
            val info0 = (p0 as TemplatePlaceholder).info
            val info1 = (p1 as TemplatePlaceholder).info

            val priority0 = groupsSettings?.optJSONObject(info0.groupId)?.optJSONObject("sections")?.optJSONObject(info0.type.assetKey().toJsonKey())
                    ?.optInt("order") ?: 0
            val priority1 = groupsSettings?.optJSONObject(info1.groupId)?.optJSONObject("sections")?.optJSONObject(info1.type.assetKey().toJsonKey())
                ?.optInt("order") ?: 0

            // Example: section order 2 with own order 5 gives 2005, which sorts after section
            // order 1 with own order 900, giving 1900.
            return compareValues(priority0 * 1000 + info0.order, priority1 * 1000 + info1.order)
        }
    }

    /**
     * Orders the Map.Entry runs produced by groupBy in formSectionPlaceholders.
     */
    class SectionKeyComparator<T>(private val sectionOrder: JSONObject?) : Comparator<T> {

        override fun compare(p0: T, p1: T): Int {
            // Keys are looked up with the raw assetKey(). Absent keys give 0, and a null
            // sectionOrder makes every pair equal, so the stable sort keeps the incoming order.
            return compareValues(
                sectionOrder?.optInt((p0 as Map.Entry<TemplateAssetType, *>).key.assetKey()),
                sectionOrder?.optInt((p1 as Map.Entry<TemplateAssetType, *>).key.assetKey())
            )
        }
    }
}
