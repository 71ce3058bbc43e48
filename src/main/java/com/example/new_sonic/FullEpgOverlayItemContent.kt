/*
 * Draws one row of the full programme guide: time range, title and a description that expands when
 * the row is tapped. The row is picked by list position, and its expanded flag lives in a
 * caller-supplied SnapshotStateMap keyed by that same position, so expansion survives
 * recomposition and is shared by all rows built from one map. The row airing now, by its start and
 * end dates, gets a translucent blue background.
 */
package com.example.new_sonic

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Divider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Because expansion is keyed by position, not by programme, replacing or reordering epgList leaves
 * the flags on whichever items now sit at those indices.
 */
class FullEpgOverlayItemContent(
    private val epgList : List<EpgItem>,
    private val expandedMap:SnapshotStateMap<Int, Boolean>
) {
    @Composable
    operator fun invoke(
        index: Int
    ) {
        // index must be within epgList, otherwise the list access throws.
        val item = epgList[index]
        val isCurrent = isCurrentProgram(item.startDate,item.endDate)
        // An index absent from the map counts as collapsed.
        val isExpanded = expandedMap[index]?:false
        val liveProgramBackground = if(isCurrent) Color(0xFF1E3A5F).copy(0.5f) else Color.Transparent
        Column(
            Modifier
                .fillMaxWidth()
                .clip((RoundedCornerShape(8.dp)))
                .background(liveProgramBackground)
                .clickable(
                    onClick = remember(index) { {
                        // Toggles the flag; writing to the snapshot map recomposes this row with
                        // the new maxLines.
                        expandedMap[index]= ! (expandedMap[index]?:false)

                    }
                    }
                )
                .padding(8.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = "${item.start} - ${item.end}",
                color = Color.White,
                fontSize = 12.sp

                )
            Spacer(modifier = Modifier.height(4.dp))
            Text(
                text = item.title ?: "No title",
                fontWeight = FontWeight.Bold,
                fontSize = 14.sp,
                color = Color.White
            )
            Spacer(modifier = Modifier.height(4.dp))
            // Collapsed shows at most two lines ending in an ellipsis, and expanded lifts the
            // limit.
            Text(
                text = item.description ?: "No description",
                color = Color.Gray,
                fontSize = 12.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = if(isExpanded) Int.MAX_VALUE else 2
            )
        }
        // The divider sits outside the Column, so it is neither clipped, tinted by the live
        // background nor part of the clickable area.
        Divider(
            thickness = 1.dp,
            color = Color.White.copy(alpha = 0.1f)
        )
    }
}
