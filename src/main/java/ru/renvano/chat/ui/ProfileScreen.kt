/*
 * Lays out the profile page as a centred column: heading, avatar, username, role and patron
 * status, then the sign-out button. All data comes in through parameters and sign-out goes out
 * through onSignOut, so the screen holds no state of its own.
 */
package ru.renvano.chat.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ru.renvano.chat.core.model.SessionUser

/**
 * The signed-in user and the sign-out button; the button is off while signing out.
 */
@Composable
internal fun ProfileScreen(
    user: SessionUser,
    avatarUrl: String?,
    signingOut: Boolean,
    onSignOut: () -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text("Профиль", style = MaterialTheme.typography.headlineSmall)
        UserAvatar(avatarUrl, size = 96.dp)
        Text(user.username, style = MaterialTheme.typography.titleLarge)
        Text("Роль: ${user.role}", color = MaterialTheme.colorScheme.onSurfaceVariant)
        // isPatron is an integer flag. Any non-zero value counts as patron and is shown in the
        // primary colour; zero shows the no-status text in the muted colour.
        Text(
            text = if (user.isPatron != 0) "Патрон" else "Без статуса патрона",
            color = if (user.isPatron != 0) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Button(onClick = onSignOut, enabled = !signingOut) {
            Text("Выйти")
        }
    }
}
