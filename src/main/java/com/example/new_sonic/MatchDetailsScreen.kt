/*
 * Shows one match over a full-screen background image: league and season, both teams with logos,
 * the score and the start time. Play builds a small movie-like map from the match and gives it to
 * onPlay, so the caller can treat the match video like any other playable item. Back just calls
 * onBack. MatchTeam draws a single team's logo and name and is used for both sides of the score.
 */
package com.example.new_sonic

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage

/**
 * One match: both teams, the score, league, season and date. Play hands the match video on as a
 * movie item (`source_url` is the match's sourceUrl).
 */
@Composable
fun MatchDetailsScreen(match: Match, onPlay: (item: Map<String, Any>?) -> Unit, onBack: () -> Unit) {
    // Used both as the visible "Home vs Away" name and as the name and title fields of the play
    // map.
    val title = "${match.homeTeam.name} vs ${match.awayTeam.name}"
    Box(modifier = Modifier.fillMaxSize()) {
        Image(
            painter = painterResource(R.drawable.match_background),
            contentDescription = null,
            contentScale = ContentScale.Crop,
            modifier = Modifier.fillMaxSize()
        )
        Column(
            modifier = Modifier.fillMaxSize().padding(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Text("${match.leagueInfo.name} · ${match.seasonInfo.name}", color = Color.White, fontSize = 16.sp)
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceEvenly,
                verticalAlignment = Alignment.CenterVertically
            ) {
                MatchTeam(match.homeTeam)
                Text("${match.homeScore} - ${match.awayScore}", color = Color.White, fontSize = 32.sp, fontWeight = FontWeight.Bold)
                MatchTeam(match.awayTeam)
            }
            // Keeps the first 16 characters of an ISO timestamp and swaps the T for a space, so
            // "yyyy-MM-ddTHH:mm:ss…" shows as "yyyy-MM-dd HH:mm".
            Text(match.date.take(16).replace('T', ' '), color = Color.LightGray)
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // The map carries id, name, title, cover and source_url. The name and title are
                // the same "Home vs Away" text, and the cover is the match thumbnail.
                Button(onClick = {
                    onPlay(mapOf("id" to match.id, "name" to title, "title" to title, "cover" to match.thumbnail,
                        "source_url" to match.sourceUrl))
                }) { Text("Play") }
                OutlinedButton(onClick = onBack) { Text("Back") }
            }
        }
    }
}

/**
 * The logo is loaded from its URL at 72 dp, with the team name as its content description.
 */
@Composable
private fun MatchTeam(team: Team) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        AsyncImage(model = team.logo, contentDescription = team.name, modifier = Modifier.size(72.dp))
        Text(team.name, color = Color.White, fontWeight = FontWeight.Bold)
    }
}
