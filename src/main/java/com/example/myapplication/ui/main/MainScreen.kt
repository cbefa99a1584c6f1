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

@Composable
fun MainScreen(navController: NavController) {
    // Indices 0 to 6 match the bar items and the branches below. Both values are saved with
    // the "main" back stack entry, so they are still there when the submit screen pops back.
    var selectedTab by rememberSaveable { mutableIntStateOf(0) }
    // 添加标志位来跟踪是否从 SubmitNews 返回
    var wasOnSubmitScreen by rememberSaveable { mutableStateOf(false) }
    
    // 监听返回事件
    DisposableEffect(navController) {
        // Checks the flag before setting it, so leaving a "submit/" route and later reaching
        // "main" switches to tab 6 once. Routes visited in between keep the flag set.
        val listener = NavController.OnDestinationChangedListener { _, destination, _ ->
            // 当目的地发生变化时
            val currentRoute = destination.route
            
            // 检查当前路由
            if (wasOnSubmitScreen && currentRoute == "main") {
                // 如果之前在 SubmitNews 页面，切换到社区中心
                selectedTab = 6
                // Cleared so that later returns to "main" keep whatever tab the user picked.
                wasOnSubmitScreen = false
            }
            
            // 更新上一个路由记录
            if (currentRoute?.startsWith("submit/") == true) {
                wasOnSubmitScreen = true
            }
        }
        
        // 添加监听器
        navController.addOnDestinationChangedListener(listener)
        
        // 组件销毁时移除监听器
        onDispose {
            // Removing the listener stops a disposed MainScreen from writing to its state when the
            // destination changes.
            navController.removeOnDestinationChangedListener(listener)
        }
    }
    
    Scaffold(
        bottomBar = {
            NavigationBar {
                NavigationBarItem(
                    icon = { },
                    label = { Text(TabItem.entries[0].title) },
                    selected = selectedTab == 0,
                    onClick = { selectedTab = 0 }
                )
                NavigationBarItem(
                    icon = { },
                    label = { Text(TabItem.entries[1].title) },
                    selected = selectedTab == 1,
                    onClick = { selectedTab = 1 }
                )
                NavigationBarItem(
                    icon = { },
                    label = { Text(TabItem.entries[2].title) },
                    selected = selectedTab == 2,
                    onClick = { selectedTab = 2 }
                )
                NavigationBarItem(
                    icon = { },
                    label = { Text(TabItem.entries[3].title) },
                    selected = selectedTab == 3,
                    onClick = { selectedTab = 3 }
                )
                NavigationBarItem(
                    icon = { },
                    label = { Text(TabItem.entries[4].title) },
                    selected = selectedTab == 4,
                    onClick = { selectedTab = 4 }
                )
                NavigationBarItem(
                    icon = { },
                    label = { Text(TabItem.entries[5].title) },
                    selected = selectedTab == 5,
                    onClick = { selectedTab = 5 }
                )
                // Index 6 must stay in step with the listener's selectedTab = 6 and the
                // CommunityCenterScreen branch.
                NavigationBarItem(
                    icon = { },
                    label = { Text(TabItem.entries[6].title) },
                    selected = selectedTab == 6,
                    onClick = { selectedTab = 6 }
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
            // Any value outside 0 to 6 shows an empty content area.
            when (selectedTab) {
                0 -> HomeScreen(navController = navController)
                1 -> CoursesScreen()
                2 -> EventsScreen()
                3 -> TutorialVideosScreen()
                4 -> MyVideosScreen()
                // Inside this branch the argument is always true.
                5 -> GiftsScreen(selectedTab == 5)
                6 -> CommunityCenterScreen(navController = navController)
            }
        }
    }
}
