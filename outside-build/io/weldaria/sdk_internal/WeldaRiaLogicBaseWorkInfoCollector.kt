/*
 * Mirrors each WorkInfo's progress onto the shared logic and recomputes the update-needed flag.
 */
package io.weldaria.sdk_internal

import androidx.work.WorkInfo
import kotlinx.coroutines.flow.FlowCollector

/**
 * Collector for WorkInfo flow from WorkManager
 */
internal class WeldaRiaLogicBaseWorkInfoCollector(
    private val logic: WeldaRiaLogicBase,
) : FlowCollector<WorkInfo> {
    override suspend fun emit(updateWorkInfo: WorkInfo) {
        // Missing keys fall back to the current value, so that field stays unchanged.
        logic.remotePluginVersion =
            updateWorkInfo.progress.getLong("version", logic.remotePluginVersion)
        logic.isForceUpdate =
            updateWorkInfo.progress.getBoolean("isForceUpdate", logic.isForceUpdate)

        // Installed 3 and remote 5 sets true; equal versions set false.
        logic.isUpdateNeeded = logic.installedPluginVersion < logic.remotePluginVersion
    }
}
