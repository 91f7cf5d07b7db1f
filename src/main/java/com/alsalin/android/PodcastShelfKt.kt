/*
 * Keeps fixed composable lambdas for a podcast catalog screen in one object, so each is created
 * once and the same instance is reused wherever it is passed. All but the icon take a
 * LazyItemScope receiver, so they fit as lazy list items. The Russian texts give a search prompt,
 * a no-results note, an Episodes header and a note for a feed with no audio episodes.
 */
package com.alsalin.android

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Mic
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Suppress("ObjectPropertyName", "PropertyName", "PropertyVariableName", "FunctionName", "TopLevelPropertyNaming", "MaxLineLength")
internal object ComposableSingletonsPodcastShelf {
    /**
     * Unlike the others, this has no receiver. Its null content description makes accessibility
     * services treat the icon as decorative.
     */
    internal val podcastIcon: @Composable () -> Unit = {
        Icon(imageVector = Icons.Rounded.Mic, contentDescription = null)
    }

    internal val searchPrompt: @Composable LazyItemScope.() -> Unit = {
        CatalogStatus("Найдите подкаст в каталоге Podcast Index.")
    }

    internal val noPodcastsFound: @Composable LazyItemScope.() -> Unit = {
        CatalogStatus("Подкасты не найдены. Попробуйте другое название.")
    }

    /**
     * The 8 dp top padding sets the header apart from the item above it.
     */
    internal val episodesHeader: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = "Выпуски",
            style = MaterialTheme.typography.titleMedium,
            modifier = Modifier.padding(top = 8.dp),
        )
    }

    internal val noEpisodes: @Composable LazyItemScope.() -> Unit = {
        CatalogStatus("В этой ленте нет доступных аудиовыпусков.")
    }

    /**
     * Shows the same CatalogLoading content as feedLoading below.
     */
    internal val searchLoading: @Composable LazyItemScope.() -> Unit = {
        CatalogLoading()
    }

    internal val feedLoading: @Composable LazyItemScope.() -> Unit = {
        CatalogLoading()
    }
}
