package ru.renvano.chat.feature.auth

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp

/**
 * Sign-in by stage: Login (username and password), TwoFa (code), VerifyEmail (e-mail when the
 * account has none, then the code). A blank field keeps its button disabled, so it is never sent.
 */
@Composable
fun AuthScreen(
    state: AuthUiState,
    onLogin: (String, String) -> Unit,
    onSubmit2fa: (String) -> Unit,
    onSendVerifyCode: (String) -> Unit,
    onVerifyEmail: (String) -> Unit,
) {
    var username by rememberSaveable { mutableStateOf("") }
    var password by rememberSaveable { mutableStateOf("") }
    var email by rememberSaveable { mutableStateOf("") }
    // One code field serves both TwoFa and VerifyEmail; a new stage starts it empty.
    var code by rememberSaveable(state.stage) { mutableStateOf("") }
    val idle = !state.loading

    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Column(
            modifier = Modifier
                .widthIn(max = 420.dp)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text("Вход", style = MaterialTheme.typography.headlineMedium)
            when (state.stage) {
                AuthStage.Login -> {
                    OutlinedTextField(
                        value = username,
                        onValueChange = { username = it },
                        label = { Text("Имя пользователя") },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth(),
                    )
                    OutlinedTextField(
                        value = password,
                        onValueChange = { password = it },
                        label = { Text("Пароль") },
                        singleLine = true,
                        visualTransformation = PasswordVisualTransformation(),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                        modifier = Modifier.fillMaxWidth(),
                    )
                    Button(
                        onClick = { onLogin(username.trim(), password) },
                        enabled = idle && username.isNotBlank() && password.isNotEmpty(),
                        modifier = Modifier.fillMaxWidth(),
                    ) { Text("Войти") }
                }

                AuthStage.TwoFa -> {
                    Text("Введите код двухфакторной аутентификации")
                    OutlinedTextField(
                        value = code,
                        onValueChange = { code = it },
                        label = { Text("Код 2FA") },
                        singleLine = true,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                        modifier = Modifier.fillMaxWidth(),
                    )
                    Button(
                        onClick = { onSubmit2fa(code.trim()) },
                        enabled = idle && code.isNotBlank(),
                        modifier = Modifier.fillMaxWidth(),
                    ) { Text("Подтвердить") }
                }

                AuthStage.VerifyEmail -> {
                    Text(
                        if (state.codeSent && state.emailHint.isNotBlank()) "Код отправлен на ${state.emailHint}"
                        else "Подтвердите вход кодом из письма"
                    )
                    if (state.emailMissing) {
                        OutlinedTextField(
                            value = email,
                            onValueChange = { email = it },
                            label = { Text("E-mail") },
                            singleLine = true,
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                            modifier = Modifier.fillMaxWidth(),
                        )
                        OutlinedButton(
                            onClick = { onSendVerifyCode(email.trim()) },
                            enabled = idle && email.isNotBlank(),
                            modifier = Modifier.fillMaxWidth(),
                        ) { Text("Отправить код") }
                    }
                    OutlinedTextField(
                        value = code,
                        onValueChange = { code = it },
                        label = { Text("Код из письма") },
                        singleLine = true,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                        modifier = Modifier.fillMaxWidth(),
                    )
                    Button(
                        onClick = { onVerifyEmail(code.trim()) },
                        enabled = idle && code.isNotBlank(),
                        modifier = Modifier.fillMaxWidth(),
                    ) { Text("Подтвердить") }
                }
            }
            if (state.loading) {
                CircularProgressIndicator(
                    modifier = Modifier
                        .size(28.dp)
                        .align(Alignment.CenterHorizontally),
                )
            }
            state.error?.takeIf { it.isNotBlank() }?.let {
                Text(text = it, color = MaterialTheme.colorScheme.error)
            }
        }
    }
}
