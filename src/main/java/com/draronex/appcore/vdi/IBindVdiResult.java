/*
 * Called once per bind, found or not, after a found address is persisted.
 */
package com.draronex.appcore.vdi;

/**
 * Outcome of BoschVdiManager.bindSerialNo.
 */
public interface IBindVdiResult {

    void onBindVdiResult(BindResult result);
}
