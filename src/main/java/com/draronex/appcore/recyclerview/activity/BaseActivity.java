/*
 * Base activity that switches the app's locale to the culture in the user profile before the
 * activity itself is created.
 */
package com.draronex.appcore.recyclerview.activity;

import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import androidx.appcompat.app.AppCompatActivity;

import com.draronex.appcore.ApplicationContext;

import java.util.Locale;

public class BaseActivity extends AppCompatActivity {

    protected ApplicationContext applicationContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before updateLocal, which reads the culture through it. Both run before
        // super.onCreate, so the locale is in place before any subclass loads layouts or strings.
        this.applicationContext = ApplicationContext.getApplicationContext();
        updateLocal();
        super.onCreate(savedInstanceState);
    }

    public void updateLocal()
    {
        String local = this.applicationContext.getEnvironmentBuilder().getEnvironment().getSettings().getUserProfile().getCulture();
        if(TextUtils.isEmpty(local))
        {
            local = "en";
        }
        Locale myLocale;
        // A culture with a region is chosen by its region: "zh-CN" gives simplified Chinese,
        // "zh-HK" or "zh-TW" gives traditional Chinese, and "fr-CA" falls to the default and keeps
        // only "fr". A culture without a dash, such as "de", is used whole, and an empty one
        // becomes "en".
        if(local.indexOf("-")>0)
        {
            String[] s= local.split("-");
            switch(s[1].toLowerCase())
            {
                case "cn":
                    myLocale=Locale.SIMPLIFIED_CHINESE;
                    break;
                case "hk":
                case "tw":
                    myLocale=Locale.TRADITIONAL_CHINESE;
                    break;
                default:
                    myLocale=new Locale(s[0].toLowerCase());
                    break;
            }
        }
        else
        {
            myLocale = new Locale(local.toLowerCase());
        }
        Locale.setDefault(myLocale);
        Configuration config = getResources().getConfiguration();
        DisplayMetrics dm = getResources().getDisplayMetrics();
        config.locale = myLocale;
        getResources().updateConfiguration(config, dm);
    }

}
