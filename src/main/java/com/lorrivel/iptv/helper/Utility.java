/*
 * Static helpers shared by the app's screens: device checks, dp conversion, tinted drawables and
 * swipe menu items, toasts, keyboard hiding, fragment swaps and activity starts with slide
 * animations, dialogs, and a private temp directory. getInteger, getString and getDrawableByName
 * read the shared resources field, so setResources must be called before them. Both fragment swap
 * methods put the new fragment into the R.id.flContent container and pick the same animation pairs
 * from the moveRight and backstack flags. showBuyDialog reaches the class-based swap from its buy
 * button.
 */
package com.lorrivel.iptv.helper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.lorrivel.iptv.R;
import com.lorrivel.iptv.playlist.AppPurchaseFragment;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.yarolegovich.lovelydialog.LovelyInfoDialog;
import com.yarolegovich.lovelydialog.LovelyStandardDialog;

import java.io.File;
import java.util.Date;

public class Utility
{
    public static Resources resources;
    public static boolean forceTelevision = false;

    public static boolean isTelevision(Context context)
    {
        // Masking uiMode keeps only the device-type bits and drops the night-mode bits that share
        // the same int.
        int uiModeType = (context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_TYPE_MASK);
        // When forceTelevision is set, this returns true on any device, whatever the UI mode.
        return uiModeType == Configuration.UI_MODE_TYPE_TELEVISION || forceTelevision;
    }

    public static int dpToPx(Resources res, int dp){
        // The cast truncates the float result: at density 1.5, 15 dp gives 22.5 and returns 22.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, res.getDisplayMetrics());
    }

    public static Drawable getTintedDrawable(Resources resources, int id, int colorId)
    {
        Drawable drawable = resources.getDrawable(id);
        // SRC_ATOP paints the color over the drawable's opaque pixels and keeps its transparency,
        // so the shape shows in a single color.
        drawable.setColorFilter(resources.getColor(colorId), PorterDuff.Mode.SRC_ATOP);
        return drawable;
    }

    /**
     * The icon must not be null, because its color filter is set through getIcon right after. The
     * width is given in dp and converted to pixels, while the title size is passed through
     * unchanged.
     */
    public static SwipeMenuItem createMenuItemResBg(Activity activity, int backgroundRes, int widthDp, String title, int titleSize, int titleColor, Drawable icon, int iconColor)
    {
        SwipeMenuItem item = new SwipeMenuItem(activity);
        item.setBackground(backgroundRes);
        item.setWidth(Utility.dpToPx(activity.getResources(), widthDp));
        item.setIcon(icon);
        item.getIcon().setColorFilter(iconColor, PorterDuff.Mode.SRC_ATOP);
        item.setTitle(title);
        item.setTitleSize(titleSize);
        item.setTitleColor(titleColor);
        return item;
    }

    /**
     * Same as createMenuItemResBg, except that the background is a Drawable rather than a resource
     * id.
     */
    public static SwipeMenuItem createMenuItemDrawableBg(Activity activity, Drawable background, int widthDp, String title, int titleSize, int titleColor, Drawable icon, int iconColor)
    {
        SwipeMenuItem item = new SwipeMenuItem(activity);
        item.setBackground(background);
        item.setWidth(Utility.dpToPx(activity.getResources(), widthDp));
        item.setIcon(icon);
        item.getIcon().setColorFilter(iconColor, PorterDuff.Mode.SRC_ATOP);
        item.setTitle(title);
        item.setTitleSize(titleSize);
        item.setTitleColor(titleColor);
        return item;
    }

