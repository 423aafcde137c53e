package br.com.elvavio.app.ui.theme

import androidx.compose.material3.Typography
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import br.com.elvavio.app.R

// --- Famílias tipográficas bundled ----------------

/** Body/UI (Exo 2): regular, bold e extrabold. */
val Exo2: FontFamily = FontFamily(
    Font(R.font.exo2_regular, weight = FontWeight.Normal),
    Font(R.font.exo2_bold, weight = FontWeight.Bold),
    Font(R.font.exo2_extrabold, weight = FontWeight.ExtraBold),
)

/** Display (Bebas Neue). Uma só variante. */
val BebasNeue: FontFamily = FontFamily(Font(R.font.bebas_neue_regular))

/** Mono (Share Tech Mono). */
val ShareTechMono: FontFamily = FontFamily(Font(R.font.share_tech_mono_regular))

// --- Tipografia M3 ---------------------------------------------------------
// Mapeamento:
//   - display* / headline* = Bebas Neue (letterSpacing 1.sp)
//   - title* / label* = Exo 2 Bold
//   - body* = Exo 2
val RrTypography: Typography = Typography(
    displayLarge = TextStyle(fontFamily = BebasNeue, fontSize = 56.sp, letterSpacing = 1.sp),
    displayMedium = TextStyle(fontFamily = BebasNeue, fontSize = 44.sp, letterSpacing = 1.sp),
    displaySmall = TextStyle(fontFamily = BebasNeue, fontSize = 36.sp, letterSpacing = 1.sp),

    headlineLarge = TextStyle(fontFamily = BebasNeue, fontSize = 34.sp, letterSpacing = 1.sp),
    headlineMedium = TextStyle(fontFamily = BebasNeue, fontSize = 30.sp, letterSpacing = 1.sp),
    headlineSmall = TextStyle(fontFamily = BebasNeue, fontSize = 26.sp, letterSpacing = 1.sp),

    titleLarge = TextStyle(fontFamily = Exo2, fontWeight = FontWeight.Bold, fontSize = 22.sp),
    titleMedium = TextStyle(fontFamily = Exo2, fontWeight = FontWeight.Bold, fontSize = 17.sp),
    titleSmall = TextStyle(fontFamily = Exo2, fontWeight = FontWeight.Bold, fontSize = 14.sp),

    bodyLarge = TextStyle(fontFamily = Exo2, fontSize = 16.sp, lineHeight = 23.sp),
    bodyMedium = TextStyle(fontFamily = Exo2, fontSize = 14.sp, lineHeight = 20.sp),
    bodySmall = TextStyle(fontFamily = Exo2, fontSize = 12.sp, lineHeight = 17.sp),

    labelLarge = TextStyle(fontFamily = Exo2, fontWeight = FontWeight.Bold, fontSize = 14.sp),
    labelMedium = TextStyle(fontFamily = Exo2, fontWeight = FontWeight.Bold, fontSize = 12.sp),
    labelSmall = TextStyle(fontFamily = Exo2, fontWeight = FontWeight.Bold, fontSize = 11.sp),
)
