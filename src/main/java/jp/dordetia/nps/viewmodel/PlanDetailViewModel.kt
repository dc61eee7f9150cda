/*
 * Declares a view model with no state or behaviour.
 */
package jp.dordetia.nps.viewmodel

import androidx.lifecycle.ViewModel

class PlanDetailViewModel : ViewModel(){

}
