/*
 * Orders scheduled posts ascending by scheduledAt; compareValues sorts any null values before
 * non-null ones.
 */
package com.dorderio.app.utilities

import com.dorderio.app.model.ScheduledPost
import java.util.Comparator

class ScheduledPostComparator : Comparator<ScheduledPost> {

    override fun compare(p0: ScheduledPost, p1: ScheduledPost): Int = compareValues(p0.scheduledAt, p1.scheduledAt)
}
