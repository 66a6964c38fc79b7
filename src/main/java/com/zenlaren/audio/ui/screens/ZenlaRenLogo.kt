/*
 * Draws the brand logo at a set width, using the orange drawable when the flag is true and the
 * white one otherwise.
 */
package com.zenlaren.audio.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.zenlaren.audio.R

@Composable
fun ZenlaRenLogo(
    modifier: Modifier = Modifier,
    orange: Boolean = false,
    logoWidth: Dp = 96.dp
) {
    // The fixed ratio sets the height from the width: the default 96 dp gives about 24.9 dp tall.
    // The caller's modifier comes before both size modifiers.
    Image(
        painter = painterResource(
            if (orange) R.drawable.zenlaren_logo_orange else R.drawable.zenlaren_logo_white
        ),
        contentDescription = "ZenlaRen",
        modifier = modifier
            .width(logoWidth)
            .aspectRatio(3.856383f)
    )
}
