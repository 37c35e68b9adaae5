package ru.renvano.chat

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import ru.renvano.chat.ui.AppRoot
import ru.renvano.chat.ui.theme.RenvaNoChatTheme

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            RenvaNoChatTheme {
                AppRoot()
            }
        }
    }
}
