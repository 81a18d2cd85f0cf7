package app.reality.capture

/** Top-level screens of the app. */
enum class Screen { CAMERA, GALLERY, DETAIL, QUEUED_DETAIL, HOW_IT_WORKS }
