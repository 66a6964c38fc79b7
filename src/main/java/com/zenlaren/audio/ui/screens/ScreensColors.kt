package com.zenlaren.audio.ui.screens

import androidx.compose.ui.graphics.Color
import com.zenlaren.audio.ui.theme.Accent

// Screens colours beside ui/theme's dark palette: selected states are lighter and tinted with the
// accent, so they stand out from the plain panels.
val SelBg = Color(0xFF2B4A6B)
val SelText = Color(0xFFDCEEFF)
val TrackGray = Color(0xFF2E3A45)
val TabGradStart = Color(0xFF3D6A96)
val TabGradEnd = Color(0xFF6FA6DE)
val PresetText = Color(0xB3FFFFFF)
val PresetSelBg = Color(0xFF24405C)
val PresetSelBorder = Accent
val BandLabelGray = Color(0xFF8A96A3)
