/*
 * Builds the app's navigation graph inside a Material theme. It chooses the first route from the
 * stored user, then registers each screen under a string route and passes the same NavController
 * to every screen. The submit route carries a contest id as an Int argument.
 */
package com.example.myapplication

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.example.myapplication.ui.appearance.AppearanceSettingsScreen
import com.example.myapplication.ui.community.SubmitSongScreen
import com.example.myapplication.ui.login.LoginScreen
import com.example.myapplication.ui.login.RegisterScreen
import com.example.myapplication.ui.main.MainScreen
import com.example.myapplication.ui.profile.ProfileScreen
import com.example.myapplication.util.SharedPreferencesHelper

/**
 * 应用入口：已保存用户时进入主页面，否则进入登录页面
 */
@Composable
fun LamimiApp() {
    MaterialTheme {
        val context = LocalContext.current
        val navController = rememberNavController()
        // remember fixes the start route for this composition, so changing the stored user later
        // does not change it; a missing, non-String or empty userId gives "login".
        val startDestination = remember {
            val userId = SharedPreferencesHelper.getUser(context)["userId"] as? String
            if (userId.isNullOrEmpty()) "login" else "main"
        }
        NavHost(navController = navController, startDestination = startDestination) {
            composable("login") { LoginScreen(navController = navController) }
            composable("register") { RegisterScreen(navController = navController) }
            composable("main") { MainScreen(navController = navController) }
            composable("profile") { ProfileScreen(navController = navController) }
            composable("appearance") { AppearanceSettingsScreen(navController = navController) }
            // "submit/5" passes entryId 5; a null arguments bundle gives 0.
            composable(
                route = "submit/{entryId}",
                arguments = listOf(navArgument("entryId") { type = NavType.IntType })
            ) { backStackEntry ->
                SubmitSongScreen(
                    navController = navController,
                    entryId = backStackEntry.arguments?.getInt("entryId") ?: 0
                )
            }
        }
    }
}
