/*
 * Draws two pieces of an announcement notice: a chrome row with a label pill and a dismiss button,
 * and an image loaded from a URL with Coil. The dismiss button's darkness follows the caller's
 * scrim alpha. The image sizes itself from the picture's own proportions and swaps in a muted
 * icon-and-text row when loading fails. Both image states carry test tags so UI tests can tell
 * them apart. The two composables share no state; the caller supplies the dismiss callback and the
 * scrim value.
 */
package com.example.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.BrokenImage
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.FilledTonalIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import coil.compose.SubcomposeAsyncImage
import coil.compose.SubcomposeAsyncImageContent
import kotlin.math.abs

/**
 * Holds no state; every tap on the close button goes straight to onDismiss, so the caller decides
 * what dismissal does.
 */
@Composable
internal fun ShowcaseChrome(
    onDismiss: () -> Unit,
    scrimAlpha: Float,
    modifier: Modifier = Modifier
) {
    Row(
        modifier = modifier.padding(8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // RoundedCornerShape(50) is a percentage, so the pill's ends stay fully round whatever the
        // width of the text.
        Surface(
            shape = RoundedCornerShape(50),
            color = Color.Black.copy(alpha = 0.18f),
            contentColor = Color.White,
        ) {
            Text(
                "TMH MOD CLOUD",
                style = MaterialTheme.typography.labelSmall,
                fontWeight = FontWeight.Bold,
                color = Color.White.copy(alpha = 0.94f),
                modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
            )
        }

        // The button's background alpha rises linearly with scrimAlpha: 0 gives 0.20, 1 gives
        // 0.60, and 0.5 gives 0.20 + 0.20 = 0.40, which keeps the white icon readable as the scrim
        // behind it darkens.
        FilledTonalIconButton(
            onClick = onDismiss,
            modifier = Modifier.size(34.dp),
            colors = IconButtonDefaults.filledTonalIconButtonColors(
                containerColor = Color.Black.copy(alpha = (0.20f + (scrimAlpha * 0.40f))),
                contentColor = Color.White,
            ),
        ) {
            Icon(
                Icons.Rounded.Close,
                contentDescription = "Dismiss notice",
                modifier = Modifier.size(18.dp),
                tint = Color.White,
            )
        }
    }
}

@Composable
internal fun AnnouncementImage(
    imageUrl: String,
    contentDescription: String,
    modifier: Modifier = Modifier
) {
    // The success slot runs only after the painter has loaded, so intrinsicSize can be read there;
    // a failed load goes to the error slot instead.
    SubcomposeAsyncImage(
        model = imageUrl,
        contentDescription = contentDescription,
        contentScale = ContentScale.Fit,
        modifier = modifier,
        success = {
            val intrinsic = painter.intrinsicSize
            // Use the image's own aspect ratio (clamped) when known, otherwise fall back to 16:9.
            val ratio = if (intrinsic.width > 0f && intrinsic.height > 0f && abs(intrinsic.width) <= Float.MAX_VALUE && abs(intrinsic.height) <= Float.MAX_VALUE) {
                (intrinsic.width / intrinsic.height).coerceIn(0.65f, 2.6f)
            } else {
                // This branch is taken when the size is unknown or infinite; an unspecified size
                // holds NaN, which fails the > 0f tests. Known sizes are clamped: 4000x1000 gives
                // 4.0, which is cut to 2.6, and 500x1000 gives 0.5, which is raised to 0.65.
                16f / 9f
            }
            SubcomposeAsyncImageContent(
                modifier = Modifier
                    .fillMaxWidth()
                    .aspectRatio(ratio)
                    .testTag("announcement_image_view"),
            )
        },
        error = {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 14.dp, vertical = 12.dp)
                    .testTag("announcement_image_error"),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // The error row fills the width with fixed padding instead of using the image's
                // ratio, so a failed load takes little vertical space.
                Icon(
                    Icons.Rounded.BrokenImage,
                    contentDescription = "Announcement image unavailable",
                    modifier = Modifier.size(18.dp),
                    tint = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                Text(
                    text = "Announcement media preview unavailable",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }
    )
}
