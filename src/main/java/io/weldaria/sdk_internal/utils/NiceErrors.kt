/*
 * Defines a fixed catalogue of client-side errors, each wrapping a ServerErrorMessage. Every
 * message is made of a snake_case key, a numeric code, two LocalizationField texts with Arabic
 * before English, a MessageErrorLevel, and a MessageErrorSource naming either the device or
 * WeldaRia. Codes 5000 to 5003 cover response parsing, network and unexpected failures, while 5014
 * to 5019 cover the payment plugin's install, download, version and store lookup. Callers reach
 * the message through an entry's messageError.
 */
package io.weldaria.sdk_internal.utils

import io.weldaria.sdk.data.models.LocalizationField
import io.weldaria.sdk.data.models.MessageErrorLevel
import io.weldaria.sdk.data.models.MessageErrorSource
import io.weldaria.sdk.data.models.ServerErrorMessage

/**
 * Each entry owns one ServerErrorMessage built once when the enum class initialises, so every read
 * of messageError for an entry returns that same object. Ordinal and values() follow declaration
 * order rather than the code, which puts 5000 at ordinal 8.
 */
internal enum class NiceErrors(val messageError: ServerErrorMessage) {
    /**
     * One of only two LOW entries, with NETWORK_ERROR; the code sequence for plugin errors starts
     * here at 5014.
     */
    SDK_ALREADY_INSTALLED(
        ServerErrorMessage(
            "sdk_already_installed", 5014,
            LocalizationField(
                "البرنامج المساعد للدفع مثبت بالفعل",
                "Payment plugin is already installed "
            ),
            LocalizationField(
                "يرجى إلغاء التثبيت والتثبيت مرة أخرى.",
                "Please uninstall and install again. "
            ),
            MessageErrorLevel.LOW,
            MessageErrorSource("الجهاز", "Device", "#000000")
        )
    ),


    /**
     * The only MEDIUM entry; it shares its English hint with the parsing and unexpected errors.
     */
    SDK_DOWNLOAD_FILE_NOT_FOUND(
        ServerErrorMessage(
            "sdk_download_file_not_found", 5015,
            LocalizationField(
                "تم تنزيل البرنامج المساعد للدفع ولكن لم يتم العثور عليه",
                "payment plugin downloaded but not found"
            ),
            LocalizationField(
                "لمزيد من المعلومات، يمكنك التواصل مع فريق الدعم الخاص بمزود الخدمة",
                "Contact your technical provider"
            ),
            MessageErrorLevel.MEDIUM,
            MessageErrorSource("الجهاز", "Device", "#000000")

        )
    ),

    /**
     * Install failure is HIGH and asks only for a retry, the same hint text
     * SDK_MARKETPLACE_STORE_FAILED uses.
     */
    SDK_INSTALL_FAILED(
        ServerErrorMessage(
            "sdk_install_failed", 5016,
            LocalizationField(
                "فشل تثبيت البرنامج المساعد للدفع",
                "payment plugin install failed"
            ),
            LocalizationField(
                "يرجى المحاولة مرة اخرى",
                "Please try again"
            ),
            MessageErrorLevel.HIGH,
            MessageErrorSource("الجهاز", "Device", "#000000")


        )
    ),

    /**
     * HIGH and device-sourced; its texts ask for an SDK update.
     */
    SDK_UNSUPPORTED_ANDROID_SDK_VERSION(
        ServerErrorMessage(
            "sdk_unsupported_android_sdk_version", 5017,
            LocalizationField(
                "إصدار sdk غير مدعوم",
                "unsupported sdk version"
            ),
            LocalizationField(
                "يرجى تحديث SDK الخاص بك",
                "Please update your SDK "
            ),
            MessageErrorLevel.HIGH,
            MessageErrorSource("الجهاز", "Device", "#000000")


        )
    ),

    /**
     * Unlike the other plugin entries, this one names WeldaRia rather than the device as its
     * source.
     */
    SDK_DOWNLOAD_FAILED(
        ServerErrorMessage(
            "sdk_download_failed", 5018,
            LocalizationField(
                "فشل تحميل البرنامج المساعد للدفع",
                "payment plugin failed to download"
            ),
            LocalizationField(
                "", "Please try to download again "

            ),
            MessageErrorLevel.HIGH,
            MessageErrorSource("WeldaRia", "WeldaRia", "#000000")


        )
    ),
    /**
     * First of three entries sharing the English Unexpected Error title and technical-provider
     * hint; only key and code (5001, 5003, 5000) tell them apart.
     */
    PARSING_RESPONSE_FAILED(
        ServerErrorMessage(
            "parsing_response_failed", 5001,
            LocalizationField("حدث خطأ غير متوقع", "Unexpected Error"),
            LocalizationField(
                "لمزيد من المعلومات، يمكنك التواصل مع فريق الدعم الخاص بمزود الخدمة",
                "Contact your technical provider"
            ),
            MessageErrorLevel.HIGH,
            MessageErrorSource("WeldaRia", "WeldaRia", "#000000")
        )
    ),
    /**
     * The other LOW entry, attributed to the device, with a hint about Wi-Fi or mobile data.
     */
    NETWORK_ERROR(
        ServerErrorMessage(
            "network_error", 5002,
            LocalizationField("حدث خطأ في الشبكة", "A network error has occurred"),
            LocalizationField(
                "تحقق من الاتصال بشبكة Wi-Fi أو 4G/5G ",
                "Check your Wi-Fi or 4G/5G connection"
            ),
            MessageErrorLevel.LOW,
            MessageErrorSource("الجهاز", "Device", "#000000")
        )
    ),
    UNEXPECTED_ERROR(
        ServerErrorMessage(
            "unexpected_error", 5003,
            LocalizationField(
                "حدث خطأ غير متوقع",
                "Unexpected Error",
            ),
            LocalizationField(
                "لمزيد من المعلومات، يمكنك التواصل مع فريق الدعم الخاص بمزود التقنية",
                "Contact your technical provider",
            ),
            MessageErrorLevel.HIGH,
            MessageErrorSource("WeldaRia", "WeldaRia", "#000000")
        )
    ),
    /**
     * Code 5000 is the lowest in the catalogue, though it is declared near the end.
     */
    PARSING_ERROR_MSG_FAILED(
        ServerErrorMessage(
            "parsing_error_msg_failed", 5000,
            LocalizationField("حدث خطأ غير متوقع", "Unexpected Error"),
            LocalizationField(
                "لمزيد من المعلومات، يمكنك التواصل مع فريق الدعم الخاص بمزود الخدمة",
                "Contact your technical provider"
            ),
            MessageErrorLevel.HIGH,
            MessageErrorSource("WeldaRia", "WeldaRia", "#000000")
        )
    ),

    /**
     * Code 5019 follows 5018 numerically but is declared last, after the general errors.
     */
    SDK_MARKETPLACE_STORE_FAILED(
        ServerErrorMessage(
            "sdk_marketplace_store_failed", 5019,
            LocalizationField(
                "لم نستطع إيجاد التطبيق على متجر التطبيقات",
                "Could Not Find Application on System's Apps Marketplace Store"
            ),
            LocalizationField(
                "يرجى المحاولة مرة اخرى",
                "Please try again"

            ),
            MessageErrorLevel.HIGH,
            MessageErrorSource("الجهاز", "Device", "#000000")

        )
    ),


}
