/*
 * Holds two composable icon lambdas as values on a single object, so every read returns the same
 * lambda instance. Both are tinted with onSurfaceVariant from the MaterialTheme current at the
 * call site.
 */
package com.symenex.app.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.symenex.app.R

internal object KeypadScreenSingletons {
    /**
     * painterResource and MaterialTheme are read when the lambda runs, so it must be invoked from
     * inside a composable; the content description is what screen readers announce.
     */
    val nextMatchesIcon: @Composable () -> Unit = {
        Icon(
            painter = painterResource(R.drawable.ic_unfold_more),
            contentDescription = "Next matches",
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
    /**
     * Sized explicitly to 48dp, unlike nextMatchesIcon, which keeps the Icon default size.
     */
    val searchContactsIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.Search,
            contentDescription = "Search contacts",
            modifier = Modifier.size(48.dp),
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}
