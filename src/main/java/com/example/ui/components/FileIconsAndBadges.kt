/*
 * Maps each file category to an icon and tint, draws that pair as a rounded gradient badge, and
 * turns epoch-millisecond timestamps into short relative or absolute labels. FileTypeBadge gets
 * its icon and colour only through categoryVisualFor, so changing a mapping there changes every
 * badge. The functions share no state and can be called in any order.
 */
package com.example.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.InsertDriveFile
import androidx.compose.material.icons.rounded.Android
import androidx.compose.material.icons.rounded.AudioFile
import androidx.compose.material.icons.rounded.Code
import androidx.compose.material.icons.rounded.DataObject
import androidx.compose.material.icons.rounded.Description
import androidx.compose.material.icons.rounded.Folder
import androidx.compose.material.icons.rounded.FolderZip
import androidx.compose.material.icons.rounded.Html
import androidx.compose.material.icons.rounded.Image
import androidx.compose.material.icons.rounded.Memory
import androidx.compose.material.icons.rounded.PictureAsPdf
import androidx.compose.material.icons.rounded.VideoFile
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.example.domain.model.FileCategory
import com.example.ui.theme.badgeAndroid
import com.example.ui.theme.badgeArchive
import com.example.ui.theme.badgeCode
import com.example.ui.theme.badgeFolder
import com.example.ui.theme.badgeHtml
import com.example.ui.theme.badgeImage
import com.example.ui.theme.badgeJsonXml
import com.example.ui.theme.badgeMedia
import com.example.ui.theme.badgePdf
import com.example.ui.theme.badgeText

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The when has no else branch, so it must cover every FileCategory value and a new category won't
 * compile until it is mapped here. Some icons and tints are shared: XML reuses the code icon with
 * the JSON tint, and SVG matches IMAGE exactly.
 */
internal fun categoryVisualFor(category: FileCategory): CategoryVisual =
    when (category) {
        FileCategory.FOLDER  -> CategoryVisual(Icons.Rounded.Folder,             badgeFolder)
        FileCategory.TEXT    -> CategoryVisual(Icons.Rounded.Description,        badgeText)
        FileCategory.CODE    -> CategoryVisual(Icons.Rounded.Code,               badgeCode)
        FileCategory.JSON    -> CategoryVisual(Icons.Rounded.DataObject,         badgeJsonXml)
        FileCategory.XML     -> CategoryVisual(Icons.Rounded.Code,               badgeJsonXml)
        FileCategory.HTML    -> CategoryVisual(Icons.Rounded.Html,               badgeHtml)
        FileCategory.IMAGE   -> CategoryVisual(Icons.Rounded.Image,         badgeImage)
        FileCategory.SVG     -> CategoryVisual(Icons.Rounded.Image,         badgeImage)
        FileCategory.PDF     -> CategoryVisual(Icons.Rounded.PictureAsPdf,       badgePdf)
        FileCategory.APK     -> CategoryVisual(Icons.Rounded.Android,            badgeAndroid)
        FileCategory.DEX     -> CategoryVisual(Icons.Rounded.Memory,             badgeAndroid)
        FileCategory.ARCHIVE -> CategoryVisual(Icons.Rounded.FolderZip,           badgeArchive)
        FileCategory.AUDIO   -> CategoryVisual(Icons.Rounded.AudioFile,     badgeMedia)
        FileCategory.VIDEO   -> CategoryVisual(Icons.Rounded.VideoFile,     badgeMedia)
        // BINARY is the generic fallback, with the plain file icon and the text tint.
        FileCategory.BINARY  -> CategoryVisual(Icons.AutoMirrored.Rounded.InsertDriveFile, badgeText)
    }

@Composable
fun FileTypeBadge(
    category: FileCategory,
    size: Dp = 44.dp,
    modifier: Modifier = Modifier
) {
    val visual = categoryVisualFor(category)
    // The same shape is used for clipping and for the border, so the outline follows the clipped
    // corners.
    val shape  = RoundedCornerShape(13.dp)
    // Clip comes before background so the gradient is cut to the rounded corners. Background and
    // border all come from one tint at alphas 0.22 to 0.09, plus 0.28 for the outline.
    Box(
        modifier = modifier
            .size(size)
            .clip(shape)
            .background(
                brush = Brush.linearGradient(
                    listOf(
                        visual.tint.copy(alpha = 0.22f),
                        visual.tint.copy(alpha = 0.09f)
                    )
                )
            )
            .border(1.dp, visual.tint.copy(alpha = 0.28f), shape),
        contentAlignment = Alignment.Center
    ) {
        // The icon is 52% of the badge, so the default 44.dp gives about 22.88.dp. The enum name
        // serves as its content description.
        Icon(
            imageVector        = visual.icon,
            contentDescription = category.name,
            modifier           = Modifier.size(size * 0.52f),
            tint               = visual.tint
        )
    }
}

fun formatTimestamp(millis: Long): String {
    // Zero or negative millis counts as no timestamp.
    if (millis <= 0L) return "Never"
    // A timestamp in the future gives a negative diff, which lands in "Just now".
    val diff = System.currentTimeMillis() - millis
    return when {
        diff < 60_000L      -> "Just now"
        // Integer division truncates, so a diff of 150,000 ms shows "2m ago".
        diff < 3_600_000L   -> "${diff / 60_000L}m ago"
        // A diff of 7,200,000 ms shows "2h ago". Anything a day or older is printed as month, day
        // and time in the default locale, without the year.
        diff < 86_400_000L  -> "${diff / 3_600_000L}h ago"
        else                -> SimpleDateFormat("MMM d, HH:mm", Locale.getDefault()).format(Date(millis))
    }
}
