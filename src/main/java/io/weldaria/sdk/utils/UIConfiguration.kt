package io.weldaria.sdk.utils

import io.weldaria.sdk.utils.enums.HorizontalUI
import io.weldaria.sdk.utils.enums.VerticalUI

/** Texts and placement of the plugin's payment UI. */
data class UIConfiguration(
    val paymentTextAr: String? = null,
    val paymentTextEn: String? = null,
    val verticalUi: VerticalUI = VerticalUI.DEFAULT,
    val horizontalUi: HorizontalUI = HorizontalUI.DEFAULT
)
