/*
 * A plain Exception subclass that carries only its message.
 */
package com.pelririx.android.stats.exceptions

class AdUnitException(message: String) : Exception(message)
