package jp.dordetia.nps.dto

/**
 * 海図レイヤー設定画面のリストアイテム
 */
class LayerSettingListItem (
    val titleResId:      Int,                      // タイトル
    val imageResId:      Int,                      // 画像
    val descriptionResId: Int,                     // 説明
    val enable: () -> Boolean,     // 有効チェック
    val updateEnable: (Boolean) -> Unit,           // 活性切替
    val canEditSwitch: () -> Boolean = {true},     // 編集可否
    val needSubscribe: Boolean = false             // サブスク必要か否か
)
