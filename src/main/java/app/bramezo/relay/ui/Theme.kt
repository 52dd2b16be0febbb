package app.bramezo.relay.ui

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// 라이트/다크 M3 colorScheme 듀얼 매핑 (Material You 동적 컬러 미사용).

// 브랜드 및 상태 전용 시맨틱 컬러.
internal val Brand = Color(0xFF1F4FD8)

internal val Danger = Color(0xFFD92D20)

/**
 * Ok and Warn belong to neither scheme, so they keep one value in dark mode.
 */
internal val Ok = Color(0xFF12B76A)

internal val Warn = Color(0xFFF79009)

// 라이트 Color Roles (지정하지 않은 역할은 M3 기본값)
private val Light = lightColorScheme(
    primary = Brand,
    onPrimary = Color.White,
    background = Color(0xFFF7F8FA),
    surface = Color.White,
    surfaceVariant = Color(0xFFF0F2F5),
    error = Danger,
)

// 다크 Color Roles (지정하지 않은 역할은 M3 기본값)
private val Dark = darkColorScheme(
    primary = Color(0xFF8BA8FF),
    error = Color(0xFFFF6B5E),
)

/**
 * 앱 최상위 M3 테마. 시스템 다크 여부로 라이트/다크 colorScheme 을 고른다.
 * dynamicColor 미사용.
 */
@Composable
fun BrameZoTheme(content: @Composable () -> Unit) {
    // Follows the system setting alone, with no in-app override.
    val useDark = isSystemInDarkTheme()
    // Dark overrides only primary and error, so Brand and Danger reach only the light scheme;
    // other dark roles use Material 3 defaults.
    val colorScheme = if (useDark) Dark else Light

    MaterialTheme(colorScheme = colorScheme, content = content)
}
