/*
 * Builds the app's top-level Compose UI, switching between a login/register navigation graph and a
 * signed-in graph of device and scan screens depending on whether AppStore.sessionFlow holds a
 * session. Once signed in, AudioRoot owns the flags for a side drawer and an account sheet, and it
 * hands each screen a hamburger action through supplyTopBar that raises the drawer. DrawerPanel
 * draws the drawer in a full-window dialog and owns its own flags for the language, privacy and
 * about dialogs, each built on DrawerDialog, while DrawerRow draws each tappable entry. Signing
 * out calls AppStore.clearSession, and the resulting null session drops the UI back to the login
 * graph.
 */
package com.zenlaren.audio.ui

import android.content.Intent
import androidx.appcompat.app.AppCompatDelegate
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.core.os.LocaleListCompat
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.NavHostController
import com.zenlaren.audio.R
import com.zenlaren.audio.ble.SpeakerBleManager
import com.zenlaren.audio.data.AppStore
import com.zenlaren.audio.data.UserSession
import com.zenlaren.audio.data.api.ApiClient
import com.zenlaren.audio.ui.screens.ZenlaRenLogo
import com.zenlaren.audio.ui.theme.Accent
import com.zenlaren.audio.ui.theme.PanelBg
import com.zenlaren.audio.ui.theme.TextPrimary
import com.zenlaren.audio.ui.theme.TextSecondary
import com.zenlaren.audio.update.UpdateManager
import kotlinx.coroutines.launch

// Brand orange accent.
private val BrandOrange = Color(0xFFFF830F)

@Composable
fun AudioRoot() {
    // Starts as null before the flow emits, so the login graph is composed first, even for a
    // stored session, and is swapped out once a session arrives.
    val session by AppStore.sessionFlow.collectAsState(initial = null)
    val navController: NavHostController = rememberNavController()
    val scope = rememberCoroutineScope()
    // Drawer (+ account sheet) state lives here so the hamburger can be shown from
    // every logged-in screen via the per-screen supplyTopBar hook.
    var showDrawer by remember { mutableStateOf(false) }
    var showAccount by remember { mutableStateOf(false) }

    // Gate the whole UI: show Login/Register while signed out, the device
    // tabs once signed in. State-driven so logging out snaps back to Login.
    if (session == null) {
        // The signed-out graph starts at login, and register is reached from it through the same
        // navController.
        NavHost(navController = navController, startDestination = "login") {
            composable("login") { LoginScreen(navController) }
            composable("register") { RegisterScreen(navController) }
        }
    } else {
    // This controller and the BLE manager below are remembered inside the signed-in branch, so
    // they are forgotten when the session goes null. The next sign-in gets a fresh back stack that
    // starts at devices.
    val tabs = rememberNavController()
    val context = LocalContext.current
    val ble = remember { SpeakerBleManager(context) }

    // Hamburger supplied to both location screens via the per-screen supplyTopBar hook.
    val menuAction: @Composable RowScope.() -> Unit = {
        IconButton(onClick = { showDrawer = true }) { menuIcon() }
    }

    // Both destinations get the same ble manager instance, the tab controller for moving between
    // them, and the hamburger action.
    NavHost(navController = tabs, startDestination = "devices") {
        composable("devices") {
            DevicesScreen(ble, tabs, supplyTopBar = menuAction)
        }
        composable("scan") {
            ScanScreen(ble, tabs, supplyTopBar = menuAction)
        }
    }

    if (showDrawer) {
        // session is a delegated property and cannot be smart-cast, hence the !!; this code runs
        // only in the else branch, where it was non-null when read. Logout closes the drawer first
        // and then clears the session in a coroutine, and the null session swaps this composable
        // to the login graph.
        DrawerPanel(
            session = session!!,
            onDismiss = { showDrawer = false },
            onLogout = { showDrawer = false; scope.launch { AppStore.clearSession() } },
            onAccount = { showDrawer = false; showAccount = true },
        )
    }

    if (showAccount) {
        AccountSheet(session = session!!, onDismiss = { showAccount = false })
    }
    }
}

