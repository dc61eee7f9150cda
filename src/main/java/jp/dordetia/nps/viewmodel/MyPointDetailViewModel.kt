/*
 * Declares an empty ViewModel with no state or behaviour of its own.
 */
package jp.dordetia.nps.viewmodel

import androidx.lifecycle.ViewModel

class MyPointDetailViewModel : ViewModel() {
}
