/*
 * Callback for a tap on a StateProgressBar step, giving the item, its number and whether it is the
 * current step.
 */
package com.pingan.pafacedetectordemo100.stateprogressbar.listeners;

import com.pingan.pafacedetectordemo100.stateprogressbar.StateProgressBar;
import com.pingan.pafacedetectordemo100.stateprogressbar.components.StateItem;

public interface OnStateItemClickListener {
    void onStateItemClick(StateProgressBar stateProgressBar, StateItem stateItem, int stateNumber, boolean isCurrentState);
}
