package com.zenlaren.audio.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.sp
import com.zenlaren.audio.R
import com.zenlaren.audio.ui.theme.TextPrimary
import com.zenlaren.audio.ui.theme.TextSecondary

/** The hamburger in the tab screens' top bars; AudioRoot wraps it in the button that opens the drawer. */
@Composable
fun menuIcon() {
    Icon(Icons.Filled.Menu, contentDescription = "menu", tint = TextPrimary)
}

/** Body of the drawer's privacy dialog. */
@Composable
fun privacyContent() {
    Text(stringResource(R.string.privacy_summary), color = TextSecondary, fontSize = 13.sp, lineHeight = 22.sp)
}
