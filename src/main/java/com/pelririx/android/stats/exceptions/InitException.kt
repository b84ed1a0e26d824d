/*
 * An IllegalStateException subtype; InitialiseTest expects it from dispatchEvent after
 * initialising outside the main process.
 */
package com.pelririx.android.stats.exceptions

class InitException(message: String) : IllegalStateException(message)
