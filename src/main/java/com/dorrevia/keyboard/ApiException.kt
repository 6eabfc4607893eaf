package com.dorrevia.keyboard

/** An error from the speech service, or a local one when status is 0, with a message to show. */
class ApiException(val status: Int, override val message: String) : Exception(message)
