/*
 * Suspends until the flow ends, handing each WorkInfo update to a collector that updates the
 * logic.
 */
package io.weldaria.sdk_internal

import androidx.work.WorkInfo
import kotlinx.coroutines.flow.Flow

/**
 * Collects work info from WorkManager
 */
internal suspend fun collectWorkInfo(logic: WeldaRiaLogicBase, updateWorkInfo: Flow<WorkInfo>) {
    updateWorkInfo.collect(WeldaRiaLogicBaseWorkInfoCollector(logic))
}
