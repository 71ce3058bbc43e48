package com.example.new_sonic

import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import coil.compose.AsyncImage
import com.google.gson.Gson

/**
 * The sports (Diwan) screen: tabs of matches (with season, league and team filters and a next
 * page), highlights, news (paged), standings and live sports channels. A match opens
 * `match_detail/{id}`; a highlight plays in the movie player, a live channel in the live player.
 */
@Composable
fun DiwanScreen(navController: NavController) {
    val context = LocalContext.current
    val isTV = remember { isTvDevice(context) }
    val apiService = remember { SportsApiService.create() }
    val repository = remember { SportsRepository(apiService) }
    val viewModel: SportsViewModel = viewModel(factory = DiwanViewModelFactory(repository, context))
    var selectedTab by rememberSaveable { mutableIntStateOf(0) }
    val tabs = listOf("Matches", "Highlights", "News", "Standings", "Live")

    Column(modifier = Modifier.fillMaxSize().background(Color.Black)) {
        Row(modifier = Modifier.padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
            Image(painter = painterResource(R.drawable.diwan_home), contentDescription = null, modifier = Modifier.size(40.dp))
            Spacer(modifier = Modifier.width(8.dp))
            Text("Diwan Sports", color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        }
        TabRow(selectedTabIndex = selectedTab) {
            tabs.forEachIndexed { index, title ->
                Tab(
                    selected = selectedTab == index,
                    onClick = { selectedTab = index },
                    text = { Text(title) },
                    icon = when (title) {
                        "News" -> ({ Icon(painterResource(R.drawable.news_icon), null, Modifier.size(20.dp), tint = Color.Unspecified) })
                        "Standings" -> ({ Icon(painterResource(R.drawable.classement_icon), null, Modifier.size(20.dp), tint = Color.Unspecified) })
                        else -> null
                    }
                )
            }
        }
        viewModel.error?.let { Text("Failed to load: $it", color = Color.Red, modifier = Modifier.padding(8.dp)) }
        when (selectedTab) {
            0 -> MatchesTab(viewModel, isTV) { match -> navController.navigate("match_detail/${match.id}") }
            1 -> LazyColumn(modifier = Modifier.fillMaxSize()) {
                items(viewModel.highlights) { highlight ->
                    DiwanCard(isTV, onClick = {
                        val item = mapOf("id" to highlight.id, "name" to highlight.title, "title" to highlight.title,
                            "cover" to highlight.thumbnail, "source_url" to highlight.url)
                        navController.navigate("playMovie?item=" + Uri.encode(Gson().toJson(item)))
                    }, image = highlight.thumbnail, title = highlight.title, subtitle = highlight.duration)
                }
            }
            2 -> LazyColumn(modifier = Modifier.fillMaxSize()) {
                items(viewModel.actualities) { news ->
                    DiwanCard(isTV, onClick = {}, image = news.img, title = news.title,
                        subtitle = "${news.summary}\n${news.published.take(10)} · ${news.views} views")
                }
                item { Button(onClick = { viewModel.loadNextActualities() }, modifier = Modifier.padding(8.dp)) { Text("More news") } }
            }
            3 -> LazyColumn(modifier = Modifier.fillMaxSize().padding(8.dp)) {
                // One table per group (league), in the order the feed gives.
                viewModel.standings.groupBy { it.group }.forEach { (group, rows) ->
                    item { Text(group, color = Color.White, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 8.dp)) }
                    item { StandingRow("#", "Team", "P", "W-D-L", "GD", "Pts") }
                    items(rows) { s ->
                        StandingRow("${s.rank}", s.team.name, "${s.all.played}", "${s.all.win}-${s.all.draw}-${s.all.lose}", "${s.goalsDiff}", "${s.points}")
                    }
                }
            }
            else -> LazyColumn(modifier = Modifier.fillMaxSize()) {
                items(viewModel.liveChannels) { channel ->
                    DiwanCard(isTV, onClick = {
                        navigateToChannelPlayer(navController, channel, "Sports", viewModel.liveChannels,
                            SportsViewModel.SPORTS_CATEGORY_ID, emptyList(), context)
                    }, image = channel["icon"]?.toString() ?: "",
                        title = (channel["displayName"] ?: channel["name"])?.toString() ?: "", subtitle = "Live")
                }
            }
        }
    }
}

@Composable
private fun MatchesTab(viewModel: SportsViewModel, isTV: Boolean, onOpen: (Match) -> Unit) {
    Column {
        FilterRow("Season", viewModel.seasons, viewModel.selectedSeason) { viewModel.selectSeason(it) }
        FilterRow("League", viewModel.leagues, viewModel.selectedLeague) { viewModel.selectLeague(it) }
        FilterRow("Team", viewModel.teams, viewModel.selectedTeam) { viewModel.selectTeam(it) }
        LazyColumn(modifier = Modifier.fillMaxSize()) {
            items(viewModel.matches.value) { match ->
                DiwanCard(isTV, onClick = { onOpen(match) }, image = match.thumbnail,
                    title = "${match.homeTeam.name}  ${match.homeScore} - ${match.awayScore}  ${match.awayTeam.name}",
                    subtitle = "${match.leagueInfo.name} · ${match.date.take(16).replace('T', ' ')}")
            }
            item { Button(onClick = { viewModel.loadNextMatches() }, modifier = Modifier.padding(8.dp)) { Text("Next page") } }
        }
    }
}

/** One filter: a chip per option; choosing the chosen one again clears the filter. */
@Composable
private fun FilterRow(label: String, options: List<String>, selected: String?, onSelect: (String?) -> Unit) {
    LazyRow(
        modifier = Modifier.padding(horizontal = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        item { Text(label, color = Color.White) }
        items(options) { option ->
            FilterChip(
                selected = option == selected,
                onClick = { onSelect(if (option == selected) null else option) },
                label = { Text(option) }
            )
        }
    }
}

@Composable
private fun DiwanCard(isTV: Boolean, onClick: () -> Unit, image: String, title: String, subtitle: String) {
    AdaptiveFocusableCard(modifier = Modifier.fillMaxWidth().padding(8.dp), onClick = onClick, isTV = isTV) {
        Row(modifier = Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
            AsyncImage(model = image, contentDescription = null, modifier = Modifier.size(64.dp))
            Spacer(modifier = Modifier.width(12.dp))
            Column {
                Text(title, color = Color.White, fontWeight = FontWeight.Bold)
                Text(subtitle, color = Color.LightGray, fontSize = 12.sp)
            }
        }
    }
}

@Composable
private fun StandingRow(rank: String, team: String, played: String, record: String, goalsDiff: String, points: String) {
    Row(modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
        Text(rank, color = Color.White, modifier = Modifier.width(28.dp))
        Text(team, color = Color.White, modifier = Modifier.weight(1f))
        Text(played, color = Color.White, modifier = Modifier.width(28.dp))
        Text(record, color = Color.White, modifier = Modifier.width(56.dp))
        Text(goalsDiff, color = Color.White, modifier = Modifier.width(36.dp))
        Text(points, color = Color.White, fontWeight = FontWeight.Bold, modifier = Modifier.width(36.dp))
    }
}
