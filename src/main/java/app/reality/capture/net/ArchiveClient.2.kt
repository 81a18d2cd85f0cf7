package app.reality.capture.net

/** Plain-language copy for a failed in-app deletion. */
fun deleteFailureNotice(e: Throwable): String = when (e) {
    is NotEnrolledException ->
        "This phone hasn't finished setting up with the archive yet, so nothing was deleted. " +
            "Try again in a minute."
    is DeleteRefusedException -> if (e.code == 401) {
        "The archive didn't accept this phone's signature, so nothing was deleted. " +
            "Email support@capture-app.example and we'll remove it."
    } else {
        "The archive couldn't delete this right now (error ${e.code}). " +
            "Nothing was deleted. Try again shortly."
    }
    else ->
        "Couldn't reach the archive, so nothing was deleted. " +
            "Check your connection and try again."
}
