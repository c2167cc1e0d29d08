/*
 * Lets a content object act in place of an Activity: most methods here pack their arguments with
 * an integer code and hand both to invokeSuperMethod, which comes from AsauBaseContent, so the
 * real Activity work runs wherever that call routes the code. Results come back as a plain Object
 * and each method converts its own: a cast for object types, Boolean.valueOf on the string form
 * for booleans, Integer.valueOf for ints. Calls added in later platform levels are gated on
 * Build.VERSION.SDK_INT, either inline or through checkVersion. Below that level they do nothing,
 * or return false or null, without forwarding. The constructor passes its Bundle up to the
 * superclass, and getActivity exposes the stored component.
 */
package com.jallatix.base.asau;

import android.app.Activity;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Build;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;

import java.io.FileDescriptor;
import java.io.PrintWriter;

/**
 * Forwards Activity methods to the hosting component through invokeSuperMethod,
 * each identified by a numeric method code.
 */
public abstract class AsauBaseActivityContent extends AsauBaseContent {

    /**
     * Hands the Bundle unchanged to AsauBaseContent; nothing in this class reads it afterwards.
     */
    public AsauBaseActivityContent(Bundle bundle) {
        super(bundle);
    }

    /**
     * Casts the component field held by AsauBaseContent, so this throws ClassCastException when
     * the content is hosted by anything other than an Activity; callers should use it only under
     * an Activity host.
     */
    public Activity getActivity() {
        return (Activity) mComponent;
    }

    /**
     * The lifecycle callbacks take the lowest codes, 10 through 60: create, new intent, start,
     * restart, resume, pause, stop, destroy. A subclass that overrides one of them without calling
     * super keeps that step from being forwarded at all.
     */
    protected void onCreate(Bundle savedInstanceState) {
        invokeSuperMethod(10, savedInstanceState);
    }

    protected void onNewIntent(Intent intent) {
        invokeSuperMethod(15, intent);
    }

    protected void onStart() {
        invokeSuperMethod(20);
    }

    protected void onRestart() {
        invokeSuperMethod(25);
    }

    protected void onResume() {
        invokeSuperMethod(30);
    }

    protected void onPause() {
        invokeSuperMethod(40);
    }

    protected void onStop() {
        invokeSuperMethod(50);
    }

    protected void onDestroy() {
        invokeSuperMethod(60);
    }

    /**
     * Unlike every other boolean method here, this one converts with toString() instead of
     * concatenation. The forwarded result must therefore be non-null, because a null raises
     * NullPointerException instead of turning into false.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Object obj = invokeSuperMethod(100, keyCode, event);
        return Boolean.valueOf(obj.toString());
    }

    public void finish() {
        invokeSuperMethod(120);
    }

    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        invokeSuperMethod(110, menu, v, menuInfo);
    }

    public void unregisterForContextMenu(View view) {
        invokeSuperMethod(130, view);
    }

    public void triggerSearch(String query, Bundle appSearchData) {
        invokeSuperMethod(135, query,
                appSearchData);
    }

    public void takeKeyEvents(boolean get) {
        invokeSuperMethod(140, get);
    }

    public boolean startNextMatchingActivity(Intent intent, Bundle options) {
        Object obj = invokeSuperMethod(160,
                intent, options);
        // Boolean conversion shared by the boolean methods apart from onKeyDown: obj + "" gives
        // the string form, and Boolean.valueOf is true only for "true" in any letter case. A
        // Boolean.TRUE result yields true, while Boolean.FALSE, a null result (which prints as
        // "null") or any non-Boolean value yields false.
        return Boolean.valueOf(obj + "");
    }

    @Deprecated
    public void stopManagingCursor(Cursor c) {
        invokeSuperMethod(150,
                c);
    }

    public void startSearch(String initialQuery,
                            boolean selectInitialQuery, Bundle appSearchData,
                            boolean globalSearch) {
        invokeSuperMethod(155,
                initialQuery, selectInitialQuery, appSearchData, globalSearch);
    }

    /**
     * This one-argument form uses code 145 and the two-argument form uses 160, so here the code,
     * not the argument count, is what tells the two overloads apart.
     */
    public boolean startNextMatchingActivity(Intent intent) {
        Object obj = invokeSuperMethod(145,
                intent);
        return Boolean.valueOf(obj + "");
    }

