/*
 * Defines the app's fixed set of Compose text styles, all drawn from one font family with four
 * weights. Every style takes a base sp value for its font size and letter spacing, multiplies it
 * by one shared ratio and turns the result back into sp, so changing the ratio rescales every size
 * and spacing together. The styles are plain vals on a singleton, built once when the object is
 * first read, and callers use them directly with no setup or call order.
 */
package com.taldalio.mikucare.compose

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.taldalio.mikucare.R

object MikuTextStyle {

    /**
     * Kotlin runs object property initializers in declaration order, so this family must stay
     * above the styles that read it. Only these four weights are backed by font files, and every
     * style below asks for one of them.
     */
    private val sfProDisplay = FontFamily(
        Font(R.font.sf_pro_display_regular, FontWeight.Normal),
        Font(R.font.sf_pro_display_medium, FontWeight.Medium),
        Font(R.font.sf_pro_display_light, FontWeight.Light),
        Font(R.font.sf_pro_display_semi_bold, FontWeight.SemiBold)
    )

    /**
     * The ratio is a Double, so a Float sp value times the ratio gives a Double, which the
     * Double.sp extension turns back into sp. For example, 50 times 1.1 makes textHero about 55
     * sp, and a base spacing of 0.5 becomes about 0.55 sp.
     */
    private const val fontSizeRatio = 1.1

    // --- Headline & Hero ---
    val textHero = TextStyle(
        fontSize = (50.sp.value * fontSizeRatio).sp,
        fontWeight = FontWeight.Light,
        fontFamily = sfProDisplay,
        letterSpacing = (0.5f.sp.value * fontSizeRatio).sp
    )

    /**
     * The base is 36, so this is about 39.6 sp, with the same weight and spacing as textHero.
     */
    val textHeroSm = TextStyle(
        fontSize = (36.sp.value * fontSizeRatio).sp,
        fontWeight = FontWeight.Light,
        fontFamily = sfProDisplay,
        letterSpacing = (0.5f.sp.value * fontSizeRatio).sp
    )

    // --- Headers ---
    val textHeaderM = TextStyle(
        fontSize = (20.sp.value * fontSizeRatio).sp,
        fontWeight = FontWeight.Medium,
        fontFamily = sfProDisplay,
        letterSpacing = (0.5f.sp.value * fontSizeRatio).sp
    )

    /**
     * Both header styles come out at about 22 sp and differ only in weight.
     */
    val textHeaderL = TextStyle(
        fontSize = (20.sp.value * fontSizeRatio).sp,
        fontWeight = FontWeight.Light,
        fontFamily = sfProDisplay,
        letterSpacing = (0.5f.sp.value * fontSizeRatio).sp
    )

    // --- Subheaders ---
    val textSubheaderM = TextStyle(
        fontSize = (18.sp.value * fontSizeRatio).sp,
        fontWeight = FontWeight.Medium,
        fontFamily = sfProDisplay,
        letterSpacing = (0.5f.sp.value * fontSizeRatio).sp
    )

    /**
     * The subheader base is 18, which gives about 19.8 sp for the M, R and L weights.
     */
    val textSubheaderR = TextStyle(
        fontSize = (18.sp.value * fontSizeRatio).sp,
        fontWeight = FontWeight.Normal,
        fontFamily = sfProDisplay,
        letterSpacing = (0.5f.sp.value * fontSizeRatio).sp
    )

    val textSubheaderL = TextStyle(
        fontSize = (18.sp.value * fontSizeRatio).sp,
        fontWeight = FontWeight.Light,
        fontFamily = sfProDisplay,
        letterSpacing = (0.5f.sp.value * fontSizeRatio).sp
    )

    // --- Titles ---
    val textTitleM = TextStyle(
        fontSize = (16.sp.value * fontSizeRatio).sp,
        fontWeight = FontWeight.Medium,
        fontFamily = sfProDisplay,
        letterSpacing = (0.5f.sp.value * fontSizeRatio).sp
    )

    /**
     * The title base is 16, which scales to about 17.6 sp.
     */
    val textTitleR = TextStyle(
        fontSize = (16.sp.value * fontSizeRatio).sp,
        fontWeight = FontWeight.Normal,
        fontFamily = sfProDisplay,
        letterSpacing = (0.5f.sp.value * fontSizeRatio).sp
    )

    val textTitleL = TextStyle(
        fontSize = (16.sp.value * fontSizeRatio).sp,
        fontWeight = FontWeight.Light,
        fontFamily = sfProDisplay,
        letterSpacing = (0.5f.sp.value * fontSizeRatio).sp
    )

    // --- Subtitles ---
    val textSubtitleSB = TextStyle(
        fontSize = (14.sp.value * fontSizeRatio).sp,
        fontWeight = FontWeight.SemiBold,
        fontFamily = sfProDisplay,
        letterSpacing = (0.5f.sp.value * fontSizeRatio).sp
    )

