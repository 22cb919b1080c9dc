/*
 * Declares a culture-aware store of diagnostic package records keyed by application id. It offers
 * add, update, remove and lookup, filtering by culture or keyword, and menu queries that return
 * item codes or a whole menu tree for one culture.
 */
package com.draronex.diagnostic.dpack.cache;

import com.draronex.diagnostic.fwcom.ICultureObject;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageInfo;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageMenuNode;

public interface IPackageCache extends ICultureObject {
    boolean init();
    boolean add(DiagnosticPackageInfo info);
    boolean update(DiagnosticPackageInfo info, boolean asNew);
    DiagnosticPackageInfo remove(String applicationId);
    DiagnosticPackageInfo[] filterByCulture(String culture);
    DiagnosticPackageInfo[] filterByKeyword(String keyword);
    DiagnosticPackageInfo[] getPackagesUnderMenu(String menuCode, String culture);
    DiagnosticPackageInfo get(String applicationId);
    DiagnosticPackageInfo filterByCulture(String culture, String keyword);
    String[] getMenuItems(String menuCode, String culture);
    DiagnosticPackageMenuNode getMenuTree(String culture);
}
