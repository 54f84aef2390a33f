package com.cyteto.mobile.sdk.android.utils

/**
 * Log levels for LogUtils; ALL stands for every other level.
 */
enum class LogLevel {
    ALL,
    DEBUG,
    INFO,
    WARN,
    VERBOSE,
    ERROR,
    WTF
}