    public static boolean isLandscape(Activity activity)
    {
        int orientation = activity.getResources().getConfiguration().orientation;
        return orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * Must be called before getInteger, getString or getDrawableByName, which all dereference this
     * static field.
     */
    public static void setResources(Resources resources)
    {
        Utility.resources = resources;
    }

    public static Integer getInteger(int integerId)
    {
        return resources.getInteger(integerId);
    }

    public static String getString(int stringId)
    {
        return resources.getString(stringId);
    }

    public static boolean isNetworkAvailable(Activity activity)
    {
        ConnectivityManager connectivityManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when there is no default network, which counts as
        // offline. A network that is still connecting counts as available.
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
    }

    // Get drawable by resource name
    public static Drawable getDrawableByName(Activity activity, String resName)
    {
        String pkgName = activity.getPackageName();
        // getIdentifier returns 0 when no drawable has that name, and getDrawable then throws
        // Resources.NotFoundException.
        int resID = resources.getIdentifier(resName , "drawable", pkgName);
        return resources.getDrawable(resID);
    }

    public static void showShortToast(Activity activity, String message)
    {
        Toast toast = Toast.makeText(activity, message, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    public static void showLongToastRes(Activity activity, int messageId)
    {
        Toast toast = Toast.makeText(activity, activity.getResources().getString(messageId), Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    public static void showLongToast(Activity activity, String message)
    {
        Toast toast = Toast.makeText(activity, message, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    public static void hideKeyboard(Activity activity)
    {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        //Find the currently focused view, so we can grab the correct window token from it.
        View view = activity.getWindow().getCurrentFocus();
        // Nothing is hidden when no view in the window has focus.
        if (view != null)
        {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static void hideKeyboardForView(Context act, View view)
    {
        InputMethodManager imm = (InputMethodManager) act.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The view only supplies the window token, so any view in the keyboard's window works
        // here.
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static void popBackStack(FragmentManager fragmentManager)
    {
        fragmentManager.popBackStack();
    }

    public static void replaceFragment(FragmentManager fragmentManager, Fragment fragment, boolean moveRight, boolean backstack)
    {
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // The four-argument form also sets the animations used when the transaction is popped, so
        // it is only needed with backstack. Example: with moveRight and backstack both true, the
        // new fragment enters from the right and the old one leaves to the left. Pressing back
        // reverses this: the old one enters from the left and the new one leaves to the right.
        if (moveRight)
        {
            if (!backstack)
            {
                transaction.setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left);
            }
            else
            {
                transaction.setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left, R.anim.enter_from_left, R.anim.exit_to_right);
            }
        }
        else
        {
            if (!backstack)
            {
                transaction.setCustomAnimations(R.anim.enter_from_left, R.anim.exit_to_right);
            }
            else
            {
                transaction.setCustomAnimations(R.anim.enter_from_left, R.anim.exit_to_right, R.anim.enter_from_right, R.anim.exit_to_left);
            }
        }
        if (backstack)
        {
            // A null name pushes an unnamed entry, so one popBackStack call undoes exactly this
            // replace.
            transaction.addToBackStack(null);
        }

        // commit schedules the transaction instead of running it at once. It must be called before
        // the activity saves its state, or it throws IllegalStateException.
        transaction.replace(R.id.flContent, fragment).commit();
    }

    public static void replaceFragmentByClass(FragmentManager fragmentManager, Class fragmentClass, boolean moveRight, boolean backstack) throws IllegalAccessException, InstantiationException
    {
        // fragmentClass must be a Fragment subclass with an accessible no-argument constructor. Otherwise
        // newInstance throws one of the declared exceptions, or the cast throws
        // ClassCastException.
        Fragment fragment = (Fragment) fragmentClass.newInstance();
        // Animation and back stack handling match replaceFragment exactly; only the way the
        // fragment is created differs.
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        if (moveRight)
        {
            if (!backstack)
            {
                transaction.setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left);
            }
            else
            {
                transaction.setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left, R.anim.enter_from_left, R.anim.exit_to_right);
            }
        }
        else
        {
            if (!backstack)
            {
                transaction.setCustomAnimations(R.anim.enter_from_left, R.anim.exit_to_right);
            }
            else
            {
                transaction.setCustomAnimations(R.anim.enter_from_left, R.anim.exit_to_right, R.anim.enter_from_right, R.anim.exit_to_left);
            }
        }
        if (backstack)
        {
            transaction.addToBackStack(null);
        }

        transaction.replace(R.id.flContent, fragment).commit();
    }

    public static void startActivityWithAnim(Activity activity, Class activityClass, Bundle extras, boolean moveRight)
    {
        Intent i = new Intent(activity, activityClass);
        if (extras != null)
        {
            i.putExtras(extras);
        }
        // overridePendingTransition takes effect only when called right after startActivity, so it
        // follows that call here.
        activity.startActivity(i);
        if (moveRight)
        {
            activity.overridePendingTransition(R.anim.enter_from_right, R.anim.exit_to_left);
        }
        else
        {
            activity.overridePendingTransition(R.anim.enter_from_left, R.anim.exit_to_right);
        }
    }

    public static void showBuyDialog(Activity activity, final FragmentManager fragmentManager, int titleId, int dialogId)
    {
        // The buy button opens AppPurchaseFragment sliding in from the right and adds it to the
        // back stack, so back returns to the current screen. Any exception from creating the
        // fragment shows a toast instead.
        new LovelyStandardDialog(activity)
                .setTopColorRes(R.color.appcolor_orange)
                .setIcon(getTintedDrawable(activity.getResources(),R.drawable.navigationcontroller_buttonitem_info,R.color.color_icon))
                .setTitle(titleId)
                .setMessage(dialogId)
                .setPositiveButton(R.string.BUYING, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try
                        {
                            replaceFragmentByClass(fragmentManager, AppPurchaseFragment.class, true, true);
                        }
                        catch (Exception ex)
                        {
                            showLongToastRes(activity, R.string.SOMETHING_WENT_WRONG);
                        }
                    }
                })
                .setNegativeButton(R.string.CANCEL, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                })
                .show();
    }

    public static void showErrorDialog(Activity activity, int titleId, int dialogId)
    {
        // Unlike showBuyDialog, this is an info dialog with a red header and an error icon, and it
        // takes no callbacks.
        new LovelyInfoDialog(activity)
                .setTopColorRes(R.color.cpb_red)
                .setIcon(getTintedDrawable(activity.getResources(),R.drawable.progress_48_error,R.color.color_icon))
                .setTitle(titleId)
                .setMessage(dialogId)
                .show();
    }

    public static void deleteContents(File dir)
    {
        // dir must be an existing directory, because listFiles returns null otherwise and the loop
        // throws NullPointerException. Deletion goes one level deep and ignores each result, so a
        // subdirectory that still holds files stays.
        File[] files = dir.listFiles();
        for (File file: files)
        {
            file.delete();
        }
    }

    public static File getTempDir(Activity activity)
    {
        // getDir creates the directory if it is missing. MODE_PRIVATE keeps it private to the app.
        return activity.getDir(activity.getString(R.string.tempDir), Context.MODE_PRIVATE);
    }

    public static File createTempFile(Activity activity)
    {
        // The path is built inside the temp directory from the current time in milliseconds. Only
        // the File object is made, not the file on disk.
        File dir = activity.getDir(activity.getString(R.string.tempDir), Context.MODE_PRIVATE);
        return new File(dir.getPath() + "/" + new Date().getTime());
    }

    public static void deleteTempDir(Activity activity)
    {
        Log.d("Utility", "deleteTempDir");
        File dir = getTempDir(activity);
        Utility.deleteContents(dir);
        // The directory can only be removed once it is empty, so deleteContents must run first. If
        // anything remains, this delete fails and the directory stays.
        dir.delete();
    }

    public static void openUrl(Activity activity, String url)
    {
        Uri webpage = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
        // Throws ActivityNotFoundException when no installed app can handle the URL.
        activity.startActivity(intent);
    }
}