    /**
     * The subtitle base is 14, which scales to about 15.4 sp across four weights, from SemiBold
     * down to Light.
     */
    val textSubtitleM = TextStyle(
        fontSize = (14.sp.value * fontSizeRatio).sp,
        fontWeight = FontWeight.Medium,
        fontFamily = sfProDisplay,
        letterSpacing = (0.5f.sp.value * fontSizeRatio).sp
    )

    val textSubtitleR = TextStyle(
        fontSize = (14.sp.value * fontSizeRatio).sp,
        fontWeight = FontWeight.Normal,
        fontFamily = sfProDisplay,
        letterSpacing = (0.5f.sp.value * fontSizeRatio).sp
    )

    val textSubtitleL = TextStyle(
        fontSize = (14.sp.value * fontSizeRatio).sp,
        fontWeight = FontWeight.Light,
        fontFamily = sfProDisplay,
        letterSpacing = (0.5f.sp.value * fontSizeRatio).sp
    )

    // --- Body ---
    val textBodyM = TextStyle(
        fontSize = (12.sp.value * fontSizeRatio).sp,
        fontWeight = FontWeight.Medium,
        fontFamily = sfProDisplay,
        letterSpacing = (0.5f.sp.value * fontSizeRatio).sp
    )

    /**
     * The body base is 12, which scales to about 13.2 sp.
     */
    val textBodyR = TextStyle(
        fontSize = (12.sp.value * fontSizeRatio).sp,
        fontWeight = FontWeight.Normal,
        fontFamily = sfProDisplay,
        letterSpacing = (0.5f.sp.value * fontSizeRatio).sp
    )

    val textBodyL = TextStyle(
        fontSize = (12.sp.value * fontSizeRatio).sp,
        fontWeight = FontWeight.Light,
        fontFamily = sfProDisplay,
        letterSpacing = (0.5f.sp.value * fontSizeRatio).sp
    )

    // --- Metadata & Eyebrow ---
    val Eyebrow = TextStyle(
        fontSize = (12.sp.value * fontSizeRatio).sp,
        fontWeight = FontWeight.Normal,
        fontFamily = sfProDisplay,
        letterSpacing = (4.sp.value * fontSizeRatio).sp
    )

    /**
     * This has the same size as body text, about 13.2 sp, but its spacing base of 2 scales to
     * about 2.2 sp, half of Eyebrow's 4.4 sp.
     */
    val button = TextStyle(
        fontSize = (12.sp.value * fontSizeRatio).sp,
        fontWeight = FontWeight.Normal,
        fontFamily = sfProDisplay,
        letterSpacing = (2.sp.value * fontSizeRatio).sp
    )

    /**
     * Here 10 scales to about 11 sp, and the spacing base of 2.5 scales to about 2.75 sp.
     */
    val overline = TextStyle(
        fontSize = (10.sp.value * fontSizeRatio).sp,
        fontWeight = FontWeight.Medium,
        fontFamily = sfProDisplay,
        letterSpacing = (2.5f.sp.value * fontSizeRatio).sp
    )

    /**
     * This matches overline in size but uses Normal weight and about 2.2 sp spacing.
     */
    val caption = TextStyle(
        fontSize = (10.sp.value * fontSizeRatio).sp,
        fontWeight = FontWeight.Normal,
        fontFamily = sfProDisplay,
        letterSpacing = (2.sp.value * fontSizeRatio).sp
    )

    /**
     * The small body styles match caption in size but keep the standard spacing of about 0.55 sp.
     */
    val textBodySmM = TextStyle(
        fontSize = (10.sp.value * fontSizeRatio).sp,
        fontWeight = FontWeight.Medium,
        fontFamily = sfProDisplay,
        letterSpacing = (0.5f.sp.value * fontSizeRatio).sp
    )

    val textBodySmR = TextStyle(
        fontSize = (10.sp.value * fontSizeRatio).sp,
        fontWeight = FontWeight.Normal,
        fontFamily = sfProDisplay,
        letterSpacing = (0.5f.sp.value * fontSizeRatio).sp
    )

    val textBodySmL = TextStyle(
        fontSize = (10.sp.value * fontSizeRatio).sp,
        fontWeight = FontWeight.Light,
        fontFamily = sfProDisplay,
        letterSpacing = (0.5f.sp.value * fontSizeRatio).sp
    )

    /**
     * Here 11 scales to about 12.1 sp. Its spacing base of 0.25 gives about 0.275 sp, the only
     * spacing below the standard 0.5 base.
     */
    val textCardTitle = TextStyle(
        fontSize = (11.sp.value * fontSizeRatio).sp,
        fontWeight = FontWeight.Normal,
        fontFamily = sfProDisplay,
        letterSpacing = (0.25f.sp.value * fontSizeRatio).sp
    )
}
