/*
 * Shows the news and help dialog, passing only whether any map area has been downloaded, not
 * which.
 */
package jp.dordetia.nps

import jp.dordetia.nps.dto.map.MapDownloadArea
import jp.dordetia.nps.fragment.NewsHelpDialogFragment

fun MainActivity.showNewsHelpDialog(downloadedArea: HashMap<String, MapDownloadArea>) {
    NewsHelpDialogFragment.newInstance(
        downloadedArea.isNotEmpty()
    ).show(supportFragmentManager, NewsHelpDialogFragment::class.simpleName)
}
