/*
 * Keeps one shared set of enabled log levels in the companion object, which callers add to, remove
 * from and query. ALL expands into six concrete levels and is never stored itself.
 */
package com.cyteto.mobile.sdk.android.utils

class LogUtils {

    companion object {

        fun addLevel(logLevel: LogLevel) {
            if (logLevel == LogLevel.ALL) {
                enabledLevels.add(LogLevel.DEBUG)
                enabledLevels.add(LogLevel.INFO)
                enabledLevels.add(LogLevel.WARN)
                enabledLevels.add(LogLevel.VERBOSE)
                enabledLevels.add(LogLevel.ERROR)
                enabledLevels.add(LogLevel.WTF)
            }
            else {
                enabledLevels.add(logLevel)
            }
        }

        /**
         * Returns false for ALL, because addLevel never stores it.
         */
        fun containsLevel(logLevel: LogLevel): Boolean {
            return enabledLevels.contains(logLevel)
        }

        /**
         * Removing ALL, or a level that is not present, changes nothing.
         */
        fun removeLevel(logLevel: LogLevel) {
            enabledLevels.remove(logLevel)
        }

        fun addLevel(vararg logLevel: LogLevel) {
            // If ALL appears anywhere among the arguments, only the six listed levels are added;
            // an empty call adds nothing.
            if (logLevel.contains(LogLevel.ALL)) {
                enabledLevels.add(LogLevel.DEBUG)
                enabledLevels.add(LogLevel.INFO)
                enabledLevels.add(LogLevel.WARN)
                enabledLevels.add(LogLevel.VERBOSE)
                enabledLevels.add(LogLevel.ERROR)
                enabledLevels.add(LogLevel.WTF)
            }
            else {
                enabledLevels.addAll(logLevel)
            }
        }

        /**
         * Starts empty, so containsLevel is false for every level until addLevel runs; duplicate
         * adds are ignored.
         */
        private val enabledLevels = mutableSetOf<LogLevel>()
    }
}
