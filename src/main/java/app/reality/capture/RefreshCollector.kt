package app.reality.capture

import kotlinx.coroutines.flow.FlowCollector

/** Re-reads the entry list each time the signal emits. */
fun RefreshCollector(model: CaptureViewModel) = FlowCollector<Long> { model.refreshCaptures() }
