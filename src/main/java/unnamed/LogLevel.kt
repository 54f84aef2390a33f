package unnamed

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
