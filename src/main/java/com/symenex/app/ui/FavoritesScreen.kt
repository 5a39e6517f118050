/*
 * Shows the favorites list as a grid of large call tiles, driven by the view model's favorites and
 * starred-prompt flows. FavoritesScreen keeps edit mode and the add-picker flag as local state and
 * turns index-based callbacks into view-model calls (move, remove, add) or a phone call. TileGrid
 * works out the grid shape and drag geometry from its pixel size. It keeps the dragged tile's
 * index and offset, and turns a finished drag into one move. FavoriteTile draws a single tile, and
 * initialsOf supplies its text when there is no photo. Every index refers to the favorites list as
 * collected in the current composition.
 */
package com.symenex.app.ui

import android.widget.Toast
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import coil3.compose.AsyncImage
import com.symenex.app.AppViewModel
import com.symenex.app.R
import com.symenex.app.data.Favorite
import com.symenex.app.placeCall
import kotlin.math.ceil
import kotlin.math.roundToInt
import kotlin.math.sqrt

/**
 * The user's Favorites drawn as large tiles in a grid.
 *
 * Interaction model:
 *  - Tap a tile → calls its number.
 *  - Long-press a tile → enters edit mode: tiles jiggle and X badges
 *    appear. Drag a tile to reorder; tap the X to remove.
 *  - While the starred-contacts prompt is not done, a dialog offers to
 *    import Android starred contacts.
 *  - Empty state: a button to add a favorite.
 */
@Composable
fun FavoritesScreen(vm: AppViewModel) {
    // Collected with the lifecycle, so emissions are only gathered while the screen is at least
    // started; each new list recomposes the grid.
    val favorites by vm.favorites.collectAsStateWithLifecycle()
    // Tested below with `== false` rather than negation, so only an explicit false shows the
    // dialog.
    val starredDone by vm.starredPromptDone.collectAsStateWithLifecycle()
    val ctx = LocalContext.current
    // Plain remember, not rememberSaveable, so edit mode and the open picker are lost when the
    // activity is recreated.
    var editMode by remember { mutableStateOf(false) }
    var showAdd by remember { mutableStateOf(false) }

    // Starred-contact import invitation.
    if (starredDone == false) {
        // Neither button closes the dialog directly; it disappears only once the view model's
        // starredPromptDone stops being false. Toast text for added = 0, 1, 3: "No starred
        // contacts found", "Imported 1 contact", "Imported 3 contacts".
        AlertDialog(
            onDismissRequest = { vm.dismissStarredPrompt() },
            icon = { Icon(painterResource(R.drawable.ic_star_filled), null) },
            title = { Text("Import starred contacts?") },
            text = {
                Text(
                    "Handset can add the contacts you've starred in Android's " +
                        "contacts app (the same ones you see as favorites on a " +
                        "regular phone) as your big-button Favorites. You can " +
                        "rearrange, remove, or add more any time."
                )
            },
            confirmButton = {
                Button(onClick = {
                    vm.importStarred { added ->
                        Toast.makeText(
                            ctx,
                            if (added == 0) "No starred contacts found"
                            else "Imported $added contact${if (added == 1) "" else "s"}",
                            Toast.LENGTH_SHORT,
                        ).show()
                    }
                }) { Text("Import starred") }
            },
            dismissButton = {
                TextButton(onClick = { vm.dismissStarredPrompt() }) { Text("Not now") }
            },
        )
    }

    // The picker closes both after a pick, with the favorite added first, and on dismissal.
    if (showAdd) {
        ContactPicker(
            vm = vm,
            onDismiss = { showAdd = false },
            onPicked = {
                vm.addFavorite(it)
                showAdd = false
            },
        )
    }

    // The edit bar, when shown, takes its natural height and the grid's weight(1f) gets the rest,
    // so entering edit mode shrinks the grid's height.
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Edit-mode bar appears only while editing.
        if (editMode) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(MaterialTheme.colorScheme.surfaceVariant)
                    .padding(horizontal = 12.dp, vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // weight(1f) lets the hint take the space left after the two buttons, pushing them
                // to the end of the row.
                Text(
                    "Drag to rearrange • tap ✕ to remove",
                    modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.bodyMedium,
                )
                // In edit mode this is how more favorites are added once the list is not empty.
                IconButton(onClick = { showAdd = true }) {
                    Icon(painterResource(R.drawable.ic_add), contentDescription = "Add favorite")
                }
                // Leaving edit mode only clears the flag; reordering and removals were already
                // sent to the view model as they happened.
                TextButton(onClick = { editMode = false }) { Text("Done") }
            }
        }

        // TileGrid is only composed with at least one favorite, so its grid arithmetic never sees
        // a count of zero.
        if (favorites.isEmpty()) {
            EmptyFavorites(onAdd = { showAdd = true })
        } else {
            // Each tile reports only its index; the index is mapped back to a favorite here.
            TileGrid(
                favorites = favorites,
                editMode = editMode,
                onEnterEdit = { editMode = true },
                onCall = { idx ->
                    placeCall(ctx, favorites[idx].number)
                },
                onMove = { from, to -> vm.moveFavorite(from, to) },
                onRemove = { idx -> vm.removeFavorite(idx) },
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f),
            )
        }
    }
}

