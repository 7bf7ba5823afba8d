package app.session

/**
 * Stands where the SDK's own log lines were left out (`Log::class.java`); it logs nothing.
 */
class Log
