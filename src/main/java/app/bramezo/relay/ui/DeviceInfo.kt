package app.bramezo.relay.ui

/**
 * 기기 상태 스냅샷.
 * - smsPermission: SMS 권한 부여 여부
 * - batteryUnrestricted: 배터리 최적화 예외(무제한) 여부
 */
internal data class DeviceInfo(
    val smsPermission: Boolean,
    val batteryUnrestricted: Boolean,
)