    /**
     * Wrapping the array in a one-element Object[] keeps the Intent array as a single argument. An
     * Intent[] is itself an Object[], so passed bare to an Object varargs parameter it would
     * become the argument list and each Intent would travel as a separate argument.
     */
    public void startActivities(Intent intents[]) {
        invokeSuperMethod(300, new Object[]{intents});
    }

    /**
     * The code distinguishes this overload from the one-argument startActivity, which uses 170.
     */
    public void startActivity(Intent intent, Bundle options) {
        invokeSuperMethod(180, intent, options);
    }

    @Deprecated
    public void startManagingCursor(Cursor c) {
        invokeSuperMethod(175, c);
    }

    public void startActivity(Intent intent) {
        invokeSuperMethod(170, intent);
    }

    /**
     * requestCode travels boxed as an Integer between the Intent and the options, in the same
     * order as the parameters.
     */
    public void startActivityForResult(Intent intent, int requestCode,
                                       Bundle options) {
        invokeSuperMethod(190, intent,
                requestCode, options);
    }

    public void startActivityForResult(Intent intent, int requestCode) {
        invokeSuperMethod(185,
                intent, requestCode);
    }

    public void startActivityFromChild(Activity child, Intent intent,
                                       int requestCode, Bundle options) {
        invokeSuperMethod(195, child, intent,
                requestCode, options);
    }

    public void startActivityFromChild(Activity child, Intent intent,
                                       int requestCode) {
        invokeSuperMethod(200,
                child, intent, requestCode);
    }

    public boolean startActivityIfNeeded(Intent intent, int requestCode,
                                         Bundle options) {
        Object obj = invokeSuperMethod(220,
                intent, requestCode, options);
        return Boolean.valueOf(obj + "");
    }

    public boolean startActivityIfNeeded(Intent intent, int requestCode) {
        Object obj = invokeSuperMethod(215,
                intent, requestCode);
        return Boolean.valueOf(obj + "");
    }

    /**
     * Arguments are forwarded in parameter order. This form, with options, uses 225; the form
     * without options uses 230.
     */
    public void startIntentSender(IntentSender intent,
                                  Intent fillInIntent, int flagsMask, int flagsValues,
                                  int extraFlags, Bundle options)
            throws IntentSender.SendIntentException {
        invokeSuperMethod(225, intent,
                fillInIntent, flagsMask, flagsValues, extraFlags, options);
    }

    public void startIntentSender(IntentSender intent,
                                  Intent fillInIntent, int flagsMask, int flagsValues, int extraFlags)
            throws IntentSender.SendIntentException {
        invokeSuperMethod(230, intent,
                fillInIntent, flagsMask, flagsValues, extraFlags);
    }

    public void startIntentSenderForResult(IntentSender intent,
                                           int requestCode, Intent fillInIntent, int flagsMask,
                                           int flagsValues, int extraFlags, Bundle options)
            throws IntentSender.SendIntentException {
        invokeSuperMethod(235, intent,
                requestCode, fillInIntent, flagsMask, flagsValues, extraFlags,
                options);
    }

    public void startIntentSenderForResult(IntentSender intent,
                                           int requestCode, Intent fillInIntent, int flagsMask,
                                           int flagsValues, int extraFlags)
            throws IntentSender.SendIntentException {
        invokeSuperMethod(240,
                intent, requestCode, fillInIntent, flagsMask, flagsValues,
                extraFlags);
    }

