/*
 * Returns a new Date on each call, set to the current system clock time.
 */
package com.prilerex.hivecore

import java.util.Date

object HiveTime {
    fun getHiveTime(): Date = Date()
}