/** Account sheet: profile, editable server address and sign out. */
@Composable
private fun AccountSheet(session: UserSession, onDismiss: () -> Unit) {
    val scope = rememberCoroutineScope()
    // Seeded once from ApiClient.baseUrl when the sheet enters composition; later edits stay local
    // until the confirm button is pressed.
    var serverUrl by remember { mutableStateOf(ApiClient.baseUrl) }
    // Drives the check mark. It is set after a save completes and cleared by any edit, so it shows
    // only while the text matches what was just saved.
    var saved by remember { mutableStateOf(false) }
    // skipPartiallyExpanded makes the sheet open fully in one step instead of stopping at half
    // height.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        containerColor = PanelBg,
    ) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp).padding(bottom = 32.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                stringResource(R.string.account_title),
                color = TextPrimary, fontSize = 22.sp, fontWeight = FontWeight.Bold,
            )
            // A blank phone marks a guest, the same test DrawerPanel uses, and guests see a
            // generic name instead of name and phone.
            Text(
                if (session.phone.isBlank()) stringResource(R.string.guest_name)
                else "${session.name} · ${session.phone}",
                color = TextSecondary, fontSize = 14.sp,
            )

            Text(
                stringResource(R.string.account_server),
                color = TextPrimary, fontSize = 15.sp, fontWeight = FontWeight.Bold,
            )
            // Every keystroke clears saved, so a check mark never sits beside unsaved text.
            OutlinedTextField(
                value = serverUrl,
                onValueChange = { serverUrl = it; saved = false },
                modifier = Modifier.fillMaxWidth(),
                label = { Text(stringResource(R.string.login_server_hint)) },
                singleLine = true,
                shape = RoundedCornerShape(12.dp),
                colors = OutlinedTextFieldDefaults.colors(
                    focusedTextColor = TextPrimary, unfocusedTextColor = TextPrimary,
                    focusedBorderColor = Accent, unfocusedBorderColor = Accent.copy(alpha = 0.4f),
                ),
            )
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                Button(
                    onClick = {
                        scope.launch {
                            // Persisted through AppStore, then the field is reloaded from
                            // ApiClient.baseUrl so it shows the value the client holds after the
                            // save rather than the raw typed text.
                            AppStore.setServerBaseUrl(serverUrl)
                            serverUrl = ApiClient.baseUrl
                            saved = true
                        }
                    },
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = Accent),
                ) { Text(stringResource(R.string.login_server_confirm)) }
                if (saved) {
                    // Centered vertically on its own, because the row aligns its children to the
                    // top.
                    Text(
                        "✓",
                        modifier = Modifier.align(Alignment.CenterVertically),
                        color = Accent, fontSize = 18.sp,
                    )
                }
            }

            // Sign-out waits for clearSession before dismissing, and the null session also makes
            // AudioRoot drop to the login graph.
            OutlinedButton(
                onClick = { scope.launch { AppStore.clearSession(); onDismiss() } },
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(12.dp),
            ) { Text(stringResource(R.string.account_logout)) }
        }
    }
}