    /**
     * Here the form with options takes 250 and the form without takes 245. That is the reverse of
     * startIntentSender (225 with, 230 without) and startIntentSenderForResult (235 with, 240
     * without), so a code cannot be inferred from the argument count or from the neighbouring
     * pairs.
     */
    public void startIntentSenderFromChild(Activity child,
                                           IntentSender intent, int requestCode, Intent fillInIntent,
                                           int flagsMask, int flagsValues, int extraFlags, Bundle options)
            throws IntentSender.SendIntentException {
        invokeSuperMethod(250,
                child, intent, requestCode, fillInIntent,
                flagsMask, flagsValues, extraFlags, options);
    }

    public void startIntentSenderFromChild(Activity child,
                                           IntentSender intent, int requestCode, Intent fillInIntent,
                                           int flagsMask, int flagsValues, int extraFlags)
            throws IntentSender.SendIntentException {
        invokeSuperMethod(245,
                child, intent, requestCode, fillInIntent,
                flagsMask, flagsValues, extraFlags);
    }

    public void setIntent(Intent newIntent) {
        invokeSuperMethod(255, newIntent);
    }

    public void setVisible(boolean visible) {
        invokeSuperMethod(260, visible);
    }

    public void setRequestedOrientation(int requestedOrientation) {
        invokeSuperMethod(265,
                requestedOrientation);
    }

    public void setTitle(CharSequence title) {
        invokeSuperMethod(270, title);
    }

    public void setTitle(int titleId) {
        invokeSuperMethod(275, titleId);
    }

    public void setTitleColor(int textColor) {
        invokeSuperMethod(280, textColor);
    }

