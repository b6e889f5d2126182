/*
 * Takes a download URL from an incoming intent and shows the parse screen for it in a panel,
 * backed by a shared ParseViewModel. On creation the activity closes at once when the intent has
 * no URL. Otherwise it submits the URL and renders ParseRoute, themed from the current settings.
 * An intent that arrives while the activity is running replaces the stored one and submits its own
 * URL, or closes the activity if it carries none.
 */
package com.dorvinia.bilitools.ui

import android.content.Intent
import android.os.Bundle
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExperimentalMaterial3ExpressiveApi
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.dorvinia.bilitools.R
import com.dorvinia.bilitools.core.getAppContainer
import com.dorvinia.bilitools.ui.parse.ParseRoute
import com.dorvinia.bilitools.ui.parse.ParseViewModel
import com.dorvinia.bilitools.ui.theme.BiliToolsTheme

internal class ExternalDownloadEntryActivity : AppCompatActivity() {
    private val viewModel: ParseViewModel by viewModels {
        AppViewModelFactory(getAppContainer(applicationContext))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Theme overlays are applied before super.onCreate so they are in place when the window
        // and views are created.
        applySettingsThemeOverlays()
        super.onCreate(savedInstanceState)
        window.setWindowAnimations(R.style.Animation_BiliTools_ExternalDownload)
        val externalUrl = intent.extractExternalDownloadUrl()
        if (externalUrl == null) {
            finish()
            return
        }
        // The view model outlives configuration changes, so a recreated activity whose input is
        // already filled does not submit the same URL again.
        if (viewModel.state.value.inputText.isBlank()) {
            viewModel.submitExternalUrl(externalUrl)
        }

        setContent {
            BiliToolsTheme(settings = getAppContainer(applicationContext).settingsRepository.settings.collectAsState().value) {
                ExternalDownloadEntryPanel(
                    onDismissed = ::finish,
                ) {
                    ParseRoute(
                        viewModel = viewModel,
                        isActive = true,
                        onRequestClose = it,
                    )
                }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent keeps the activity's intent property pointing at the newest intent rather than
        // the one that first launched it.
        setIntent(intent)
        dispatchExternalUrl(intent)
    }

    private fun dispatchExternalUrl(sourceIntent: Intent) {
        val externalUrl = sourceIntent.extractExternalDownloadUrl()
        if (externalUrl == null) {
            finish()
            return
        }
        viewModel.submitExternalUrl(externalUrl)
    }
}

/*
 * Shows a full-screen modal panel for adding a download. The panel is a tinted scrim behind a
 * rounded surface that holds a top app bar and caller-supplied content. One saveable dismissal
 * flag drives an Animatable from 0 to 1 on entry and back to 0 on exit. A back press, a scrim tap,
 * the bar's back icon and the callback handed to content each hide the keyboard and set that flag.
 * onDismissed runs only after the exit animation ends.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalMaterial3ExpressiveApi::class)
@Composable
fun ExternalDownloadEntryPanel(
  onDismissed: () -> Unit,
  content: @Composable (onDismiss: () -> Unit) -> Unit,
) {
  // The flag survives recreation, so a panel that was closing when recreated goes on closing
  // instead of opening again.
  val dismissRequested = rememberSaveable { mutableStateOf(false) }
  // The effect restarts only when the flag changes, so this holder makes it call the newest
  // onDismissed, not the one captured at launch.
  val currentOnDismissed = rememberUpdatedState(onDismissed)
  val keyboardController = LocalSoftwareKeyboardController.current
  // Keying the remember keeps one lambda instance across recompositions, which keeps the scrim's
  // pointerInput key stable so tap detection isn't restarted.
  val onDismissRequest = remember(keyboardController, dismissRequested) {
    {
      keyboardController?.hide()
      dismissRequested.value = true
    }
  }
  val expressiveSpatialAnimation = MaterialTheme.motionScheme.defaultSpatialSpec<Float>()
  val expressiveEffectAnimation = MaterialTheme.motionScheme.fastEffectsSpec<Float>()
  val expansionProgress = remember { Animatable(0f) }
  val density = LocalDensity.current
  // At a density of 2.0 this is 48px, the distance the panel starts below its resting place and
  // slides back to on exit.
  val shiftDownPx = with(density) { 24.dp.toPx() }

  BackHandler(onBack = onDismissRequest)

  // Play the exit animation before notifying the caller.
  LaunchedEffect(dismissRequested.value) {
    // A change of key cancels the running effect, so a dismissal during the entry animation
    // animates down from the current progress.
    if (dismissRequested.value) {
      expansionProgress.animateTo(0f, animationSpec = expressiveEffectAnimation)
      currentOnDismissed.value()
    } else {
      expansionProgress.animateTo(1f, animationSpec = expressiveSpatialAnimation)
    }
  }

  Box(
    modifier = Modifier.fillMaxSize(),
  ) {
    Box(
      modifier = Modifier
        .fillMaxSize()
        .drawBehind {
          // The alpha follows progress, so the scrim fades with the panel, and coerceIn keeps it
          // within 0 to 1 even if the spatial spec overshoots.
          drawRect(
            color = Color(0x1F000000),
            alpha = expansionProgress.value.coerceIn(0f, 1f),
          )
        }
        .pointerInput(onDismissRequest) {
          detectTapGestures {
            onDismissRequest()
          }
        },
    )

    Surface(
      modifier = Modifier
        .align(Alignment.BottomCenter)
        .fillMaxSize()
        .padding(start = 12.dp, top = 44.dp, end = 12.dp, bottom = 16.dp)
        .graphicsLayer {
          alpha = expansionProgress.value.coerceIn(0f, 1f)
          // Progress 0 puts the panel a full shiftDownPx lower, and 1 puts it at rest; with 48px,
          // progress 0.5 gives a 24px offset.
          translationY = shiftDownPx * (1f - expansionProgress.value)
        }
        .pointerInput(Unit) {
          detectTapGestures { // Taps on the panel are consumed so they don't reach the scrim.
          }
        },
      shape = MaterialTheme.shapes.extraLarge,
      color = MaterialTheme.colorScheme.surfaceContainer,
    ) {
      Column(
        modifier = Modifier
          .fillMaxSize()
          .padding(top = 12.dp),
      ) {
        // Zeroed insets stop the bar adding system-bar padding; the surface's fixed padding sets
        // its place.
        TopAppBar(
          title = {
            Text(stringResource(R.string.add_download))
          },
          windowInsets = WindowInsets(0, 0, 0, 0),
          colors = TopAppBarDefaults.topAppBarColors(
            containerColor = MaterialTheme.colorScheme.surfaceContainer,
          ),
          navigationIcon = {
            IconButton(onClick = onDismissRequest) {
              Icon(
              imageVector = Icons.Outlined.ArrowBack,
              contentDescription = stringResource(R.string.cancel),
            )
            }
          },
        )

        // weight(1f) gives the content all the height left below the bar.
        Box(
          modifier = Modifier.weight(1f),
        ) {
          // Content gets the same dismiss request, so closing from inside it also hides the
          // keyboard and plays the exit animation.
          content(onDismissRequest)
        }
      }
    }
  }
}
