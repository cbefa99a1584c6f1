/*
 * Shows the main screen: a bottom navigation bar with seven tabs and a content area that draws the
 * screen for the selected tab. One saveable tab index is read by both the bar items and the
 * content `when`, so a tap recomposes both. A destination-change listener on the shared
 * NavController watches for a route starting with "submit/" followed by a later arrival at "main",
 * and then switches to the community tab. The listener is attached when the effect starts and
 * removed when it is disposed.
 */
package com.example.myapplication.ui.main

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.navigation.NavController
import com.example.myapplication.ui.community.CommunityCenterScreen
import com.example.myapplication.ui.courses.CoursesScreen
import com.example.myapplication.ui.events.EventsScreen
import com.example.myapplication.ui.gifts.GiftsScreen
import com.example.myapplication.ui.home.HomeScreen
import com.example.myapplication.ui.myvideos.MyVideosScreen
import com.example.myapplication.ui.tutorial.TutorialVideosScreen

/**
 * The same navController is observed by the listener below and handed to the home and community
 * screens.
 */
@Composable
fun MainScreen(navController: NavController) {
    // The tab is held as a TabItem ordinal. Both values are saved with the "main" back stack
    // entry, so they are still there when the submit screen pops back.
    var selectedTab by rememberSaveable { mutableIntStateOf(0) }
    // 添加标志位来跟踪是否从 SubmitNews 返回
    var wasOnSubmitScreen by rememberSaveable { mutableStateOf(false) }
    
    // 监听返回事件
    DisposableEffect(navController) {
        // Checks the flag before setting it, so leaving a "submit/" route and later reaching
        // "main" switches to the community tab once. Routes visited in between keep the flag set.
        val listener = NavController.OnDestinationChangedListener { _, destination, _ ->
            // 当目的地发生变化时
            val currentRoute = destination.route
            
            // 检查当前路由
            if (wasOnSubmitScreen && currentRoute == "main") {
                // 如果之前在 SubmitNews 页面，切换到社区中心
                selectedTab = TabItem.COMMUNITY_CENTER.ordinal
                // Clearing the flag here means a later return to "main" with no new submit visit
                // leaves the user's tab choice alone. Example: main → submit/x → main selects
                // community, and a following main → other → main keeps whatever tab is then
                // selected.
                wasOnSubmitScreen = false
            }
            
            // 更新上一个路由记录
            if (currentRoute?.startsWith("submit/") == true) {
                // A destination with a null route makes the safe call yield null, which is not
                // true, so the flag stays as it was.
                wasOnSubmitScreen = true
            }
        }
        
        // 添加监听器
        navController.addOnDestinationChangedListener(listener)
        
        // 组件销毁时移除监听器
        onDispose {
            // The effect is keyed on navController, so a different controller disposes this
            // listener before a new one is added. This keeps only one listener per instance of
            // this screen.
            navController.removeOnDestinationChangedListener(listener)
        }
    }
    
    // Scaffold passes the space taken by the bottom bar as paddingValues. The Box applies it so
    // tab content is not drawn under the bar.
    Scaffold(
        bottomBar = {
            NavigationBar {
                // Each item compares selectedTab with its own ordinal. Because ordinals are
                // distinct, at most one item is highlighted. The icon lambdas are empty, so only
                // the text label shows.
                NavigationBarItem(
                    icon = { },
                    label = { Text(TabItem.HOME.title) },
                    selected = selectedTab == TabItem.HOME.ordinal,
                    onClick = { selectedTab = TabItem.HOME.ordinal }
                )
                NavigationBarItem(
                    icon = { },
                    label = { Text(TabItem.COURSES.title) },
                    selected = selectedTab == TabItem.COURSES.ordinal,
                    onClick = { selectedTab = TabItem.COURSES.ordinal }
                )
                NavigationBarItem(
                    icon = { },
                    label = { Text(TabItem.EVENTS.title) },
                    selected = selectedTab == TabItem.EVENTS.ordinal,
                    onClick = { selectedTab = TabItem.EVENTS.ordinal }
                )
                NavigationBarItem(
                    icon = { },
                    label = { Text(TabItem.TUTORIAL_VIDEOS.title) },
                    selected = selectedTab == TabItem.TUTORIAL_VIDEOS.ordinal,
                    onClick = { selectedTab = TabItem.TUTORIAL_VIDEOS.ordinal }
                )
                NavigationBarItem(
                    icon = { },
                    label = { Text(TabItem.MY_VIDEOS.title) },
                    selected = selectedTab == TabItem.MY_VIDEOS.ordinal,
                    onClick = { selectedTab = TabItem.MY_VIDEOS.ordinal }
                )
                NavigationBarItem(
                    icon = { },
                    label = { Text(TabItem.GIFT_CENTER.title) },
                    selected = selectedTab == TabItem.GIFT_CENTER.ordinal,
                    onClick = { selectedTab = TabItem.GIFT_CENTER.ordinal }
                )
                NavigationBarItem(
                    icon = { },
                    label = { Text(TabItem.COMMUNITY_CENTER.title) },
                    selected = selectedTab == TabItem.COMMUNITY_CENTER.ordinal,
                    onClick = { selectedTab = TabItem.COMMUNITY_CENTER.ordinal }
                )
            }
        }
    ) { paddingValues ->
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues),
            contentAlignment = Alignment.TopStart
        ) {
            // Any value that is not a TabItem ordinal shows an empty content area.
            when (selectedTab) {
                // Each branch matches one ordinal, so only the selected tab's screen is in
                // composition. Switching tabs removes the previous screen from composition.
                TabItem.HOME.ordinal -> HomeScreen(navController = navController)
                TabItem.COURSES.ordinal -> CoursesScreen()
                TabItem.EVENTS.ordinal -> EventsScreen()
                TabItem.TUTORIAL_VIDEOS.ordinal -> TutorialVideosScreen()
                TabItem.MY_VIDEOS.ordinal -> MyVideosScreen()
                // The argument here is always true, because this branch runs only when selectedTab
                // equals the gift ordinal.
                TabItem.GIFT_CENTER.ordinal -> GiftsScreen(selectedTab == TabItem.GIFT_CENTER.ordinal)
                // Only the home and community screens receive the navController from this screen.
                TabItem.COMMUNITY_CENTER.ordinal -> CommunityCenterScreen(navController = navController)
            }
        }
    }
}
