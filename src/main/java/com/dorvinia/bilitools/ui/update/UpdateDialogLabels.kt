/*
 * Supplies button contents for the update dialog: a plain ignore-once label, and an open-release
 * label followed by an 8 dp gap and a 16 dp open-in-new icon. Both are RowScope extensions, so
 * they only compile inside a row slot such as a button's content.
 */
package com.dorvinia.bilitools.ui.update

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.dorvinia.bilitools.R

@Composable
internal fun RowScope.IgnoreOnceLabel() {
    Text(text = stringResource(R.string.update_dialog_ignore_once))
}

@Composable
internal fun RowScope.OpenReleaseLabel() {
    Text(text = stringResource(R.string.update_dialog_open_release))
    Spacer(modifier = Modifier.width(8.dp))
    // With a null content description the icon is decorative, and screen readers announce only the
    // text beside it.
    Icon(
        painter = painterResource(id = R.drawable.ic_open_in_new_24),
        contentDescription = null,
        modifier = Modifier.size(16.dp),
    )
}
