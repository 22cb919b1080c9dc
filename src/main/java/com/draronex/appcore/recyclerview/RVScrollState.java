/*
 * Callback contract: onSetFragment returns a BaseFragment for a ShowType, message and parameters,
 * onBtnClick takes user input, and finish ends.
 */
package com.draronex.appcore.recyclerview;

import com.draronex.appcore.diagnosis.DiagnosisProcessor;
import com.draronex.appcore.diagnosis.DiagnosticMessage;

public interface RVScrollState {
    /**
     * 设置所需要加载的Fragment
     */
    BaseFragment onSetFragment(ShowType stage, DiagnosticMessage.CDSMessage message, Object params);

    void onBtnClick(DiagnosisProcessor.UserInput data);
    void finish();
}
