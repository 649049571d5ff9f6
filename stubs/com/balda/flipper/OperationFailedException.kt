package com.balda.flipper

/**
 * Part of a small replacement for the Flipper storage library (com.balda.flipper, not served here):
 * a storage operation that could not be done.
 */
class OperationFailedException(message: String) : Exception(message)
