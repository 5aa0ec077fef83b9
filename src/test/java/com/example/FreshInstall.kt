package com.example

import android.app.Application
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.test.core.app.ApplicationProvider
import com.example.data.SnakeDatabase
import com.example.game.SnakeViewModel
import org.junit.rules.ExternalResource

/**
 * Each test starts as a new install. Before it, the ViewModel factory that lifecycle keeps for the
 * whole process is dropped: it holds the Application of the test that made it, and an activity's
 * ViewModel would get that test's settings and database. After the test, the ViewModels made here
 * are cleared and the database singleton is forgotten, so the next test opens its own in its own
 * data folder. The old database stays open: a cancelled ViewModel's write or query may still be
 * running on Room's threads, and closing the database under it fails it on a closed connection.
 * Make it the outermost rule: an activity's rule then clears that activity's ViewModel first.
 */
class FreshInstall : ExternalResource() {
    private val store = ViewModelStore()
    private var made = 0

    fun viewModel(): SnakeViewModel = ViewModelProvider(
        store, ViewModelProvider.AndroidViewModelFactory(ApplicationProvider.getApplicationContext<Application>())
    )["vm${made++}", SnakeViewModel::class.java]

    override fun before() {
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
    }

    override fun after() {
        store.clear()
        SnakeDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
    }
}