/**
 * Centered placeholder shown in place of the grid when there are no favorites.
 */
@Composable
private fun EmptyFavorites(onAdd: () -> Unit) {
    Column(
        modifier = Modifier.fillMaxSize().padding(32.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        Text("No favorites yet", style = MaterialTheme.typography.headlineSmall)
        Text(
            "Add the people you call most. Each one becomes a big tile — one tap to call.",
            modifier = Modifier.padding(top = 8.dp, bottom = 24.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.bodyMedium,
        )
        Button(onClick = onAdd) { Text("Add a favorite") }
    }
}

/**
 * The tile grid itself: computes a balanced rows × columns layout from
 * the container size and the number of favorites, renders a tile per
 * favorite, and orchestrates drag-to-reorder.
 */
@Composable
private fun TileGrid(
    favorites: List<Favorite>,
    editMode: Boolean,
    onEnterEdit: () -> Unit,
    onCall: (Int) -> Unit,
    onMove: (from: Int, to: Int) -> Unit,
    onRemove: (Int) -> Unit,
    modifier: Modifier = Modifier,
) {
    // maxWidth/maxHeight are in dp and decide orientation; constraints are in pixels and size the
    // drag geometry.
    BoxWithConstraints(modifier = modifier) {
        val count = favorites.size
        // Balanced grid: about sqrt(n) tiles along the shorter side of the
        // screen and an exact number of rows for the rest.
        val small = maxOf(1, sqrt(count.toDouble()).roundToInt())
        // Worked example for 5 favorites: small = round(sqrt(5)) = 2. A wide box gives columns =
        // ceil(5/2) = 3 and rows = 2. A tall box gives columns = 2 and rows = ceil(5/2) = 3. With
        // 1 favorite, both branches give one column and one row.
        val columns = if (maxWidth >= maxHeight) { // wide screen → more columns
            ceil(count.toDouble() / small).toInt()
        } else {
            small
        }
        // Only the last row can be short; every earlier row is full.
        val rows = ceil(count.toDouble() / columns).toInt()
        // Pixel units, matching the pointer deltas added to dragOffset.
        val gridWidth = constraints.maxWidth.toFloat()
        // Each Row below has weight(1f), so all rows share the height equally and this matches
        // their real height.
        val tileHeight = constraints.maxHeight.toFloat() / rows

        // Index and drag offset of the tile under the finger.
        var dragIndex by remember(count) { mutableStateOf<Int?>(null) }
        // Keyed on count, so adding or removing a favorite drops any drag in progress. A reorder
        // keeps the count and keeps this state.
        var dragOffset by remember(count) { mutableStateOf(Offset.Zero) }

        // Matches the real tile width: spacer and tile weights in each row always add up to
        // columns.
        val tileWidth = gridWidth / columns

        // With ragged (balanced) rows, the last row may hold fewer
        // tiles, indented toward center. All geometry therefore knows
        // the exact tile count per row.
        fun rowInset(row: Int) = (columns - minOf(columns, count - row * columns)) * tileWidth / 2f

        // Center of a tile's cell, in pixels.
        fun centerOf(index: Int): Offset {
            // Example with columns = 3 and count = 5: index 4 is row 1, col 1. Row 1 holds 2
            // tiles, so its inset is (3 − 2) × w / 2 = 0.5w and its center x is 0.5w + w + 0.5w =
            // 2w.
            val row = index / columns
            val col = index - row * columns
            return Offset(
                rowInset(row) + col * tileWidth + tileWidth / 2f,
                row * tileHeight + tileHeight / 2f,
            )
        }

        // Index of the cell under the dragged tile's center.
        fun dropTarget(index: Int, offset: Offset): Int {
            // The finger's movement is applied to the tile's center, so the drop cell is the one
            // the center of the lifted tile sits over.
            val point = centerOf(index) + offset
            // Clamping makes drags past the top or bottom edge land in the first or last row.
            val row = (point.y / tileHeight).toInt().coerceIn(0, rows - 1)
            val rowStart = row * columns
            // Full rows give columns; the last row gives whatever remains.
            val rowSize = minOf(columns, count - rowStart)
            // The inset is removed so column 0 starts at the first tile of a centered short row. A
            // point left of that tile gives a negative value, and the clamp turns it into column
            // 0.
            val col = ((point.x - rowInset(row)) / tileWidth)
                .toInt()
                .coerceIn(0, rowSize - 1)
            // A final guard that the result is a real index.
            return (rowStart + col).coerceAtMost(count - 1)
        }
        // The running detector reads the latest edit mode and geometry (the edit bar shrinks the grid).
        val currentEditMode by rememberUpdatedState(editMode)
        // The pointerInput block is keyed only on count and idx. Reading dropTarget through this
        // state makes a running detector use the current rows and tile sizes, not those from when
        // it started.
        val currentDropTarget by rememberUpdatedState(::dropTarget)

        // One Row per grid row, all the same height.
        Column(modifier = Modifier.fillMaxSize()) {
            for (row in 0 until rows) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f),
                    verticalAlignment = Alignment.Top,
                ) {
                    // start..end is the slice of favorites in this row; end is capped by count for
                    // the short last row.
                    val start = row * columns
                    val end = minOf(start + columns, count)
                    // Center a ragged last row.
                    val emptyCells = columns - (end - start)
                    // Half the empty width goes on each side. One empty cell makes two spacers of
                    // weight 0.5, which together with two tiles of weight 1 fill 3 columns.
                    if (emptyCells > 0) Spacer(Modifier.weight(emptyCells / 2f))
                    for (idx in start until end) {
                        // Neighbouring tiles jiggle in opposite directions.
                        val tilt = idx % 2 == 0
                        // dragIndex is read during composition, so starting or ending a drag
                        // recomposes the tiles; only the dragged one gets the lift and the higher
                        // zIndex.
                        val dragged = dragIndex == idx
                        FavoriteTile(
                            favorite = favorites[idx],
                            editMode = editMode,
                            dragging = dragged,
                            tilt = tilt,
                            onCall = { onCall(idx) },
                            onRemove = { onRemove(idx) },
                            modifier = Modifier
                                .weight(1f)
                                .fillMaxHeight()
                                .zIndex(if (dragged) 1f else 0f)
                                // Dragged tile is lifted above the others
                                // and follows the finger.
                                .graphicsLayer {
                                    // dragOffset is read inside the layer block, so following the
                                    // finger updates only this tile's layer. The tile keeps its
                                    // layout slot while it moves.
                                    if (dragged) {
                                        // Pixel translation, in the same units dropTarget uses to
                                        // place the drop.
                                        translationX = dragOffset.x
                                        translationY = dragOffset.y
                                        // A slight enlargement plus shadow marks the lifted tile.
                                        scaleX = 1.04f; scaleY = 1.04f
                                        shadowElevation = 16f
                                    }
                                }
                                .pointerInput(count, idx) {
                                    // Keying on count and idx restarts the gesture detector
                                    // whenever either changes; entering edit mode doesn't, so a
                                    // long-press both enters edit mode and drags. onMove
                                    // fires only when the drop lands on another index, and a
                                    // cancelled drag resets the state without moving anything.
                                    detectDragGesturesAfterLongPress(
                                        onDragStart = {
                                            if (!currentEditMode) onEnterEdit()
                                            dragIndex = idx; dragOffset = Offset.Zero
                                        },
                                        onDrag = { change, dragAmount ->
                                            change.consume(); dragOffset += dragAmount
                                        },
                                        onDragEnd = {
                                            val target = currentDropTarget(idx, dragOffset)
                                            if (target != idx) onMove(idx, target)
                                            dragIndex = null; dragOffset = Offset.Zero
                                        },
                                        onDragCancel = {
                                            dragIndex = null; dragOffset = Offset.Zero
                                        },
                                    )
                                },
                        )
                    }
                    if (emptyCells > 0) Spacer(Modifier.weight(emptyCells / 2f))
                }
            }
        }
    }
}