/** Side drawer: panel on the left, dim scrim elsewhere; tap scrim to close. */
@Composable
private fun DrawerPanel(
    session: UserSession,
    onDismiss: () -> Unit,
    onLogout: () -> Unit,
    onAccount: () -> Unit,
) {
    // Guest status decides the avatar letter, the name line and the person row. For a guest that
    // row calls onLogout, which clears the session so the login screen appears; for a signed-in
    // user it opens the account sheet.
    val guest = session.phone.isBlank()
    val version = UpdateManager.currentVersionName(LocalContext.current)
    var showLangDialog by remember { mutableStateOf(false) }
    var showPrivacy by remember { mutableStateOf(false) }
    var showAbout by remember { mutableStateOf(false) }
    // Reduced to its language part. With no app locale set, the tag list is empty and is read as
    // zh, and a tag like en-US becomes en. The language row and the picker compare this value
    // against their codes.
    val currentLang = AppCompatDelegate.getApplicationLocales()
        .toLanguageTags().ifBlank { "zh" }.substringBefore('-')

    // Full-screen Dialog whose scrim fills the whole window and renders above the
    // top bar. Dismissing it (back press / outside tap) only closes the menu.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        // Taken inside the dialog and used to start SiteActivity from the update row.
        val context = LocalContext.current
        // Remembered so the scrim keeps one interaction source across recompositions; indication
        // null suppresses the ripple on the dim area.
        val scrim = remember { MutableInteractionSource() }
        // Dismiss only on scrim tap — the panel's own clicks are swallowed so they
        // don't bubble to the scrim.
        Box(
            Modifier.fillMaxSize()
                .background(Color.Black.copy(alpha = 0.4f))
                .clickable(interactionSource = scrim, indication = null, onClick = onDismiss),
        ) {
            // The panel is 260 dp wide and full height, and status bar inset padding keeps the
            // header clear of the status bar.
            Column(
                Modifier.width(260.dp).fillMaxHeight().background(PanelBg)
                    .windowInsetsPadding(WindowInsets.statusBars)
                    .clickable(indication = null, interactionSource = remember { MutableInteractionSource() }) { },
            ) {
            // Header: avatar + name + phone.
            Row(
                Modifier.fillMaxWidth().padding(16.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // RoundedCornerShape(50) means 50 percent rounding, which turns the 44 dp square
                // into a circle. The letter is the name's first character uppercased, so an empty
                // name gives empty text.
                Box(
                    Modifier.size(44.dp).clip(RoundedCornerShape(50)).background(Accent),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        if (guest) "G" else session.name.take(1).uppercase(),
                        color = Color(0xFF101418), fontSize = 17.sp, fontWeight = FontWeight.Bold,
                    )
                }
                Spacer(Modifier.width(10.dp))
                Column {
                    Text(
                        if (guest) stringResource(R.string.guest_name) else session.name,
                        color = TextPrimary, fontSize = 16.sp, fontWeight = FontWeight.Bold,
                    )
                    Text(
                        if (guest) "" else session.phone,
                        color = TextSecondary, fontSize = 12.sp,
                    )
                }
            }

            // Person icon card: log in (guest) / account (signed in).
            DrawerRow(
                icon = Icons.Filled.Person,
                title = stringResource(if (guest) R.string.menu_login else R.string.menu_account),
                onClick = if (guest) onLogout else onAccount,
            )

            // Divider.
            Box(Modifier.fillMaxWidth().height(1.dp).background(TextPrimary.copy(alpha = 0.12f)))

            // Closes the drawer, then sets the static flag before startActivity so the flag is
            // already set when SiteActivity starts.
            DrawerRow(
                icon = Icons.Filled.Refresh,
                title = stringResource(R.string.menu_update),
                onClick = {
                    onDismiss()
                    SiteActivity.shouldAutoCheckUpdate = true
                    context.startActivity(Intent(context, SiteActivity::class.java))
                },
            )
            DrawerRow(
                icon = Icons.Filled.Info,
                title = stringResource(R.string.menu_about),
                onClick = { showAbout = true },
            )
            DrawerRow(
                icon = Icons.Filled.Person,
                title = stringResource(R.string.menu_privacy),
                onClick = { showPrivacy = true },
            )
            // Any code other than en or my shows the Chinese label, which matches the zh fallback
            // in currentLang.
            DrawerRow(
                icon = Icons.Filled.Home,
                title = stringResource(R.string.menu_language),
                value = when (currentLang) { "en" -> "English"; "my" -> "မြန်မာ"; else -> "中文" },
                onClick = { showLangDialog = true },
            )

            // The weighted spacer takes the remaining column height, which pins the version text
            // to the bottom of the panel.
            Spacer(Modifier.weight(1f))

            // Version at bottom, centered, in Chinese "版本".
            Text(
                text = "版本 $version",
                color = TextSecondary, fontSize = 12.sp,
                textAlign = TextAlign.Center,
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 16.dp),
            )
            }
        }
    }

    // Language picker.
    if (showLangDialog) {
        // The picker, privacy and about dialogs are composed outside the drawer's Dialog but
        // inside DrawerPanel. Each opens as its own window above the drawer and goes away when the
        // drawer leaves composition.
        val langOptions = listOf("zh" to "中文", "en" to "English", "my" to "မြန်မာ")
        DrawerDialog(
            title = stringResource(R.string.menu_language),
            onDismiss = { showLangDialog = false },
        ) {
            // An option gets a check mark and the accent color when its code equals currentLang.
            langOptions.forEach { (code, name) ->
                Text(
                    name + if (currentLang == code) "  ✓" else "",
                    color = if (currentLang == code) Accent else TextPrimary,
                    fontSize = 15.sp,
                    modifier = Modifier.fillMaxWidth()
                        .clickable {
                            // Closes the picker, then gives the single tag to AppCompat as the
                            // app-wide locale list. currentLang reads the same API, so later
                            // compositions reflect the choice.
                            showLangDialog = false
                            AppCompatDelegate.setApplicationLocales(
                                LocaleListCompat.forLanguageTags(code),
                            )
                        }
                        .padding(vertical = 12.dp),
                )
            }
        }
    }

    // Privacy policy dialog.
    if (showPrivacy) {
        DrawerDialog(
            title = stringResource(R.string.menu_privacy),
            onDismiss = { showPrivacy = false },
        ) {
            privacyContent()
        }
    }

    // About dialog: logo, product description with version, ICP filing numbers.
    if (showAbout) {
        DrawerDialog(
            title = stringResource(R.string.menu_about),
            onDismiss = { showAbout = false },
        ) {
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                ZenlaRenLogo(Modifier, true, 150.dp)
                Spacer(Modifier.height(12.dp))
                // about_desc takes the version as its format argument, so this text carries the
                // same version as the drawer footer.
                Text(
                    stringResource(R.string.about_desc, version),
                    color = TextSecondary, fontSize = 13.sp,
                    textAlign = TextAlign.Center,
                    lineHeight = 22.sp,
                )
                // ICP filing numbers at the very bottom of 关于我们.
                Spacer(
                    Modifier.height(10.dp),
                )
                Text(
                    stringResource(R.string.about_app_icp),
                    color = TextSecondary, fontSize = 10.sp,
                    textAlign = TextAlign.Center,
                )
                Text(
                    "浙ICP备2026103658号-1",
                    color = TextSecondary, fontSize = 10.sp,
                    textAlign = TextAlign.Center,
                )
            }
        }
    }
}

