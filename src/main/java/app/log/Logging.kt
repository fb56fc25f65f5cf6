package app.log

/** Reports this throwable through AnalyticsTracker.logError. */
fun Throwable.logError() = AnalyticsTracker.logError(this)