/** One big favorite tile: photo or initials, gradient scrim, name. */
@Composable
private fun FavoriteTile(
    favorite: Favorite,
    editMode: Boolean,
    dragging: Boolean,
    tilt: Boolean,
    onCall: () -> Unit,
    onRemove: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Jiggle while editing (the dragged tile stays upright).
    val jiggleAngle = if (editMode && !dragging) {
        // The infinite transition exists only while this branch runs, so it starts on entering
        // edit mode and stops when the tile is dragged or editing ends.
        val transition = rememberInfiniteTransition(label = "jiggle")
        // Swings between −1.2 and +1.2 degrees, 150 ms each way, reversing forever.
        val base = transition.animateFloat(
            initialValue = -1.2f, targetValue = 1.2f,
            animationSpec = infiniteRepeatable(
                animation = tween(150), repeatMode = RepeatMode.Reverse,
            ),
            label = "jiggleAngle",
        )
        // Reading base.value here recomposes the tile on every animation frame while it jiggles.
        if (tilt) base.value else -base.value
    } else 0f

    // One shape is used for both the clip and the border, so the outline follows the clipped
    // corners.
    val corner = MaterialTheme.shapes.extraSmall

    // graphicsLayer comes before clip, border and the click area, so all of them rotate with the
    // jiggle. Clicks are disabled in edit mode so a tap never places a call while rearranging.
    Box(
        modifier = modifier
            .padding(2.dp)
            .graphicsLayer { rotationZ = jiggleAngle }
            .clip(corner)
            .border(1.dp, MaterialTheme.colorScheme.outline.copy(alpha = 0.6f), corner)
            .clickable(enabled = !editMode, onClick = onCall),
        contentAlignment = Alignment.TopStart,
    ) {
        // Contact photo when there is one, otherwise the initials.
        if (favorite.photoUri != null) {
            // Square, cropped photo with a small margin and rounded corners.
            Box(
                modifier = Modifier.fillMaxSize().padding(6.dp),
                contentAlignment = Alignment.Center,
            ) {
                // aspectRatio(1f) keeps the photo square inside the padded box, and Crop fills
                // that square, cutting off whatever overflows.
                AsyncImage(
                    model = favorite.photoUri,
                    contentDescription = null,
                    contentScale = ContentScale.Crop,
                    modifier = Modifier.aspectRatio(1f).clip(RoundedCornerShape(18.dp)),
                )
            }
        } else {
            // Shown only when photoUri is null; it uses initialsOf, which returns "?" for a blank
            // name.
            Text(
                text = initialsOf(favorite.name),
                color = Color.White.copy(alpha = 0.85f),
                fontSize = 40.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                modifier = Modifier.align(Alignment.Center),
            )
        }

        // Name along the bottom edge, over a vertical-gradient scrim.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .align(Alignment.BottomCenter)
                .background(
                    Brush.verticalGradient(
                        listOf(Color.Transparent, Color.Black.copy(alpha = 0.72f)),
                    )
                ),
            contentAlignment = Alignment.TopStart,
        ) {
            // The name is trimmed and split on runs of whitespace; "  Ann  Lee " shows as "Ann".
            Text(
                // Only the first name is shown on the tile.
                text = favorite.name.trim().split(Regex("\\s+")).firstOrNull()
                    ?: favorite.name,
                color = Color.White,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                textAlign = TextAlign.Center,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 6.dp, vertical = 5.dp),
            )
        }

        // The remove badge sits in the top-end corner and appears only in edit mode, when the
        // tile's own click is disabled.
        if (editMode) {
            IconButton(
                onClick = onRemove,
                modifier = Modifier.align(Alignment.TopEnd).size(36.dp),
            ) {
                // The description carries the full name, not just the first name shown on the
                // tile.
                Icon(
                    painter = painterResource(R.drawable.ic_cancel),
                    contentDescription = "Remove ${favorite.name}",
                    tint = Color.White,
                )
            }
        }
    }
}

/** Initials for the avatar fallback: first letters of up to two words, or "?". */
fun initialsOf(name: String): String {
    // The filter drops the single empty string that a blank name splits into, so "   " yields no
    // parts. Only the first two words count: "ann marie lee" gives "A" and "M".
    val parts = name.trim().split(Regex("\\s+")).filter { it.isNotEmpty() }.take(2)
    // Joins the uppercased first letters, for example "ann marie lee" → "AM", and falls back to
    // "?" when there are no words.
    return parts.map { it.first().uppercaseChar() }.joinToString("").ifEmpty { "?" }
}
