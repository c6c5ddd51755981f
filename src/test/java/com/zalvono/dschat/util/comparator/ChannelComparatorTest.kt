/*
 * Checks the channel-list comparators by sorting Channel objects built from a name plus a few
 * flags and comparing the resulting display names in order. NaturalOrderComparator's name order
 * groups channels by section (unread, starred, plain, conversation), sorts flagged channels by
 * their own rules within a section, and compares names naturally. Both NaturalOrderComparator and
 * ChannelTimeOrderComparator take a sort method string that selects between order-time and
 * name-based ordering.
 */
package com.zalvono.dschat.util.comparator

import com.zalvono.dschat.data.model.Channel
import com.zalvono.dschat.data.model.Drawer
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ChannelComparatorTest {
    /**
     * Builds a channel with the given name, applying any extra builder settings the caller passes.
     */
    private fun ch(name: String, build: Channel.Builder.() -> Unit = {}) = Channel.builder().name(name).apply(build).build()

    /**
     * Returns display names in sorted order, so each expected list is the exact required ordering.
     */
    private fun order(comparator: Comparator<Drawer>, vararg channels: Channel) =
        channels.sortedWith(comparator).map { it.displayName() }

    @Test
    fun nameOrderSortsSectionsThenSectionRules() {
        val name = NaturalOrderComparator().sortMethod("NAME")
        assertEquals(
            listOf("u", "s", "c", "v"),
            order(name, ch("v") { conversation(true) }, ch("c"), ch("s") { star(true) }, ch("u") { viewType(Drawer.VIEW_TYPE_UNREAD) }),
        )
        assertEquals(
            listOf("z-bot", "y-enc", "a"),
            order(name, ch("a") { star(true) }, ch("y-enc") { star(true).encrypted(true) }, ch("z-bot") { star(true).synoBot(true) }),
        )
        val unread = Drawer.VIEW_TYPE_UNREAD
        assertEquals(
            listOf("d", "x", "b", "c"),
            order(
                name, ch("c") { viewType(unread).hasFailedPost(true) }, ch("b") { viewType(unread) },
                ch("x") { viewType(unread).synoBot(true) }, ch("d") { viewType(unread).badgeNumber(1).hasFailedPost(true) },
            ),
        )
        // An encrypted channel sorts before a plain one even when neither is starred.
        assertEquals(listOf("b-enc", "a"), order(name, ch("a"), ch("b-enc") { encrypted(true) }))
    }

    @Test
    fun nameOrderComparesDigitRunsByValueIgnoringCaseAndSpaces() {
        assertEquals(
            listOf("item 8", "Item9", "item10", "item11"),
            order(NaturalOrderComparator(), ch("item11"), ch("item10"), ch("Item9"), ch("item 8")),
        )
    }

    @Test
    fun timeOrderUsesOrderAndViewTimes() {
        val channels = arrayOf(ch("a") { channelOrderTime(1) }, ch("b") { channelOrderTime(3) }, ch("c") { encrypted(true).channelOrderTime(2) })
        // With "TIME", channels sort by channelOrderTime in descending order: b (3), c (2), a (1).
        // With any other method string, encrypted c comes first and then names apply.
        assertEquals(listOf("b", "c", "a"), order(NaturalOrderComparator().sortMethod("TIME"), *channels))
        assertEquals(listOf("c", "a", "b"), order(NaturalOrderComparator().sortMethod("other"), *channels))

        assertEquals(
            listOf("s2", "s1", "e", "p", "u", "h", "bot", "d", "g"),
            order(
                ChannelTimeOrderComparator().sortMethod("TIME"),
                ch("g") { conversation(true).totalMemberCount(5).lastViewAt(10) }, ch("d") { conversation(true).totalMemberCount(2) },
                ch("bot") { synoBot(true).lastViewAt(3) }, ch("h") { hidden(true).lastViewAt(9) }, ch("p") { lastViewAt(7) },
                ch("e") { encrypted(true).lastViewAt(1) }, ch("u") { viewType(Drawer.VIEW_TYPE_UNREAD).lastViewAt(5) },
                ch("s1") { star(true).channelOrderTime(1) }, ch("s2") { star(true).channelOrderTime(2) },
            ),
        )
    }
}
