/*
 * Base activity that the screens extend; it keeps a Context field for them and sets up a toolbar
 * with a back arrow. Subclasses call super.onCreate first, then setContentView, then initToolBar,
 * because the toolbar is found in the inflated layout.
 */
package com.yang.sportsCampus.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.yang.runbang.R;

/**
 * The activity every screen extends. context is set to the screen itself before the subclass's
 * onCreate goes on past super.onCreate.
 */
public class BaseActivity extends AppCompatActivity {
    protected Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set only after super.onCreate returns, so it is null for anything that runs inside that
        // call.
        context = this;
    }

    /**
     * Sets the screen's toolbar as its action bar, with the given title and a back icon that
     * leaves the screen.
     */
    protected void initToolBar(int toolbarId, String title) {
        // Returns null unless setContentView already inflated a layout with this id.
        Toolbar toolbar = (Toolbar) findViewById(toolbarId);
        toolbar.setTitle(title);
        toolbar.setNavigationIcon(R.drawable.back);
        setSupportActionBar(toolbar);
        // Attached after setSupportActionBar, which installs its own navigation handling on the
        // toolbar; the back arrow then acts like the system back key.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }
}
