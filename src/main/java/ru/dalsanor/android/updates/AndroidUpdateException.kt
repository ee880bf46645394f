package ru.dalsanor.android.updates

/** Update failure whose message is shown to the user as is. */
class AndroidUpdateException(message: String) : Exception(message)