    /**
     * Compares SDK_INT inline rather than calling checkVersion. Below JELLY_BEAN_MR2 (API 18) the
     * request is dropped without any result or error.
     */
    public void setImmersive(boolean i) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            invokeSuperMethod(285, i);
        }
    }

    /**
     * Below JELLY_BEAN (API 16) this answers false without forwarding, so callers on those levels
     * never get a request to recreate the task.
     */
    public boolean shouldUpRecreateTask(Intent targetIntent) {
        if (checkVersion(Build.VERSION_CODES.JELLY_BEAN)) {
            Object obj = invokeSuperMethod(290,
                    targetIntent);
            return Boolean.valueOf(obj + "");
        }
        return false;
    }

    /**
     * Unlike the single-array overload, which forwards on every level, this form does nothing
     * below JELLY_BEAN. With two arguments the array needs no wrapping, because it already sits as
     * one element beside options.
     */
    public void startActivities(Intent[] intents, Bundle options) {
        if (checkVersion(Build.VERSION_CODES.JELLY_BEAN)) {
            invokeSuperMethod(165, intents,
                    options);
        }
    }

    protected void onUserLeaveHint() {
        invokeSuperMethod(305);
    }

    /**
     * Below ICE_CREAM_SANDWICH (API 14) the trim level is discarded.
     */
    public void onTrimMemory(int level) {
        if (checkVersion(Build.VERSION_CODES.ICE_CREAM_SANDWICH)) {
            invokeSuperMethod(310, level);
        }
    }

    /**
     * Each of the three setContentView forms has its own code, 315, 320 and 325, chosen by which
     * arguments are given.
     */
    public void setContentView(int layoutResID) {
        invokeSuperMethod(315, layoutResID);
    }

    public void setContentView(View view) {
        invokeSuperMethod(320, view);
    }

    public void setContentView(View view, ViewGroup.LayoutParams params) {
        invokeSuperMethod(325, view, params);
    }

    /**
     * Gated on HONEYCOMB (API 11); on older levels the flag is ignored.
     */
    public void setFinishOnTouchOutside(boolean finish) {
        if (checkVersion(Build.VERSION_CODES.HONEYCOMB)) {
            invokeSuperMethod(330,
                    finish);
        }
    }

    public void onUserInteraction() {
        invokeSuperMethod(335);
    }

    public void onWindowAttributesChanged(
            WindowManager.LayoutParams params) {
        invokeSuperMethod(340, params);
    }

    public void onWindowFocusChanged(boolean hasFocus) {
        invokeSuperMethod(345, hasFocus);
    }

    public void openOptionsMenu() {
        invokeSuperMethod(350);
    }

    public void registerForContextMenu(View view) {
        invokeSuperMethod(355, view);
    }

    public void openContextMenu(View view) {
        invokeSuperMethod(360, view);
    }

    public void overridePendingTransition(int enterAnim, int exitAnim) {
        invokeSuperMethod(365,
                enterAnim, exitAnim);
    }

    public void recreate() {
        invokeSuperMethod(370);
    }

    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        invokeSuperMethod(380,
                savedInstanceState);
    }

    protected void onSaveInstanceState(Bundle outState) {
        invokeSuperMethod(385, outState);
    }

    /**
     * Returns the forwarded Object unconverted, so a null or any other object reaches the caller
     * exactly as returned.
     */
    public Object onRetainNonConfigurationInstance() {
        return invokeSuperMethod(390);
    }

    public boolean onTouchEvent(MotionEvent event) {
        Object obj = invokeSuperMethod(395, event);
        return Boolean.valueOf(obj + "");
    }

    public boolean onTrackballEvent(MotionEvent event) {
        Object obj = invokeSuperMethod(400, event);
        return Boolean.valueOf(obj + "");
    }

    public boolean onPreparePanel(int featureId, View view, Menu menu) {
        Object obj = invokeSuperMethod(405,
                featureId, view, menu);
        return Boolean.valueOf(obj + "");
    }

    public boolean onPrepareOptionsMenu(Menu menu) {
        Object obj = invokeSuperMethod(410, menu);
        return Boolean.valueOf(obj + "");
    }

    /**
     * Does nothing below JELLY_BEAN_MR2 (API 18), so data is left as the caller passed it.
     */
    public void onProvideAssistData(Bundle data) {
        if (checkVersion(Build.VERSION_CODES.JELLY_BEAN_MR2)) {
            invokeSuperMethod(415, data);
        }
    }

    public boolean onSearchRequested() {
        Object obj = invokeSuperMethod(420);
        return Boolean.valueOf(obj + "");
    }

    protected void onTitleChanged(CharSequence title, int color) {
        invokeSuperMethod(425, title, color);
    }

    public boolean onNavigateUpFromChild(Activity child) {
        Object obj = invokeSuperMethod(430,
                child);
        return Boolean.valueOf(obj + "");
    }

    protected void onPostCreate(Bundle savedInstanceState) {
        invokeSuperMethod(435, savedInstanceState);
    }

    protected void onPostResume() {
        invokeSuperMethod(440);
    }

    public void onPanelClosed(int featureId, Menu menu) {
        invokeSuperMethod(445, featureId, menu);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        Object obj = invokeSuperMethod(450, item);
        return Boolean.valueOf(obj + "");
    }

    public void onOptionsMenuClosed(Menu menu) {
        invokeSuperMethod(455, menu);
    }

    @Deprecated
    protected void onPrepareDialog(int id, Dialog dialog) {
        invokeSuperMethod(460, id, dialog);
    }

    @Deprecated
    protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
        invokeSuperMethod(465, id, dialog, args);
    }

    public void onLowMemory() {
        invokeSuperMethod(475);
    }

    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        Object obj = invokeSuperMethod(480, keyCode,
                event);
        return Boolean.valueOf(obj + "");
    }

    public boolean onKeyUp(int keyCode, KeyEvent event) {
        Object obj = invokeSuperMethod(485, keyCode, event);
        return Boolean.valueOf(obj + "");
    }

    public boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent event) {
        Object obj = invokeSuperMethod(490, keyCode,
                repeatCount, event);
        return Boolean.valueOf(obj + "");
    }

    /**
     * Below HONEYCOMB this reports the shortcut as unhandled by returning false, without
     * forwarding.
     */
    public boolean onKeyShortcut(int keyCode, KeyEvent event) {
        if (checkVersion(Build.VERSION_CODES.HONEYCOMB)) {
            Object obj = invokeSuperMethod(495, keyCode,
                    event);
            return Boolean.valueOf(obj + "");
        }
        return false;
    }

    /**
     * Gated on HONEYCOMB_MR1 (API 12); below it the event is reported as not consumed.
     */
    public boolean onGenericMotionEvent(MotionEvent event) {
        if (checkVersion(Build.VERSION_CODES.HONEYCOMB_MR1)) {
            Object obj = invokeSuperMethod(500,
                    event);
            return Boolean.valueOf(obj + "");
        }
        return false;
    }

    public void onDetachedFromWindow() {
        invokeSuperMethod(505);
    }

    public boolean onMenuOpened(int featureId, Menu menu) {
        Object obj = invokeSuperMethod(510, featureId, menu);
        return Boolean.valueOf(obj + "");
    }

    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        Object obj = invokeSuperMethod(515,
                featureId, item);
        return Boolean.valueOf(obj + "");
    }

    public boolean onNavigateUp() {

        if (checkVersion(Build.VERSION_CODES.JELLY_BEAN)) {
            Object obj = invokeSuperMethod(520);
            return Boolean.valueOf(obj + "");
        }
        return false;
    }

    public boolean onCreateThumbnail(Bitmap outBitmap, Canvas canvas) {
        Object obj = invokeSuperMethod(525, outBitmap,
                canvas);
        return Boolean.valueOf(obj + "");
    }

    /**
     * Object-typed results are cast directly. A null result passes through the cast as null, and a
     * result of any other type throws ClassCastException at the call site.
     */
    public CharSequence onCreateDescription() {
        return (CharSequence) invokeSuperMethod(530);
    }

    public View onCreatePanelView(int featureId) {
        return (View) invokeSuperMethod(535,
                featureId);
    }

    public boolean onCreatePanelMenu(int featureId, Menu menu) {
        Object obj = invokeSuperMethod(540, featureId,
                menu);
        return Boolean.valueOf(obj + "");
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        Object obj = invokeSuperMethod(545, menu);
        return Boolean.valueOf(obj + "");
    }

    @Deprecated
    protected Dialog onCreateDialog(int id) {
        return (Dialog) invokeSuperMethod(550, id);
    }

    @Deprecated
    protected Dialog onCreateDialog(int id, Bundle args) {
        return (Dialog) invokeSuperMethod(555, id, args);
    }

    /**
     * Below HONEYCOMB this returns null without forwarding, the same value the caller sees when
     * the forwarded call creates no view. The three-argument form below has no such gate.
     */
    public View onCreateView(View parent, String name, Context context,
                             AttributeSet attributes) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            return (View) invokeSuperMethod(565, parent,
                    name, context, attributes);
        }
        return null;
    }

    public View onCreateView(String name, Context context,
                             AttributeSet attrs) {
        return (View) invokeSuperMethod(570, name, context, attrs);
    }

    public void onConfigurationChanged(Configuration newConfig) {
        invokeSuperMethod(575, newConfig);
    }

    public void onBackPressed() {
        invokeSuperMethod(585);
    }

    public void onContentChanged() {
        invokeSuperMethod(590);
    }

    public void onAttachedToWindow() {
        invokeSuperMethod(595);
    }

    public boolean onContextItemSelected(MenuItem item) {
        Object obj = invokeSuperMethod(600, item);
        return Boolean.valueOf(obj + "");
    }

    public void onContextMenuClosed(Menu menu) {
        invokeSuperMethod(605, menu);
    }

    protected void onApplyThemeResource(Resources.Theme theme, int resid,
                                        boolean first) {
        invokeSuperMethod(610, theme, resid, first);
    }

    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        invokeSuperMethod(615, requestCode, resultCode,
                data);
    }

    protected void onChildTitleChanged(Activity childActivity,
                                       CharSequence title) {
        invokeSuperMethod(620, childActivity, title);
    }

    /**
     * Answers false below HONEYCOMB, so on those levels callers cannot tell a configuration change
     * apart from an ordinary destroy.
     */
    public boolean isChangingConfigurations() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            Object obj = invokeSuperMethod(625);
            return Boolean.valueOf(obj + "");
        }
        return false;
    }

    /**
     * Gated on JELLY_BEAN_MR1 (API 17); on older levels it always reports false, even after
     * onDestroy.
     */
    public boolean isDestroyed() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            Object obj = invokeSuperMethod(630);
            return Boolean.valueOf(obj + "");
        }
        return false;
    }

    public boolean isFinishing() {
        Object obj = invokeSuperMethod(635);
        return Boolean.valueOf(obj + "");
    }

    public boolean isTaskRoot() {
        Object obj = invokeSuperMethod(640);
        return Boolean.valueOf(obj + "");
    }

    public boolean moveTaskToBack(boolean nonRoot) {
        Object obj = invokeSuperMethod(645, nonRoot);
        return Boolean.valueOf(obj + "");
    }

    /**
     * Uses the same API 18 threshold as setImmersive, so on older levels a set is dropped and a
     * read returns false.
     */
    public boolean isImmersive() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            Object obj = invokeSuperMethod(650);
            return Boolean.valueOf(obj + "");
        }
        return false;
    }

    /**
     * Below JELLY_BEAN this returns false without forwarding the Intent.
     */
    public boolean navigateUpTo(Intent upIntent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            Object obj = invokeSuperMethod(655, upIntent);
            return Boolean.valueOf(obj + "");
        }
        return false;

    }

    /**
     * Same API 16 gate as navigateUpTo, with the child passed ahead of the Intent.
     */
    public boolean navigateUpToFromChild(Activity child, Intent upIntent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            Object obj = invokeSuperMethod(660,
                    child, upIntent);
            return Boolean.valueOf(obj + "");
        }
        return false;
    }

    public MenuInflater getMenuInflater() {
        return (MenuInflater) invokeSuperMethod(675);
    }

    public Intent getParentActivityIntent() {
        return (Intent) invokeSuperMethod(680);
    }

    public WindowManager getWindowManager() {
        return (WindowManager) invokeSuperMethod(685);
    }

    public Window getWindow() {
        return (Window) invokeSuperMethod(690);
    }

    public boolean hasWindowFocus() {
        Object obj = invokeSuperMethod(695);
        return Boolean.valueOf(obj + "");
    }

    public void invalidateOptionsMenu() {
        invokeSuperMethod(700);
    }

    /**
     * Integer conversion, also used by getTaskId and getChangingConfigurations: obj + "" goes
     * through Integer.valueOf and is then unboxed to int. An Integer result of -1 becomes "-1" and
     * then -1. A null result becomes "null", and that, or any non-decimal text, throws
     * NumberFormatException.
     */
    public int getRequestedOrientation() {
        Object obj = invokeSuperMethod(705);
        return Integer.valueOf(obj + "");
    }

    public int getTaskId() {
        Object obj = invokeSuperMethod(710);
        return Integer.valueOf(obj + "");
    }

    public SharedPreferences getPreferences(int mode) {
        return (SharedPreferences) invokeSuperMethod(715, mode);
    }

    /**
     * Returns the service uncast; choosing the type is left to the caller, as with the platform
     * method.
     */
    public Object getSystemService(String name) {
        return invokeSuperMethod(720, name);
    }

    public Intent getIntent() {
        return (Intent) invokeSuperMethod(725);
    }

    public View getCurrentFocus() {
        return (View) invokeSuperMethod(735);
    }

    @Deprecated
    public Object getLastNonConfigurationInstance() {
        return invokeSuperMethod(740);
    }

    public LayoutInflater getLayoutInflater() {
        return (LayoutInflater) invokeSuperMethod(750);
    }

    /**
     * Concatenation turns a null result into the four-letter string "null", so this method never
     * returns null.
     */
    public String getLocalClassName() {
        Object obj = invokeSuperMethod(755);
        return obj + "";
    }

    public ComponentName getComponentName() {
        return (ComponentName) invokeSuperMethod(760);
    }

    public int getChangingConfigurations() {
        Object obj = invokeSuperMethod(765);
        return Integer.valueOf(obj + "");
    }

    /**
     * Same conversion as getLocalClassName: a null calling package comes back as the string
     * "null", so a caller checking for null will not see one.
     */
    public String getCallingPackage() {
        Object obj = invokeSuperMethod(775);
        return obj + "";
    }

    public ComponentName getCallingActivity() {
        return (ComponentName) invokeSuperMethod(780);
    }

    public void finishFromChild(Activity child) {
        invokeSuperMethod(785, child);
    }

    public View findViewById(int id) {
        return (View) invokeSuperMethod(790, id);
    }

    public void finishActivity(int requestCode) {
        invokeSuperMethod(795, requestCode);
    }

    public void finishActivityFromChild(Activity child, int requestCode) {
        invokeSuperMethod(800, child,
                requestCode);
    }

    /**
     * All four arguments, including the args array, are forwarded as separate arguments in
     * parameter order.
     */
    public void dump(String prefix, FileDescriptor fd, PrintWriter writer,
                     String[] args) {
        invokeSuperMethod(805, prefix, fd, writer, args);
    }

    /**
     * Below JELLY_BEAN nothing is finished; the request is dropped without falling back to
     * finish().
     */
    public void finishAffinity() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            invokeSuperMethod(810);
        }
    }

    public boolean dispatchKeyEvent(KeyEvent event) {
        Object obj = invokeSuperMethod(815, event);
        return Boolean.valueOf(obj + "");
    }

    /**
     * Below HONEYCOMB this returns false, so the shortcut counts as undispatched.
     */
    public boolean dispatchKeyShortcutEvent(KeyEvent event) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            Object obj = invokeSuperMethod(820,
                    event);
            return Boolean.valueOf(obj + "");
        }
        return false;
    }

    public boolean dispatchTouchEvent(MotionEvent event) {
        Object obj = invokeSuperMethod(825, event);
        return Boolean.valueOf(obj + "");
    }

    public boolean dispatchTrackballEvent(MotionEvent event) {
        Object obj = invokeSuperMethod(830, event);
        return Boolean.valueOf(obj + "");
    }

    public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event) {
        Object obj = invokeSuperMethod(835, event);
        return Boolean.valueOf(obj + "");
    }

    public void addContentView(View view, ViewGroup.LayoutParams params) {
        invokeSuperMethod(840, view, params);
    }

    /**
     * Gated on HONEYCOMB_MR1 like onGenericMotionEvent, and returns false below it.
     */
    public boolean dispatchGenericMotionEvent(MotionEvent ev) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
            Object obj = invokeSuperMethod(845, ev);
            return Boolean.valueOf(obj + "");
        }
        return false;
    }

    public void closeOptionsMenu() {
        invokeSuperMethod(850);
    }

    public void closeContextMenu() {
        invokeSuperMethod(855);
    }

    /**
     * The forwarded result is cast to PendingIntent, so a null passes through unchanged.
     */
    public PendingIntent createPendingResult(int requestCode, Intent data,
                                             int flags) {
        return (PendingIntent) invokeSuperMethod(860,
                requestCode, data, flags);
    }

    /**
     * Returns true when the running platform level is at least the given API level; for example,
     * checkVersion(16) on an API 15 device is false. Some gates in this class call this method and
     * others compare SDK_INT inline; both read the same value, so they agree for the same
     * threshold.
     */
    public boolean checkVersion(int version) {
        if (Build.VERSION.SDK_INT >= version) {
            return true;
        }
        return false;
    }
}
