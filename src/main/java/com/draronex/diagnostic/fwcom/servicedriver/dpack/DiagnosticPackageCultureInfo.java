/*
 * A mutable bean holding one culture's texts for a diagnostic package. Its text fields match the
 * top-level text fields of DiagnosticPackageInfo, which keeps an array of these entries in
 * cultureInformationList.
 */
package com.draronex.diagnostic.fwcom.servicedriver.dpack;

/**
 * The texts of a diagnostic package in one culture (from its <culture>.cfg file).
 */
public class DiagnosticPackageCultureInfo {
    /**
     * The culture code this entry belongs to. The package info separately records which culture is
     * selected, in its own selectedCulture string.
     */
    private String culture;
    private String text;
    private String iconPath;
    private String topMenuPath;
    /**
     * The getter and setter pass the same array reference through, so changing the returned array
     * changes this object's keywords.
     */
    private String[] keywords;
    private String description;
    private String funcPdfPath;

    public String getCulture() {
        return culture;
    }

    public void setCulture(String culture) {
        this.culture = culture;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getIconPath() {
        return iconPath;
    }

    public void setIconPath(String iconPath) {
        this.iconPath = iconPath;
    }

    public String getTopMenuPath() {
        return topMenuPath;
    }

    public void setTopMenuPath(String topMenuPath) {
        this.topMenuPath = topMenuPath;
    }

    public String[] getKeywords() {
        return keywords;
    }

    public void setKeywords(String[] keywords) {
        this.keywords = keywords;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getFuncPdfPath() {
        return funcPdfPath;
    }

    public void setFuncPdfPath(String funcPdfPath) {
        this.funcPdfPath = funcPdfPath;
    }
}
