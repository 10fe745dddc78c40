/*
 * Process-wide singleton that pushes registered screens onto a stack, newest on top.
 */
package com.yang.sportsCampus.model.biz;

import android.app.Activity;

import java.util.Stack;

/**
 * Keeps the screens that registered themselves, newest on top.
 */
public class ActivityManager {
    private static ActivityManager instance;
    private Stack<Activity> activityStack = new Stack<Activity>();

    private ActivityManager() {
    }

    /**
     * synchronized so two first calls at the same time still create only one instance.
     */
    public static synchronized ActivityManager getInstance() {
        if (instance == null) {
            instance = new ActivityManager();
        }
        return instance;
    }

    public void pushOneActivity(Activity activity) {
        // Keeps a strong reference to the screen.
        activityStack.push(activity);
    }
}
