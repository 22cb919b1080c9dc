package com.draronex.diagnostic.fwcom.servicedriver.dpack;

import java.util.Date;

/**
 * What the update server said about a package being installed (from its update list entry); the
 * installer uses it to skip a package already installed in that version and to describe a
 * resource package.
 */
public class InstallUserData {
    public String CodeNo;
    public String Version;
    public Date AddTime;
    public Integer CID;
    public Integer CCID;
    public String CategoryName;
    public Integer TypeId;
    public String SelName;
    public String ProductSN;
    public String ProductSNFixed;
    public String ProKeyword;
    public String LanguageCode;
    public Integer SNID;
    public String FileName;
    public String FilePath;
}