/** Small centered dialog used by every menu item. */
@Composable
private fun DrawerDialog(
    title: String,
    onDismiss: () -> Unit,
    content: @Composable ColumnScope.() -> Unit,
) {
    // usePlatformDefaultWidth = false lets the dim Box fill the window, so the 300 dp card is
    // centered on its own scrim. Unlike the drawer, this scrim has no click handler, so closing
    // depends on onDismissRequest.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        Box(
            Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.4f)),
            contentAlignment = Alignment.Center,
        ) {
            Column(
                Modifier.width(300.dp).clip(RoundedCornerShape(12.dp)).background(PanelBg)
                    .padding(horizontal = 20.dp, vertical = 18.dp),
            ) {
                Text(title, color = TextPrimary, fontSize = 16.sp, fontWeight = FontWeight.Bold,
                    modifier = Modifier.padding(bottom = 10.dp))
                // Content runs in ColumnScope below the title, inside the padded card.
                content()
            }
        }
    }
}


/** One menu row: leading icon, label, optional value, trailing chevron; whole row clickable. */
@Composable
private fun DrawerRow(
    icon: ImageVector,
    title: String,
    value: String? = null,
    onClick: () -> Unit,
) {
    // clickable comes before padding, so the whole padded row reacts to taps, not just its
    // content.
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 15.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icon, contentDescription = null, modifier = Modifier.size(20.dp), tint = TextPrimary)
        Spacer(Modifier.width(14.dp))
        Text(title, color = TextPrimary, fontSize = 14.sp)
        // The weighted spacer pushes the optional value and the chevron to the right edge of the
        // row.
        Spacer(Modifier.weight(1f))
        // The value and its gap are drawn only when non-null, so rows without a value end with
        // just the chevron.
        if (value != null) {
            Text(value, color = TextSecondary, fontSize = 12.sp)
            Spacer(Modifier.width(4.dp))
        }
        Text("›", color = TextPrimary, fontSize = 16.sp)
    }
}
