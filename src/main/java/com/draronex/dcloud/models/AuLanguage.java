package com.draronex.dcloud.models;

import java.io.Serializable;

/**
 * A language the upgrade service holds packages for.
 */
public class AuLanguage implements Serializable {

    public String Code;
}
